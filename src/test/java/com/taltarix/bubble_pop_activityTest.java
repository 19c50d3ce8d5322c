/*
 * Robolectric tests for the bubble pop game, which tap letter bubbles on the activity's drawing
 * view and check the spelled text, the counters, the score and the summary dialog. The helpers
 * read the board's private lists of bubbles and answer bubbles, wait for a bubble to stop gliding,
 * and then tap its centre. The first test goes through a right word, a star word and wrong words
 * until the summary appears. The other tests check that refilling from a one-word book returns,
 * and that a touch on empty space does not block a later tap.
 */
package com.taltarix;

import static com.taltarix.spell_seven_activityTest.backKey;
import static com.taltarix.spell_seven_activityTest.dictionaryWords;
import static com.taltarix.spell_seven_activityTest.endsInTime;
import static com.taltarix.spell_seven_activityTest.entry;
import static com.taltarix.spell_seven_activityTest.field;
import static com.taltarix.spell_seven_activityTest.pause;
import static com.taltarix.spell_seven_activityTest.settle;
import static com.taltarix.spell_seven_activityTest.startGame;
import static com.taltarix.spell_seven_activityTest.submit;
import static com.taltarix.spell_seven_activityTest.tap;
import static com.taltarix.spell_seven_activityTest.tapPopupRow;
import static com.taltarix.spell_seven_activityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class bubble_pop_activityTest {

    /**
     * Set by each test from R.id.surfaceView1 before any helper runs, since every helper reads its
     * fields.
     */
    private bubble_pop_draw_word board;

    /** The bubbles still in the stack, not in the answer box. */
    private List<LetterBubble> stack() {
        // Spelled bubbles stay in the tiles list, so they are filtered out here; the returned list
        // is a new one that callers may shrink.
        List<LetterBubble> answer = field(board, "answerTiles");
        List<LetterBubble> out = new ArrayList<>();
        for (LetterBubble b : this.<List<LetterBubble>>all())
            if (b.isAlive() && !answer.contains(b))
                out.add(b);
        return out;
    }

    /**
     * The type argument comes from the caller, as in this.<List<LetterBubble>>all(), because the
     * field helper returns an unchecked generic value.
     */
    private <T> T all() {
        return field(board, "tiles");
    }

    /** Taps a bubble once it rests and no gliding bubble passes over it. */
    private void tapBubble(LetterBubble bubble) {
        // Waits at most 100 pauses of 50 ms and then taps anyway; a gliding bubble over the centre
        // would take the tap instead.
        for (int i = 0; i < 100 && (bubble.isMoving() || covered(bubble)); i++)
            pause(50);
        RectF r = field(bubble, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    /**
     * hitTest gives -1 on a miss, so any other moving bubble that hits this bubble's centre counts
     * as covering it.
     */
    private boolean covered(LetterBubble bubble) {
        RectF r = field(bubble, "bounds");
        for (LetterBubble b : this.<List<LetterBubble>>all())
            if (b != bubble && b.isMoving() && b.hitTest((int) r.centerX(), (int) r.centerY()) != -1)
                return true;
        return false;
    }

    /** Runs what is due in the next two seconds: the new bubbles come then. */
    private static void later() {
        settle(() -> false);
    }

    /**
     * Each letter takes the first unused stack bubble with that letter, so doubled letters use two
     * bubbles; the break after the removal also stops the loop before the list changes under it.
     */
    private void spell(String letters) {
        List<LetterBubble> free = stack();
        for (char c : letters.toCharArray()) {
            for (LetterBubble b : free) {
                if (b.getLetter() == c) {
                    tapBubble(b);
                    free.remove(b);
                    break;
                }
            }
        }
        assertEquals(letters, board.getText());
    }

    @Test
    public void wordsPopBubblesUntilAColumnReachesTheLine() {
        ActivityController<bubble_pop_activity> controller = startGame(bubble_pop_activity.class, "Bubble pop");
        bubble_pop_activity activity = controller.get();
        board = activity.findViewById(R.id.surfaceView1);
        // Gives the board a 720 by 1000 surface, which is needed before bubble bounds can be
        // tapped.
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        assertEquals("0/30", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText());
        int history = WordBook.getInstance().getHistory().size();
        int score = WordBook.getInstance().getScore();

        // a right word: the hint's
        activity.findViewById(R.id.ivHint).performClick();
        // Picking the first popup row puts the hint word into tvQuizCount, where the next line
        // reads it.
        tapPopupRow(0);
        String word = ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString();
        spell(word);
        submit(activity);
        // A right word adds one answer, moves the count to 1/30, adds one point and raises the
        // entry's "So" value.
        assertEquals(1, VocabSession.getInstance().answerCount);
        assertEquals("1/30", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText());
        assertEquals(score + 1, WordBook.getInstance().getScore());
        assertTrue(Integer.parseInt(entry(word).get("So")) >= 1);
        later();

        // the star stands for any letter: star + the last letter of a two-letter word
        Set<String> dict = dictionaryWords();
        // The star bubble's letter is '='. The loops keep the last stack letter that ends a
        // two-letter dictionary word, so that "=" plus that letter spells a real word.
        String star = null;
        for (LetterBubble b : stack())
            for (String w : dict)
                if (w.length() == 2 && w.charAt(1) == b.getLetter() && b.getLetter() != '=')
                    star = "=" + b.getLetter();
        spell(star);
        submit(activity);
        // The star word is counted as a right answer.
        assertEquals(2, VocabSession.getInstance().answerCount);
        later();

        // wrong words lose a point each and bring new bubbles all the same, until a column reaches the line
        for (int round = 0; round < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; round++) {
            String pair = null;
            // Keeps the last ordered pair of two distinct, non-star bubbles whose two letters are
            // not a dictionary word.
            for (LetterBubble a : stack())
                for (LetterBubble b : stack())
                    if (a != b && a.getLetter() != '=' && b.getLetter() != '='
                            && !dict.contains("" + a.getLetter() + b.getLetter()))
                        pair = "" + a.getLetter() + b.getLetter();
            score = WordBook.getInstance().getScore();
            spell(pair);
            submit(activity);
            // Each wrong word adds one skip, so after round r the count is r + 1.
            assertEquals(round + 1, VocabSession.getInstance().skipCount);
            assertEquals(score - 1, WordBook.getInstance().getScore());
            later();
        }
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(summary);
        assertTrue(summary.isShowing());
        // Only the finished game adds a history entry.
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's click posts work to the main looper, so the looper is idled before
        // the counters are checked for the reset to 0.
        ShadowLooper.idleMainLooper();
        assertEquals(0, VocabSession.getInstance().answerCount);
        assertEquals("0/30", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText());
        backKey(activity);
        controller.pause().stop().destroy();
    }

    @Test
    public void aBookWithNoWordOfTwoLettersLeavesTheStackShortInsteadOfHanging() {
        ActivityController<bubble_pop_activity> controller = startGame(bubble_pop_activity.class, "Bubble pop");
        board = controller.get().findViewById(R.id.surfaceView1);
        // With the study list cleared and the book cut down to one one-letter word, there is no
        // two-letter word to build bubbles from.
        VocabSession.getInstance().clearStudy();
        List<Map<String, String>> book = WordBook.getInstance().getEntries();
        book.subList(1, book.size()).clear();
        book.get(0).put("Kr", "가");
        int before = this.<List<LetterBubble>>all().size();
        // replenish must return within endsInTime's limit and add no bubble.
        assertTrue(endsInTime(() -> board.replenish(4, false)));
        assertEquals(before, this.<List<LetterBubble>>all().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aTapAfterTouchingEmptySpaceStillPicksTheBubble() {
        ActivityController<bubble_pop_activity> controller = startGame(bubble_pop_activity.class, "Bubble pop");
        board = controller.get().findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        later();
        List<LetterBubble> bubbles = all();
        // Walks right from x = 5 in 10 px steps on the row y = 5; setting i to -1 restarts the
        // scan over all bubbles after each step, so the final point misses every bubble.
        int empty = 5;
        for (int i = 0; i < bubbles.size(); i++)
            if (bubbles.get(i).hitTest(empty, 5) != -1) {
                empty += 10;
                i = -1;
            }
        // The rest of a gesture whose down found no bubble never reaches the board.
        touch(board, MotionEvent.ACTION_DOWN, empty, 5);
        LetterBubble bubble = stack().get(0);
        tapBubble(bubble);
        assertEquals(String.valueOf(bubble.getLetter()), board.getText());
        controller.pause().stop().destroy();
    }
}
