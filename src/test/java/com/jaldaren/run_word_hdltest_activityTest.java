/*
 * Robolectric tests for the batch screen run_word_hdltest_activity, which starts one item screen
 * per word: run_word_test_activity for TestMethod 1 and exchange_word_test_activity for TestMethod
 * 2. startBatch sets the shared VocabSession to words of a given letter count and
 * KoreanMemoUtils.testCount to the batch size. nextItem takes each item intent the batch starts
 * and builds that screen. It gives the screen's surface a window and size so LiveBoards can tap
 * letters or move balls. deliver returns the finished item's result to the batch. The tests check
 * scores, So values, session counters, summary dialogs and the Segment the batch adds to WordBook
 * history.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belnovio.LiveBoards;
import com.belnovio.exchange_draw_word;
import com.belnovio.run_draw_word;
import com.belnovio.Segment;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Run word (TestMethod 1) and exchange (TestMethod 2), both driven by run_word_hdltest_activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveBoards.LiveSurface.class)
public class run_word_hdltest_activityTest {
    /**
     * host is a plain activity that serves as the context for WordBook.init, the preferences
     * editor and hand-built intents.
     */
    private Activity host;
    private VocabSession session;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The book is reset and initialised for each test, so history size and scores start from
        // the same data.
        WordBook.getInstance().reset(null, false);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(host, null);
        // no web speech in tests; run-word letters stand still so a finger can find them
        KoreanMemoUtils.getEditor(host).putBoolean("UseWebSpeak", false)
                .putBoolean("game_sticky_mode", true).commit();
        session = VocabSession.getInstance();
        // Filters and the filter mask are cleared, so only the letter count selects the words.
        session.resetFilters();
        session.resetFilterMask();
    }

    /** The word list and the Test button, as explain_activity and its count dialog leave them. */
    private ActivityController<run_word_hdltest_activity> startBatch(int method, int length, int count) {
        // length is the letter count of the chosen words, and count, through testCount, the number
        // of items in the batch; markRebuild flags the list for the batch to build.
        session.setNumber(length);
        session.selectByMode(VocabSession.ListMode.eNumber);
        KoreanMemoUtils.testCount = count;
        session.markRebuild();
        Intent intent = new Intent(host, run_word_hdltest_activity.class)
                .putExtra("TestMethod", method).putExtra("TestKind", "Game").putExtra("Book", "2 letters");
        return Robolectric.buildActivity(run_word_hdltest_activity.class, intent).setup();
    }

    /**
     * started is the intent of the current item. word() reads its HashObject, and deliver passes
     * it back as the request the result answers.
     */
    private Intent started;
    /**
     * Every item controller is kept so closeScreens can end each one after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Ends the item screens, which stops their boards' threads. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // The surface is dropped before the lifecycle is ended.
            LiveBoards.dropSurface(screen.get().findViewById(R.id.surfaceView1));
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> nextItem(Activity batch, Class<T> screen) {
        started = shadowOf(batch).getNextStartedActivityForResult().intent;
        // The batch must have started the expected item class, so a wrong TestMethod fails here
        // rather than later.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> item = Robolectric.buildActivity(screen, started).setup();
        screens.add(item);
        // Without a shown window and a 480 x 800 surface, the board has no size in which
        // LiveBoards could place taps.
        LiveBoards.showWindow(item.get());
        LiveBoards.sizeSurface(item.get().findViewById(R.id.surfaceView1), 480, 800);
        return item;
    }

    /** The item screen's result goes back to the batch, as the system delivers it. */
    private void deliver(Activity batch, Activity item) {
        ShadowActivity s = shadowOf(item);
        // The item must already be finishing; its result code and data go back with the original
        // intent as the request.
        assertTrue(item.isFinishing());
        shadowOf(batch).receiveResult(started, s.getResultCode(), s.getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> word() {
        // HashObject is the item's word map; the tests read its So value after each answer.
        return (HashMap<String, String>) started.getSerializableExtra("HashObject");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void back(Activity a) {
        // Only the ACTION_DOWN event of Back is sent.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void tapWord(run_draw_word board, String word) {
        // Spaces and commas are removed, so "가, 나" is tapped as two letters, and every tap must
        // hit a letter.
        for (char ch : word.replace(" ", "").replace(",", "").toCharArray())
            assertTrue(LiveBoards.tapLetter(board, ch));
    }

    private static void okDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button closes the dialog, and idling the looper runs what the close posted.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void runWordBatchScoresLettersAndWordsAndRecordsHistory() {
        // Method 1 with 2-letter words and 2 items.
        Activity batch = startBatch(1, 2, 2).get();
        int histories = WordBook.getInstance().getHistory().size();

        // item 1: one wrong letter, then the word, fast
        run_word_test_activity item = nextItem(batch, run_word_test_activity.class).get();
        assertEquals("Game", text(item, R.id.tvTestTitle));
        assertEquals("1/2", text(item, R.id.tvQuizCount));
        assertEquals(started.getStringExtra("ItemInfo"), text(item, R.id.tvQuiz));
        // The answer starts as one underscore per letter.
        assertEquals("__", text(item, R.id.tvAnswer));
        String kr = started.getStringExtra("ItemName");
        run_draw_word board = item.findViewById(R.id.surfaceView1);
        int score = WordBook.getInstance().getScore();
        // One wrong letter shows 1 in tvAcross and costs 1 point of score.
        LiveBoards.tapWrongLetter(board, kr);
        assertEquals("1", text(item, R.id.tvAcross));
        assertEquals(score - 1, WordBook.getInstance().getScore());
        tapWord(board, kr);
        assertEquals(kr, text(item, R.id.tvAnswer));
        assertEquals("2", text(item, R.id.tvCorrect));
        // No time was advanced, so the speed bonus shown is 5.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(item.getString(R.string.speedMatch) + 5));
        assertEquals("1", word().get("So"));
        // One second lets the item finish on its own with RESULT_OK.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        deliver(batch, item);

        // item 2, the last: the crow shows the answer, which fails the word
        item = nextItem(batch, run_word_test_activity.class).get();
        assertEquals("2/2", text(item, R.id.tvQuizCount));
        kr = started.getStringExtra("ItemName");
        // The crow fills in the answer and sets So to -1; as the last item, it also shows the
        // batch summary.
        item.findViewById(R.id.ivCrow).performClick();
        assertEquals(kr, text(item, R.id.tvAnswer));
        assertEquals("-1", word().get("So"));
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // right 1 - skipped 1 + bonus total (2 letters - 1 wrong + speed 5)
        assertTrue(summary, summary.endsWith(item.getString(R.string.test_score) + ":6"));
        okDialog();
        deliver(batch, item);

        assertTrue(batch.isFinishing());
        List<Segment> history = WordBook.getInstance().getHistory();
        assertEquals(histories + 1, history.size());
        Segment last = history.get(history.size() - 1);
        assertEquals(2, last.getLength());
        // The expected end is written as 1 + 6, the 6 being the summary score above; the length
        // matches the batch's two words.
        assertEquals(1 + 6, last.getEnd());
        assertEquals(1, last.getOffset());

        // Back on the first item of a new batch ends it without history
        batch = startBatch(1, 2, 2).get();
        item = nextItem(batch, run_word_test_activity.class).get();
        // Back on the first item cancels it; the batch then finishes with an empty study list and
        // adds no history.
        back(item);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(item).getResultCode());
        deliver(batch, item);
        assertTrue(batch.isFinishing());
        assertTrue(session.isStudyEmpty());
        assertEquals(histories + 1, WordBook.getInstance().getHistory().size());

        // opened again without a new word list, the batch has nothing to run and closes
        assertTrue(Robolectric.buildActivity(run_word_hdltest_activity.class).setup().get().isFinishing());
    }

    @Test
    public void runWordSpeedBonusFollowsTheTimePerLetterAndFiveMissesFailTheWord() {
        // Three items this time; the later checks build a running wrongCount across them.
        Activity batch = startBatch(1, 2, 3).get();
        // 2 letters in 1.5 s: between 500 and 1000 ms a letter gives 2
        run_word_test_activity item = nextItem(batch, run_word_test_activity.class).get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        tapWord(item.findViewById(R.id.surfaceView1), started.getStringExtra("ItemName"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(item.getString(R.string.speedMatch) + 2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        deliver(batch, item);
        // 2 letters in 2 s: no bonus
        item = nextItem(batch, run_word_test_activity.class).get();
        // Two seconds for 2 letters is 1000 ms a letter, so the toast is the plain test_correct
        // with no bonus.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tapWord(item.findViewById(R.id.surfaceView1), started.getStringExtra("ItemName"));
        assertEquals(item.getString(R.string.test_correct), ShadowToast.getTextOfLatestToast());
        // wrongCount here is the sum 2 letters + 2 bonus for the first word plus 2 letters for the
        // second.
        assertEquals(2 + 2 + 2, session.wrongCount);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        deliver(batch, item);

        // the fifth wrong letter stops the round, bookmarks the word and fails it
        item = nextItem(batch, run_word_test_activity.class).get();
        run_draw_word board = item.findViewById(R.id.surfaceView1);
        String kr = started.getStringExtra("ItemName");
        for (int i = 0; i < 5; i++)
            LiveBoards.tapWrongLetter(board, kr);
        // After the fifth miss the board has no tiles left.
        assertTrue(LiveBoards.tiles(board).isEmpty());
        assertEquals(item.getString(R.string.test_lot_wrong2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(session.isBookmarksEmpty());
        okDialog();
        assertEquals("-1", word().get("So"));
        // The third word adds no letters and takes 5 off for the five misses: 6 - 5 = 1.
        assertEquals(2 + 2 + 2 + 0 - 5, session.wrongCount);
        // Closing the too-many-wrong dialog on the last item brings up the summary, which includes
        // the incorrect_sum text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(item.getString(R.string.incorrect_sum)));
    }

    @Test
    public void runWordAnswerFillsInAroundCommasAndSpaces() {
        // The item screen is built directly, without a batch; ItemTotalCount is 0 and HashObject
        // is a copy of entry 0.
        started = new Intent(host, run_word_test_activity.class).putExtra("ItemName", "가, 나")
                .putExtra("ItemInfo", "a, b").putExtra("ItemTotalCount", 0)
                .putExtra("HashObject", new HashMap<>(WordBook.getInstance().getEntries().get(0)));
        run_word_test_activity item = Robolectric.buildActivity(run_word_test_activity.class, started).setup().get();
        LiveBoards.sizeSurface(item.findViewById(R.id.surfaceView1), 480, 800);
        // Only the letters become blanks, so the comma and space stay in place.
        assertEquals("_, _", text(item, R.id.tvAnswer));
        tapWord(item.findViewById(R.id.surfaceView1), "가나");
        assertEquals("가, 나", text(item, R.id.tvAnswer));
    }

    /** Waits for the board's own thread to finish the round, then runs what it posted. */
    private static void waitForRound() throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 s, and stops at the first toast of the test,
        // which the board thread posts once the round ends.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void exchangeBatchScoresWordsAndRecordsHistory() throws Exception {
        // Method 2 with 2-letter words and 2 items.
        Activity batch = startBatch(2, 2, 2).get();
        int histories = WordBook.getInstance().getHistory().size();

        // item 1: the finger slides the gate and every ball gets across
        exchange_word_test_activity item = nextItem(batch, exchange_word_test_activity.class).get();
        assertEquals("1/2", text(item, R.id.tvQuizArrow));
        assertEquals(started.getStringExtra("ItemInfo"), text(item, R.id.tvQuiz));
        exchange_draw_word board = item.findViewById(R.id.surfaceView1);
        LiveBoards.crossAllBalls(board, 20);
        // Once every ball is across, the gate's left edge is at 0.
        assertEquals(0, LiveBoards.gate().left);
        waitForRound();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(item.getString(R.string.test_answer)));
        assertEquals("1", word().get("So"));
        // 1.5 s lets the item finish with RESULT_OK.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        deliver(batch, item);

        // item 2, the last: giving up fails the word and shows the summary; a second tap counts nothing
        item = nextItem(batch, exchange_word_test_activity.class).get();
        assertEquals("2/2", text(item, R.id.tvQuizArrow));
        item.findViewById(R.id.ivCrow).performClick();
        // The second crow tap must change nothing, so the summary score stays 0.
        item.findViewById(R.id.ivCrow).performClick();
        assertEquals("-1", word().get("So"));
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(summary, summary.endsWith(item.getString(R.string.test_score) + ":0"));
        okDialog();
        deliver(batch, item);

        assertTrue(batch.isFinishing());
        // history.get(histories) is the segment this batch added: length 2, end 1, offset 1.
        Segment last = WordBook.getInstance().getHistory().get(histories);
        assertEquals(2, last.getLength());
        assertEquals(1, last.getEnd());
        assertEquals(1, last.getOffset());

        // Back leaves the first item of a new batch, and the batch with it
        batch = startBatch(2, 2, 2).get();
        item = nextItem(batch, exchange_word_test_activity.class).get();
        // Back on the first item cancels it and ends the batch without adding history.
        back(item);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(item).getResultCode());
        deliver(batch, item);
        assertTrue(batch.isFinishing());
        assertEquals(histories + 1, WordBook.getInstance().getHistory().size());
    }

    @Test
    public void exchangeCountsDownFromTheWordsTimeLimitAndPaysForTimeLeft() throws Exception {
        // a 4-letter word at level 5: limit (int)(5 * 1.3) * 5 = 30, the clock shows 2 * 30 + 1
        Activity batch = startBatch(2, 4, 2).get();
        exchange_word_test_activity item = nextItem(batch, exchange_word_test_activity.class).get();
        // After 20.5 s, the 61 s clock reads 00:41, that is 61 minus 20 whole seconds.
        ShadowLooper.idleMainLooper(20500, TimeUnit.MILLISECONDS);
        assertEquals("00:41", text(item, R.id.crChronometer));
        LiveBoards.crossAllBalls(item.findViewById(R.id.surfaceView1), 400);
        waitForRound();
        // (60 - 20) s left * 4 letters / 160
        assertEquals(1, session.wrongCount);
        // The same 1, from 40 * 4 / 160, shows as the speed bonus in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(item.getString(R.string.speedMatch) + 1));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        deliver(batch, item);

        // the clock runs out: time up, the word is bookmarked and fails
        item = nextItem(batch, exchange_word_test_activity.class).get();
        // 62 s runs past the 61 s clock, giving the time-up dialog, So -1, one skip and a
        // bookmark.
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        assertEquals(item.getString(R.string.test_answer_time_up),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("-1", word().get("So"));
        assertEquals(1, session.skipCount);
        assertFalse(session.isBookmarksEmpty());
    }
}
