/*
 * Robolectric tests for the little word game, in which each listed word is split into pieces that
 * carry the word's list index. The helpers read the board's private tiles, wait for a piece to
 * stop gliding and tap its centre, and a backtracking search finds which pieces spell a hinted
 * word. One test checks that a one-word book leaves the board empty but returns. The other test
 * plays a wrong word, then the hinted words until the summary appears, and checks skips, answers,
 * the list column, score and history.
 */
package com.taltarix;

import static com.taltarix.spell_seven_activityTest.backKey;
import static com.taltarix.spell_seven_activityTest.endsInTime;
import static com.taltarix.spell_seven_activityTest.field;
import static com.taltarix.spell_seven_activityTest.pause;
import static com.taltarix.spell_seven_activityTest.settle;
import static com.taltarix.spell_seven_activityTest.startGame;
import static com.taltarix.spell_seven_activityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class little_word_activityTest {

    private little_word_draw_word board;

    private List<Bubble> tiles() {
        return field(board, "tiles");
    }

    /**
     * Used as the wait condition of settle after the wrong word, so that tapping starts only when
     * no piece is gliding.
     */
    private boolean moving() {
        for (Bubble t : tiles())
            if (t.isMoving())
                return true;
        return false;
    }

    /** Taps a tile once it rests and no gliding tile passes over it. */
    private void tapTile(Bubble tile) {
        // Up to 100 pauses of 50 ms, then a tap at the centre regardless.
        for (int i = 0; i < 100 && (tile.isMoving() || covered(tile)); i++)
            pause(50);
        RectF r = field(tile, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    /**
     * touchDistance gives -1 when the point misses the piece.
     */
    private boolean covered(Bubble tile) {
        RectF r = field(tile, "bounds");
        for (Bubble t : tiles())
            if (t != tile && t.isMoving() && t.touchDistance((int) r.centerX(), (int) r.centerY()) != -1)
                return true;
        return false;
    }

    /** Finds the word's pieces on the board in spelling order. */
    private boolean pieces(String rest, int index, List<Bubble> used) {
        // An empty rest means every letter is covered, and used then holds the pieces in spelling
        // order.
        if (rest.isEmpty())
            return true;
        for (Bubble t : tiles()) {
            // Only active, unused pieces of the same word whose text begins the rest are tried.
            // For example, with rest "가나다", a piece "가나" leaves "다" for the next call.
            if (t.isActive() && t.getIndex() == index && !used.contains(t) && rest.startsWith(t.getText())) {
                used.add(t);
                if (pieces(rest.substring(t.getText().length()), index, used))
                    return true;
                // Backtracks so that another piece with a matching prefix can be tried.
                used.remove(t);
            }
        }
        return false;
    }

    private String rightColumn(ListView list, int row) {
        // Builds a fresh row view from the adapter to read what the right column shows for that
        // row.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.tv_right_text_view)).getText().toString();
    }

    @Test
    public void aBookWithNoWordThatFitsLeavesTheBoardShortInsteadOfHanging() {
        ActivityController<little_word_activity> controller = startGame(little_word_activity.class, "Little word");
        board = controller.get().findViewById(R.id.surfaceView1);
        VocabSession.getInstance().clearStudy();
        List<Map<String, String>> book = WordBook.getInstance().getEntries();
        // Keeps only the first entry and gives it a one-letter word, so no book word fits the
        // board.
        book.subList(1, book.size()).clear();
        book.get(0).put("Kr", "가");
        // setMaxWords(16) must return within the time limit, and the board stays with no pieces at
        // all.
        assertTrue(endsInTime(() -> board.setMaxWords(16)));
        assertTrue(tiles().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void piecesMakeTheListedWordsUntilAllAreFound() {
        // Stored before startGame, so the count starts at 0/16.
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putInt("game_little_word_colrow_size", 16).commit();
        ActivityController<little_word_activity> controller = startGame(little_word_activity.class, "Little word");
        little_word_activity activity = controller.get();
        board = activity.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        List<Map<String, String>> words = board.getWordList();
        assertEquals(VocabSession.getInstance().getStudyItem(0), words.get(0));
        ListView list = activity.findViewById(R.id.lv_mystic_word);
        assertEquals(words.size(), list.getAdapter().getCount());
        String first = KoreanMemoUtils.stripTags(words.get(0).get("Kr"));
        // A word not yet found shows only its length, as "N letters".
        assertEquals(first.length() + " letters", rightColumn(list, 0));
        assertEquals("0/16", ((TextView) activity.findViewById(R.id.tvQuizCount)).getText());
        int history = WordBook.getInstance().getHistory().size();
        int score = WordBook.getInstance().getScore();

        // a wrong word: two pieces that make none of the words
        List<String> listed = new ArrayList<>();
        for (Map<String, String> w : words)
            listed.add(KoreanMemoUtils.stripTags(w.get("Kr")));
        // b ends as the last other piece whose text after a's does not form a listed word.
        Bubble a = tiles().get(0), b = null;
        for (Bubble t : tiles())
            if (t != a && !listed.contains(a.getText() + t.getText()))
                b = t;
        tapTile(a);
        tapTile(b);
        View ok = activity.findViewById(R.id.btnNextQuiz);
        // The OK button appears once pieces are selected.
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertEquals(1, VocabSession.getInstance().skipCount);
        assertEquals(score - 1, WordBook.getInstance().getScore());
        settle(this::moving);

        // the hint names the first word still hidden; its pieces are put together until all are found
        int found = 0;
        // Stops at the summary, or once every listed word has been found.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && found < words.size()) {
            activity.findViewById(R.id.ivHint).performClick();
            String word = ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString();
            int index = -1;
            // Searches for the hinted word's list index; the loop has no bound, so the hint must
            // name a listed word.
            for (int i = 0; index < 0; i++)
                if (KoreanMemoUtils.stripTags(words.get(i).get("Kr")).equals(word))
                    index = i;
            List<Bubble> used = new ArrayList<>();
            assertTrue(word, pieces(word, index, used));
            for (Bubble t : used)
                tapTile(t);
            // Taken before each answer, so after the loop it holds the score from before the last
            // word.
            score = WordBook.getInstance().getScore();
            ok.performClick();
            found++;
            assertEquals(found, VocabSession.getInstance().answerCount);
            // Only the first word is checked for its point, its "So" value and its word shown in
            // the list.
            if (found == 1) {
                assertEquals(score + 1, WordBook.getInstance().getScore());
                assertTrue(Integer.parseInt(words.get(index).get("So")) >= 1);
                assertEquals(word, rightColumn(list, index));
            }
        }

        // the summary: the history entry and a bonus of one point per word
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(summary.isShowing());
        assertEquals(words.size(), VocabSession.getInstance().wrongCount);
        // One point for the last word plus a bonus of one per listed word.
        assertEquals(score + 1 + words.size(), WordBook.getInstance().getScore());
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        backKey(activity);
        controller.pause().stop().destroy();
    }
}
