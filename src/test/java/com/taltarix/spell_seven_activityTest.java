package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class spell_seven_activityTest {

    /** Prepares the word list as the word-list screen does and starts the game as startTest does. */
    static <T extends Activity> ActivityController<T> startGame(Class<T> game, String kind) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putBoolean("UseWebSpeak", false).commit();
        VocabSession session = VocabSession.getInstance();
        session.resetFilters();
        session.resetFilterMask();
        session.setNumber(2);
        session.selectByMode(VocabSession.ListMode.eNumber);
        session.markRebuild();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), game)
                .putExtra("TestMethod", 0).putExtra("TestKind", kind).putExtra("Book", "TOPIK");
        return Robolectric.buildActivity(game, intent).setup();
    }

    @SuppressWarnings("unchecked")
    static <V> V field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (V) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void touch(View board, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View board, float x, float y) {
        touch(board, MotionEvent.ACTION_DOWN, x, y);
        touch(board, MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for real time, which the tiles' own threads and the word search run on. */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs a board's fill on a thread of its own and tells whether it ended within 10 s, so that a
     * fill that never ends fails the test instead of stopping the run.
     */
    static boolean endsInTime(Runnable fill) {
        Thread thread = new Thread(fill);
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return !thread.isAlive();
    }

    /** Runs what the main looper has due in the next two seconds and waits for the tiles' glides. */
    static void settle(BooleanSupplier moving) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 100 && moving.getAsBoolean(); i++)
            pause(30);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the open popup menu that has the given position. */
    static void tapPopupRow(int index) {
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) root.findViewById(R.id.ll_items)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses OK and waits for the word search that runs off the main thread. */
    static void submit(Activity activity) {
        activity.findViewById(R.id.btnNextQuiz).performClick();
        View spinner = activity.findViewById(R.id.marker_progress);
        for (int i = 0; i < 500 && spinner.getVisibility() == View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            pause(10);
        }
        assertEquals(View.GONE, spinner.getVisibility());
    }

    static void backKey(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(VocabSession.getInstance().isStudyEmpty());
    }

    static Set<String> dictionaryWords() {
        Set<String> words = new HashSet<>();
        for (Map<String, String> e : WordBook.getInstance().getEntries())
            words.add(KoreanMemoUtils.stripTags(e.get("Kr")));
        return words;
    }

    /** The entry the game's word search finds for a word. */
    static Map<String, String> entry(String word) {
        for (Map<String, String> e : WordBook.getInstance().getEntries())
            if (word.equals(KoreanMemoUtils.stripTags(e.get("Kr"))))
                return e;
        return null;
    }

    private spell_seven_draw_word board;

    /** The tiles a player may use now: the current row, then the pool. */
    private List<LetterTile> usable() {
        List<ArrayList<LetterTile>> rows = field(board, "letterRows");
        int row = field(board, "currentRow");
        List<LetterTile> tiles = new ArrayList<>(field(board, "poolTiles"));
        if (row < rows.size())
            tiles.addAll(0, rows.get(row));
        return tiles;
    }

    private boolean moving() {
        for (LetterTile t : usable())
            if (t.isMoving())
                return true;
        return false;
    }

    private void tapTile(LetterTile tile) {
        Rect r = field(tile, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    /** Asks for a hint and spells the word it gives. */
    private String spellHint(Activity activity) {
        String word = "";
        // the hint samples the dictionary at random, so it may come back empty; ask again then
        for (int i = 0; i < 30 && board.matchLetters(word) < 2; i++) {
            activity.findViewById(R.id.ivHint).performClick();
            tapPopupRow(0);
            word = ((TextView) activity.findViewById(R.id.tvQuizCount)).getText().toString();
        }
        assertTrue(board.matchLetters(word) > 1);
        List<LetterTile> free = usable();
        for (char c : word.toCharArray()) {
            for (LetterTile t : free) {
                if (t.isHighlighted() && t.getLetter() == c) {
                    tapTile(t);
                    free.remove(t);
                    break;
                }
            }
        }
        assertEquals(word, board.getText());
        return word;
    }

    @Test
    public void sevenWordsFromTheRowsEndWithTheSummary() {
        ActivityController<spell_seven_activity> controller = startGame(spell_seven_activity.class, "Spell seven");
        spell_seven_activity activity = controller.get();
        board = activity.findViewById(R.id.surfaceView1);
        board.surfaceChanged(board.getHolder(), 0, 720, 1000);
        assertEquals("Spell seven", ((TextView) activity.findViewById(R.id.tvTestTitle)).getText());
        // the rows hold words of the rebuilt study list (two-letter words, as selected)
        assertEquals(VocabSession.getInstance().getStudyItem(0), board.getWordList().get(0));
        int history = WordBook.getInstance().getHistory().size();
        int score = WordBook.getInstance().getScore();

        // a wrong word: two letters that form no dictionary word
        Set<String> dict = dictionaryWords();
        List<LetterTile> free = usable();
        search:
        for (LetterTile a : free)
            for (LetterTile b : free)
                if (a != b && !dict.contains("" + a.getLetter() + b.getLetter())) {
                    tapTile(a);
                    tapTile(b);
                    break search;
                }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNextQuiz).getVisibility());
        submit(activity);
        assertEquals(1, VocabSession.getInstance().skipCount);
        assertEquals(score - 1, WordBook.getInstance().getScore());
        assertEquals("", board.getText());
        settle(this::moving);

        // right words until the game ends
        Map<String, String> first = null;
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            String word = spellHint(activity);
            submit(activity);
            if (first == null) {
                first = entry(word);
                assertEquals(1, VocabSession.getInstance().answerCount);
                assertEquals(1, VocabSession.getInstance().getBookmarkCount());
                assertEquals("1", ((TextView) activity.findViewById(R.id.tvCorrect)).getText());
            }
            settle(this::moving);
        }
        assertNotNull(first);
        assertTrue(Integer.parseInt(first.get("So")) >= 1);
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());

        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(summary.isShowing());
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, VocabSession.getInstance().answerCount);
        backKey(activity);
        controller.pause().stop().destroy();
    }
}
