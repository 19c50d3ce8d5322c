/*
 * Walks the ranking screen through sign-in, submitting and showing a score, copying the board's
 * better score into the word book, and sign-out. A score of 1500 is submitted through
 * Games.Leaderboards before the screen starts, so the board already holds more than the local
 * score of 0 that the ranking button sends. While signed out, the ranking button shows only a
 * sign-in toast. The main looper is idled after sign-in and after the board opens so their results
 * reach the views.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.games.LeaderboardActivity;

/** The ranking screen, opened from the study plan's "Ranking" button. */
@RunWith(RobolectricTestRunner.class)
public class leaderboardTest {

    @Test
    public void signInSubmitShowAndRestoreTheRankedScore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The word book is reset so the local score starts at 0.
        WordBook.getInstance().reset(null, false);
        // The board is named by a string resource, the same one the screen submits to.
        String board = RuntimeEnvironment.getApplication().getString(R.string.leaderboard_learning_score);
        // the player's phone before this one reached 1500 on the leaderboard
        Games.Leaderboards.submitScore(new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build(), board, 1500);

        leaderboard screen = Robolectric.buildActivity(leaderboard.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        View signIn = screen.findViewById(R.id.btnSignIn), signOut = screen.findViewById(R.id.btnSignOut);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        // Before sign-in, ranking shows the sign-in message instead of opening the board.
        screen.findViewById(R.id.btnRanking).performClick();
        assertEquals(screen.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());

        signIn.performClick();
        ShadowLooper.idleMainLooper();
        // After sign-in the sign-in button is gone and sign-out shows.
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());

        // Ranking submits the local score (0) and opens the board, which keeps the better 1500
        screen.findViewById(R.id.btnRanking).performClick();
        Intent board2 = shadowOf(screen).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), board2.getComponent().getClassName());
        // The board's content view shows its score in its first child, which must contain 1500 and
        // not the submitted 0.
        ViewGroup shown = Robolectric.buildActivity(LeaderboardActivity.class, board2).setup().get()
                .findViewById(android.R.id.content);
        assertTrue(((TextView) shown.getChildAt(0)).getText().toString().contains("1500"));
        ShadowLooper.idleMainLooper();
        // The summary starts with the leaderboard_score text followed by 1500, the board's score.
        String summary = ((TextView) screen.findViewById(R.id.SummaryScore)).getText().toString();
        assertTrue(summary, summary.startsWith(screen.getString(R.string.leaderboard_score) + "1500"));

        View sync = screen.findViewById(R.id.btnSyncScore);
        // The sync button shows because the board's 1500 is above the local 0.
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        assertEquals(1500, WordBook.getInstance().getScore());
        assertEquals(View.GONE, sync.getVisibility());
        // 1500 / 400 is 3 by integer division, stored under "syncscore_total1"; the sync button
        // then hides.
        assertEquals(1500 / 400, KoreanMemoUtils.getPreferences(screen).getInt("syncscore_total1", 0));

        signOut.performClick();
        // Sign-out brings back the sign-in button, and ranking falls back to the toast.
        assertEquals(View.VISIBLE, signIn.getVisibility());
        screen.findViewById(R.id.btnRanking).performClick();
        assertEquals(screen.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());
    }
}
