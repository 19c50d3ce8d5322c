package com.taltarix;

import static com.taltarix.spell_seven_activityTest.backKey;
import static com.taltarix.spell_seven_activityTest.dictionaryWords;
import static com.taltarix.spell_seven_activityTest.endsInTime;
import static com.taltarix.spell_seven_activityTest.entry;
import static com.taltarix.spell_seven_activityTest.field;
import static com.taltarix.spell_seven_activityTest.pause;
import static com.taltarix.spell_seven_activityTest.startGame;
import static com.taltarix.spell_seven_activityTest.tap;
import static com.taltarix.spell_seven_activityTest.tapPopupRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.taltarix.LetterTile.TileState;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class compete_activityTest {

    private compete_draw_word board;

    private List<LetterTile> tiles() {
        return field(board, "tiles");
    }

    private boolean moving() {
        for (LetterTile t : tiles())
            if (t.isMoving())
                return true;
        return false;
    }

    /** Taps a tile once it rests and no gliding tile passes over it. */
    private void tapTile(LetterTile tile) {
        for (int i = 0; i < 100 && (tile.isMoving() || covered(tile)); i++)
            pause(50);
        Rect r = field(tile, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    private boolean covered(LetterTile tile) {
        Rect r = field(tile, "bounds");
        for (LetterTile t : tiles())
            if (t != tile && t.isMoving() && t.distanceTo(r.centerX(), r.centerY()) != -1)
                return true;
        return false;
    }

    /** A free tile first, then one the computer may lose, then any. */
    private static int rank(LetterTile t) {
        return t.getState() == TileState.eNone ? 0 : t.getState() == TileState.eComputer && !t.isSelected() ? 1 : 2;
    }

    private void spell(String word) {
        List<LetterTile> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            LetterTile best = null;
            for (LetterTile t : tiles())
                if (!picked.contains(t) && t.getLetter() == c && (best == null || rank(t) < rank(best)))
                    best = t;
            picked.add(best);
            tapTile(best);
        }
        assertEquals(word, board.getText());
    }

    private int[] owned() {
        int[] n = {0, 0};
        board.countOwned(n);
        return n;
    }

    /** The computer's word 2 s after the user's, and the board back to the user 3 s later. */
    private void computerPlays() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 100 && moving(); i++)
            pause(30);
    }

    @Test
    public void userAndComputerClaimTheGridUntilNoFreeTileIsLeft() {
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putInt("game_word_compete_size", 4).commit();
        ActivityController<compete_activity> controller = startGame(compete_activity.class, "Compete");
        compete_activity activity = controller.get();
        board = activity.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        assertEquals(16, tiles().size());
        int history = WordBook.getInstance().getHistory().size();
        int score = WordBook.getInstance().getScore();
        View ok = activity.findViewById(R.id.btnNextQuiz);

        // a right word: the first study word, whose letters the grid was built from
        String word = KoreanMemoUtils.stripTags(VocabSession.getInstance().getStudyItem(0).get("Kr"));
        spell(word);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertEquals(score + 1, WordBook.getInstance().getScore());
        assertTrue(Integer.parseInt(entry(word).get("So")) >= 1);
        assertEquals(word.length(), owned()[0]);
        assertFalse(board.isTouchEnabled());
        computerPlays();
        assertTrue(board.isTouchEnabled());
        assertEquals(1, VocabSession.getInstance().answerCount);

        // a wrong word: two free letters that make no dictionary word; they go back on a second tap
        Set<String> dict = dictionaryWords();
        List<LetterTile> free = new ArrayList<>();
        for (LetterTile t : tiles())
            if (t.getState() == TileState.eNone)
                free.add(t);
        score = WordBook.getInstance().getScore();
        search:
        for (LetterTile a : free)
            for (LetterTile b : free)
                if (a != b && !dict.contains("" + a.getLetter() + b.getLetter())) {
                    tapTile(a);
                    tapTile(b);
                    ok.performClick();
                    assertEquals(1, VocabSession.getInstance().skipCount);
                    assertEquals(score - 1, WordBook.getInstance().getScore());
                    for (int i = 0; i < 100 && moving(); i++)
                        pause(30);
                    tapTile(a);
                    tapTile(b);
                    break search;
                }
        assertEquals("", board.getText());

        // hint words until no free tile is left; when none fits, a new 4*4 game from the menu
        for (int round = 0; round < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; round++) {
            activity.findViewById(R.id.ivHint).performClick();
            tapPopupRow(0);
            word = ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString();
            if (word.chars().allMatch(Character::isDigit)) {
                activity.findViewById(R.id.ivMenu).performClick();
                tapPopupRow(3);
                continue;
            }
            spell(word);
            score = WordBook.getInstance().getScore();
            ok.performClick();
            computerPlays();
        }
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(summary);
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        int[] n = owned();
        assertEquals(16, n[0] + n[1]);
        // a win earns three points for each tile of the margin
        assertEquals(score + 1 + (n[0] > n[1] ? 3 * (n[0] - n[1]) : 0), WordBook.getInstance().getScore());
        backKey(activity);
        controller.pause().stop().destroy();
    }
    /**
     * A 3x3 grid: 가 나 다 / 라 마 바 / 사 아 자. A free tile scores 1, a stolen one 2, an own one 0;
     * a tile shut in by its owner's tiles (or the edge) is locked and can no longer be stolen.
     */
    @Test
    public void wordsScoreAndClaimTilesAndShutInTilesStayWithTheirOwner() {
        board = new compete_draw_word(RuntimeEnvironment.getApplication());
        setGrid(3, "가나다라마바사아자");
        assertEquals(2, board.scoreWord("가나", false));
        assertEquals(-1, board.scoreWord("가차", false));

        board.selectWord("가나", false);
        board.claimSelected(TileState.eUser);
        assertEquals(TileState.eUser, tiles().get(1).getState());
        assertFalse(tiles().get(0).isSelected());
        // the user's word must take at least one free tile; the computer steals before it takes free ones
        assertEquals(-1, board.scoreWord("나가", false));
        assertEquals(3, board.scoreWord("나다", true));
        assertEquals(1, board.scoreWord("나다", false));

        // 라 below 가: now 가 is shut in by the edge and the user's tiles
        board.selectWord("라", false);
        board.claimSelected(TileState.eUser);
        assertTrue(tiles().get(0).isSelected());
        assertEquals(1, board.scoreWord("가다", true));
        board.selectWord("가다", true);
        board.claimSelected(TileState.eComputer);
        assertEquals(TileState.eUser, tiles().get(0).getState());
        assertEquals(TileState.eComputer, tiles().get(2).getState());
        assertArrayEquals(new int[]{3, 1}, owned());

        // a finishing word must take every free tile and leave its player ahead; then the grid is taken
        assertFalse(board.canFormWord("마바사", true));
        assertTrue(board.canFormWord("마바사아자", true));
        assertTrue(board.setTouchEnabled(true));
        board.selectWord("마바사아자", true);
        board.claimSelected(TileState.eComputer);
        assertFalse(board.setTouchEnabled(true));
        board.release();
    }

    @Test
    public void aGridWithFreeCellsClaimsWordsAndFillsWhatFits() {
        board = new compete_draw_word(RuntimeEnvironment.getApplication());
        setGrid(3, "가나다라");
        board.selectWord("나라", false);
        board.claimSelected(TileState.eUser);
        assertEquals(TileState.eUser, tiles().get(3).getState());

        // No book word fits the one free cell of a 4*4 grid, so the fill gives up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        VocabSession.getInstance().clearStudy();
        compete_draw_word full = board = new compete_draw_word(RuntimeEnvironment.getApplication());
        setGrid(4, "ABCDEFGHIJKLMNO");
        assertTrue(endsInTime(() -> full.setGridSize(4)));
        assertEquals(15, tiles().size());
    }

    private void setGrid(int size, String letters) {
        try {
            java.lang.reflect.Field grid = compete_draw_word.class.getDeclaredField("gridSize");
            grid.setAccessible(true);
            grid.setInt(board, size);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (char c : letters.toCharArray()) {
            LetterTile t = new LetterTile();
            t.setLetter(c, null);
            tiles().add(t);
        }
    }
}
