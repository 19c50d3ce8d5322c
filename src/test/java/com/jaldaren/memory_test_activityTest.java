/*
 * Plays both card kinds of the memory pairs game in memory_test_activity. The tests read the
 * game's private board fields through LiveBoards.field to know which cards match. They check each
 * card face, a mismatch, a full game, the score bonus for speed, the history entry, Back, and
 * changing the board mid-check. setUp loads the book under a bare host Activity, turns off web
 * speech and selects words by number. start then builds the game the way explain_activity does.
 * The main looper is idled and the real thread sleeps, because the pair check runs after a delay.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belnovio.LiveBoards;
import com.belnovio.Segment;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Memory pairs, both card kinds (TestPickerPopup's eGame6 and eGame7). */
@RunWith(RobolectricTestRunner.class)
public class memory_test_activityTest {
    private memory_test_activity game;
    private int method;
    /**
     * The history size before the game, so the game's own entry is found at that index.
     */
    private int histories;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(host, null);
        // Web speech is switched off before any game starts.
        KoreanMemoUtils.getEditor(host).putBoolean("UseWebSpeak", false).commit();
        histories = WordBook.getInstance().getHistory().size();
        VocabSession session = VocabSession.getInstance();
        session.resetFilters();
        session.resetFilterMask();
        session.setNumber(2);
        session.selectByMode(VocabSession.ListMode.eNumber);
    }

    /** As explain_activity.startTest starts it. */
    private void start(int method) {
        this.method = method;
        // Marks the session list for rebuilding before each game, including the second start in
        // one test.
        VocabSession.getInstance().markRebuild();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), memory_test_activity.class)
                .putExtra("TestMethod", method).putExtra("TestKind", "Pairs").putExtra("Book", "2 letters");
        game = Robolectric.buildActivity(memory_test_activity.class, intent).setup().get();
    }

    /** The default board is 2 columns of 5 rows; a card's id is column * 100 + row. */
    private Button card(int index) {
        // Cards alternate between columns: index 7 is column 1, row 3, so its id is 103.
        return game.findViewById((index % 2) * 100 + index / 2);
    }

    /** Word index * 100 + side (0 or 1) */
    private int cardValue(int index) {
        // Read from the live game object, so the values follow any reshuffle or board change.
        return LiveBoards.field(game, "cards", int[][].class)[index % 2][index / 2];
    }

    private int pairOf(int index) {
        // Each word has two cards, so two cards match exactly when their values divided by 100 are
        // equal; for example, 301 and 300 are word 3.
        return cardValue(index) / 100;
    }

    /** Turns a card up; method 1 pairs Korean with the meaning, method 2 Korean and meaning with Korean. */
    private void tap(int index) {
        card(index).performClick();
        Map<String, String> word = words().get(pairOf(index));
        String kr = KoreanMemoUtils.stripTags(word.get("Kr"));
        String meaning = VocabSession.getInstance().getDisplayText(word);
        boolean side0 = cardValue(index) % 100 == 0;
        // Method 1: side 0 shows the Korean, side 1 the meaning cut to 18. Method 2: side 0 shows
        // the Korean plus the meaning cut to 10, side 1 the Korean alone.
        String shown = method == 1 ? (side0 ? kr : KoreanMemoUtils.truncateText(meaning, 18))
                : (side0 ? kr + " " + KoreanMemoUtils.truncateText(meaning, 10) : kr);
        assertEquals(shown, card(index).getText().toString());
    }

    /** Half a second after the second card the game checks the pair. */
    private void waitForCheck() throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s, until secondSelection is cleared once the pair has
        // been checked.
        for (int i = 0; i < 250 && LiveBoards.field(game, "secondSelection", Object.class) != null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Turns a mismatching pair, then finds every pair after the given seconds. */
    private void play(int seconds) throws InterruptedException {
        int other = 1;
        // Finds a card of a different word, so the first pair turned is a mismatch.
        while (pairOf(other) == pairOf(0))
            other++;
        tap(0);
        tap(other);
        waitForCheck();
        // The mismatch turns card 0 face down again and counts one miss in tvAcross.
        assertEquals("", card(0).getText().toString());
        assertEquals("1", text(R.id.tvAcross));
        // Moves the looper clock forward, so the game sees the given number of seconds pass before
        // the pairs are found.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // Tries all 45 card pairs on the ten-card board; each matching pair is tapped once and
        // then disabled.
        for (int a = 0; a < 10; a++)
            for (int b = a + 1; b < 10; b++)
                if (pairOf(a) == pairOf(b)) {
                    tap(a);
                    tap(b);
                    waitForCheck();
                    assertTrue(!card(a).isEnabled() && !card(b).isEnabled());
                }
        assertEquals("5", text(R.id.tvCorrect));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> words() {
        return LiveBoards.field(game, "wordList", List.class);
    }

    @Test
    public void koreanCardsPairWithMeaningCardsAndFastGamesEarnABonus() throws Exception {
        start(1);
        assertEquals("Pairs", text(R.id.tvTestTitle));
        assertEquals("5", text(R.id.tvQuizCount));
        int score = WordBook.getInstance().getScore();
        // 5 pairs in 15 s: target (5 * 6 - 8) s, bonus 2 * 22 - 15000 / 500 = 14
        play(15);
        for (int p = 0; p < 5; p++)
            assertEquals("1", words().get(p).get("So"));
        // Each found pair adds 1, so the total rises by 5 + 14 = 19.
        assertEquals(score + 5 + 14, WordBook.getInstance().getScore());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.finishMatch), shadowOf(done).getTitle().toString());
        assertTrue(shadowOf(done).getMessage().toString().startsWith(game.getString(R.string.speedMatch) + 14));
        // The new history segment holds the pair count as its length and the points earned as its
        // end.
        Segment last = WordBook.getInstance().getHistory().get(histories);
        assertEquals(5, last.getLength());
        assertEquals(5 + 14, last.getEnd());
        // The neutral button of the finish dialog closes the game.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
    }

    @Test
    public void koreanAndMeaningCardsPairWithKoreanCardsAndSlowGamesEarnNone() throws Exception {
        // 5 pairs in 22 s, the target: no bonus
        start(2);
        // At 22 s: 2 × 22 − 22000 / 500 = 0, so the message is empty and the end stays at 5.
        play(22);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(done).getMessage().toString());
        assertEquals(5, WordBook.getInstance().getHistory().get(histories).getEnd());

        // Back leaves a game for the word list
        start(2);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
        // Back finishes the game with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    }

    @Test
    public void changingTheBoardWhileAPairWaitsForItsCheckKeepsPlaying() throws Exception {
        start(1);
        int other = 1;
        while (pairOf(other) == pairOf(0))
            other++;
        // Turns two non-matching cards, so a check is still pending when the board changes.
        card(0).performClick();
        card(other).performClick();
        // The menu's 2*6 board, chosen before the pair is checked.
        ReflectionHelpers.callInstanceMethod(game, "handleMenuChoice", ClassParameter.from(int.class, 2));
        // 700 ms is past the half-second check, so a pending check would have fired by now.
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        // The new board holds six pairs.
        assertEquals("6", text(R.id.tvQuizCount));
        card(0).performClick();
        // Card id 0 exists on the new board and still turns face up.
        assertTrue(card(0).getText().length() > 0);
    }
}
