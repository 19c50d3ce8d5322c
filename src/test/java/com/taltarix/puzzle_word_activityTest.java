/*
 * Drives the puzzle word game under Robolectric through simulated touches on its board view. It
 * reads the board's private tiles map and each tile's bounds by reflection to aim taps and swipes.
 * start launches the game with the setup shared from spell_seven_activityTest and sizes the board,
 * and each test calls it first. One test turns symbol tiles over, submits a wrong pair of letters,
 * then spells a hint word and checks counters, history and the goal summary. The other lays known
 * symbols on the grid and checks what runs of different lengths and swipes do, with settle between
 * steps that leave tiles gliding.
 */
package com.taltarix;

import static com.taltarix.spell_seven_activityTest.backKey;
import static com.taltarix.spell_seven_activityTest.dictionaryWords;
import static com.taltarix.spell_seven_activityTest.entry;
import static com.taltarix.spell_seven_activityTest.field;
import static com.taltarix.spell_seven_activityTest.settle;
import static com.taltarix.spell_seven_activityTest.startGame;
import static com.taltarix.spell_seven_activityTest.submit;
import static com.taltarix.spell_seven_activityTest.tap;
import static com.taltarix.spell_seven_activityTest.tapPopupRow;
import static com.taltarix.spell_seven_activityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class puzzle_word_activityTest {
    private puzzle_word_draw_word board;

    private ActivityController<puzzle_word_activity> start() {
        ActivityController<puzzle_word_activity> controller = startGame(puzzle_word_activity.class, "Puzzle word");
        board = controller.get().findViewById(R.id.surfaceView1);
        // Calls the surface callback by hand with a 720 by 1000 pixel area, so the board is laid
        // out before any tap is aimed at a tile's bounds.
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        return controller;
    }

    private PuzzleTile cell(int x, int y) {
        SparseArray<PuzzleTile> tiles = field(board, "tiles");
        // The key packs x above five low bits and adds y, so cell(2, 3) looks up 2 * 32 + 3 = 67;
        // SparseArray.get gives null where no tile is stored.
        return tiles.get((x << 5) + y);
    }

    /**
     * Copies the tiles into a fresh list in ascending key order, so callers may remove entries
     * without touching the board's map.
     */
    private List<PuzzleTile> tiles() {
        SparseArray<PuzzleTile> tiles = field(board, "tiles");
        List<PuzzleTile> list = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++)
            list.add(tiles.valueAt(i));
        return list;
    }

    /**
     * Serves as the wait condition handed to settle: true while any tile is still gliding.
     */
    private boolean moving() {
        for (PuzzleTile t : tiles())
            if (t.isMoving())
                return true;
        return false;
    }

    private RectF bounds(PuzzleTile t) {
        return field(t, "bounds");
    }

    private void tapTile(PuzzleTile t) {
        tap(board, bounds(t).centerX(), bounds(t).centerY());
    }

    /**
     * Presses at the tile's centre and lifts half a tile width away, with no move events between;
     * dx of -1 lifts to the left.
     */
    private void swipe(PuzzleTile t, int dx) {
        RectF r = bounds(t);
        touch(board, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(board, MotionEvent.ACTION_UP, r.centerX() + dx * r.width() / 2, r.centerY());
    }

    /**
     * Picks tiles whose letter is turned over and playable, the only ones the tests tap into a
     * word.
     */
    private boolean revealed(PuzzleTile t) {
        return !t.isShowingLetter() && t.isActive() && t.getAnswer() != '=';
    }

    @Test
    public void revealedLettersSpellTheWordsOfTheGoal() {
        // The stored goal of one word is set before start, so the counter reads "0/1" and a single
        // accepted word ends the game.
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putInt("puzzle_word_finish_num", 1).commit();
        ActivityController<puzzle_word_activity> controller = start();
        puzzle_word_activity activity = controller.get();
        // Score and history size are kept to check changes by difference, whatever the stored book
        // already holds.
        int score = WordBook.getInstance().getScore();
        int history = WordBook.getInstance().getHistory().size();
        assertEquals("0/1", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString());

        // tap the symbols all over the board until most letters are turned over
        for (int pass = 0; pass < 5; pass++) {
            // Five passes over the 7 by 7 grid tap each tile still showing its symbol and not
            // moving; the settle after each pass lets glides finish so the next pass sees tiles at
            // rest.
            for (int x = 0; x < 7; x++)
                for (int y = 0; y < 7; y++) {
                    PuzzleTile t = cell(x, y);
                    if (t != null && t.isShowingLetter() && !t.isMoving())
                        tapTile(t);
                }
            settle(this::moving);
        }

        // a wrong word: two letters that form no dictionary word
        Set<String> dict = dictionaryWords();
        // Takes the first ordered pair of distinct revealed tiles whose two letters are not a
        // dictionary word; the a == null test keeps later pairs from replacing it.
        PuzzleTile a = null, b = null;
        for (PuzzleTile t : tiles())
            for (PuzzleTile u : tiles())
                if (a == null && t != u && revealed(t) && revealed(u)
                        && !dict.contains("" + t.getAnswer() + u.getAnswer())) {
                    a = t;
                    b = u;
                }
        tapTile(a);
        tapTile(b);
        // The OK button shows once letters are in the word.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNextQuiz).getVisibility());
        // A rejected word adds one skip and takes one point off the score.
        submit(activity);
        assertEquals(1, VocabSession.getInstance().skipCount);
        assertEquals(score - 1, WordBook.getInstance().getScore());
        // the two letters stay in the box until they are tapped out again
        settle(this::moving);
        tapTile(a);
        settle(this::moving);
        tapTile(b);
        assertEquals("", board.getText());
        settle(this::moving);

        // a hint word spelled from the revealed letters
        String word = "";
        // The hint writes its word into the counter view; asking again up to 30 times covers hints
        // that give fewer than two matching letters.
        for (int i = 0; i < 30 && board.matchWord(word) < 2; i++) {
            activity.findViewById(R.id.ivHint).performClick();
            tapPopupRow(0);
            word = ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString();
        }
        assertTrue(board.matchWord(word) > 1);
        List<PuzzleTile> free = tiles();
        // Each letter taps the first highlighted tile with that answer, and removing it from free
        // makes a repeated letter use a different tile.
        for (char c : word.toCharArray())
            for (PuzzleTile t : free)
                if (t.isHighlighted() && t.getAnswer() == c) {
                    tapTile(t);
                    free.remove(t);
                    break;
                }
        assertEquals(word, board.getText());
        submit(activity);
        // An accepted word counts one answer and one bookmark, raises the entry's "So" value and
        // adds one history record.
        assertEquals(1, VocabSession.getInstance().answerCount);
        assertEquals(1, VocabSession.getInstance().getBookmarkCount());
        assertTrue(Integer.parseInt(entry(word).get("So")) >= 1);
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());

        // the goal of one word is reached: the summary offers another game
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(summary.isShowing());
        // Confirming the summary starts another game, so the counter is back at "0/1".
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0/1", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString());
        backKey(activity);
        controller.pause().stop().destroy();
    }

    @Test
    public void threeEqualSymbolsInARowTurnOver() {
        ActivityController<puzzle_word_activity> controller = start();
        // no two neighbours share a symbol, then the groups under test are laid on the board
        int[] colors = {0xff3050a0, 0xff203070};
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                cell(x, y).setLetter((char) (0x2648 + (x + 2 * y) % 4), colors, null);
        // All four test symbols lie above the background range, so none matches a background tile.
        char three = '\u2652', two = '\u2653', five = '\u2651', swap = '\u2650';
        for (int x = 0; x < 5; x++)
            cell(x, 5).setLetter(five, colors, null);
        for (int x = 0; x < 3; x++)
            cell(x, 0).setLetter(three, colors, null);
        cell(0, 3).setLetter(two, colors, null);
        cell(1, 3).setLetter(two, colors, null);
        cell(0, 6).setLetter(swap, colors, null);
        cell(1, 6).setLetter(swap, colors, null);
        cell(3, 6).setLetter(swap, colors, null);
        // wrongCount is read before the taps because the five-tile run adds its bonus there.
        int bonus = VocabSession.getInstance().wrongCount;

        // Tapping the middle of the three-tile run turns the whole run over, while (3, 0), with a
        // background symbol, stays.
        tapTile(cell(1, 0));
        for (int x = 0; x < 3; x++)
            assertFalse(cell(x, 0).isShowingLetter());
        assertTrue(cell(3, 0).isShowingLetter());

        // two alone only shake
        tapTile(cell(0, 3));
        assertTrue(cell(0, 3).isShowingLetter() && cell(1, 3).isShowingLetter());
        assertTrue(cell(0, 3).isMoving());

        // five at once: the two beyond three count as bonus
        tapTile(cell(2, 5));
        for (int x = 0; x < 5; x++)
            assertFalse(cell(x, 5).isShowingLetter());
        assertEquals(bonus + 2, VocabSession.getInstance().wrongCount);

        // a swipe that makes no run of three is refused
        PuzzleTile corner = cell(6, 6);
        // Moving the corner tile into (5, 6) forms no run, so the same tile object stays under key
        // (6, 6).
        swipe(corner, -1);
        assertSame(corner, cell(6, 6));
        // a swipe that completes a run is taken, and the run then turns over
        PuzzleTile moved = cell(3, 6);
        // Moving (3, 6) into the gap at (2, 6) lines up three equal symbols at x 0 to 2;
        // assertSame shows the tile object now sits under the new key.
        swipe(moved, -1);
        assertSame(moved, cell(2, 6));
        tapTile(cell(0, 6));
        for (int x = 0; x < 3; x++)
            assertFalse(cell(x, 6).isShowingLetter());
        controller.pause().stop().destroy();
    }
}
