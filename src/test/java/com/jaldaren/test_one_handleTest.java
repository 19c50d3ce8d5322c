/*
 * Runs quiz sessions through test_one_handle, which starts one question screen per word for a
 * result. next() takes that intent and builds the screen, and deliver() hands the finished
 * screen's result back, so each question is one next, answer, deliver round. startRun prepares the
 * session list and KoreanMemoUtils.testCount before building the runner, and setUp resets the book
 * and session and turns off the online voice. Answer delays, question time limits and speed
 * bonuses are driven by idling the main looper for set durations. Scores, bookmarks, history
 * segments, toasts and summary dialogs are checked after answers, and the screens built by next()
 * are paused, stopped and destroyed after each test.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Multiple choice (TestMethod 1) and spelling (TestMethod 2), both run by test_one_handle. The
 * screens time answers with System.currentTimeMillis, which follows the test clock once their
 * package is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jaldaren")
public class test_one_handleTest {
    /**
     * Parallel arrays: ROWS[i] is the row that is tapped and ROW_TEXTS[i] the text shown in it,
     * for the five choices.
     */
    private static final int[] ROWS = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3,
            R.id.llSelBtnLine4, R.id.llSelBtnLine5};
    private static final int[] ROW_TEXTS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3,
            R.id.tvSelButton4, R.id.tvSelButton5};

    /**
     * A plain activity that serves as the context for loading the book and building intents.
     */
    private Activity host;
    private VocabSession session;
    private SharedPreferences prefs;
    /**
     * Intent of the last question screen from next(). deliver() returns the result against it, so
     * next() must come first.
     */
    private Intent started;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(host, null);
        prefs = KoreanMemoUtils.getPreferences(host);
        prefs.edit().putBoolean("UseWebSpeak", false).commit();
        session = VocabSession.getInstance();
        // Filters are cleared so that startRun's number selection alone decides the words.
        session.resetFilters();
        session.resetFilterMask();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
    }

    /** The word list as explain_activity leaves it, then its Test button with startTest's extras. */
    private test_one_handle startRun(int method, int length, int count) {
        session.setNumber(length);
        session.selectByMode(VocabSession.ListMode.eNumber);
        // testCount is a static value set before the runner is built; markRebuild flags the
        // session before the runner reads it.
        KoreanMemoUtils.testCount = count;
        session.markRebuild();
        Intent intent = new Intent(host, test_one_handle.class).putExtra("TestMethod", method)
                .putExtra("TestKind", "Quiz").putExtra("Book", "Words");
        return Robolectric.buildActivity(test_one_handle.class, intent).setup().get();
    }

    private <T extends Activity> T next(Activity runner, Class<T> screen) {
        // Reads the runner's startActivityForResult intent, then checks that the Book extra is
        // passed on and that the title comes from TestKind "Quiz".
        started = shadowOf(runner).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals("Words", started.getStringExtra("Book"));
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        screens.add(controller);
        assertEquals("Quiz", text(controller.get(), R.id.tvTestTitle));
        return controller.get();
    }

    /** The question screen's result goes back to the runner, as the system delivers it. */
    private void deliver(Activity runner, Activity screen) {
        // The result is read from the screen's shadow and given to the runner with the same
        // intent, as if the system had returned it.
        ShadowActivity s = shadowOf(screen);
        assertTrue(screen.isFinishing());
        shadowOf(runner).receiveResult(started, s.getResultCode(), s.getResultIntent());
    }

    private Map<String, String> word() {
        // The study index has already moved past the question shown, so the current word is at
        // index minus one.
        return session.getStudyItem(session.getStudyIndex() - 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The index of the row showing the question word (either side of it), or of the first other row. */
    private int row(Activity quiz, boolean right) {
        // Both sides of the word are compared as plain text after HTML parsing, the form in which
        // rows display them.
        Map<String, String> w = word();
        String kr = Html.fromHtml(KoreanMemoUtils.stripTags(w.get("Kr")), 0).toString();
        String meaning = Html.fromHtml(KoreanMemoUtils.toPlainText(session.getDisplayText(w)), 0).toString();
        for (int i = 0; i < ROWS.length; i++) {
            String t = text(quiz, ROW_TEXTS[i]);
            // With right true this returns the first row equal to either side; with false, the
            // first row equal to neither.
            if ((t.equals(kr) || t.equals(meaning)) == right)
                return i;
        }
        throw new AssertionError("no such row");
    }

    private static void tapPopupItem(String title) {
        // Clicks the first item with that title and stops, failing if no item matches.
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = root.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.tv_title)).getText().toString())) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Segment lastHistory() {
        // The newest segment is the last one in the history list.
        List<Segment> history = WordBook.getInstance().getHistory();
        return history.get(history.size() - 1);
    }

    @Test
    public void multipleChoiceScoresAnswersBookmarksMissesAndSummarises() {
        test_one_handle runner = startRun(1, 2, 2);
        // History size before the run, so the check below proves that exactly one segment is added
        // when the run ends.
        int histories = WordBook.getInstance().getHistory().size();

        // question 1: the right row
        test_activity quiz = next(runner, test_activity.class);
        assertEquals("1/2", text(quiz, R.id.tvQuizCount));
        Map<String, String> first = word();
        int score = WordBook.getInstance().getScore();
        quiz.findViewById(ROWS[row(quiz, true)]).performClick();
        assertEquals(quiz.getString(R.string.test_correct), ShadowToast.getTextOfLatestToast());
        assertEquals("1", first.get("So"));
        // A right answer raises the word's score to 1 and the book score by one.
        assertEquals(score + 1, WordBook.getInstance().getScore());
        // the correct-answer delay: 1 s, counted 1.2 s while words are read aloud
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // After the delay the screen sets RESULT_OK and finishes on its own.
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
        deliver(runner, quiz);

        // question 2, the last: a wrong row
        quiz = next(runner, test_activity.class);
        assertEquals("2/2", text(quiz, R.id.tvQuizCount));
        Map<String, String> second = word();
        quiz.findViewById(ROWS[row(quiz, false)]).performClick();
        // A wrong answer sets the score to -1 and bookmarks the word; the counters show 1 right
        // and 1 missed.
        assertEquals("-1", second.get("So"));
        assertEquals("1", text(quiz, R.id.tvCorrect));
        assertEquals("1", text(quiz, R.id.tvAcross));
        assertFalse(session.isBookmarksEmpty());
        // Ending the run adds one history segment: length 2 words, end 1 for the right answers,
        // offset 1 for the misses.
        assertEquals(histories + 1, WordBook.getInstance().getHistory().size());
        Segment entry = lastHistory();
        assertEquals(2, entry.getLength());
        assertEquals(1, entry.getEnd());
        assertEquals(1, entry.getOffset());

        // the summary follows after the wrong-answer delay of 4 s
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AlertDialog summary = dialog();
        assertEquals(quiz.getString(R.string.test_incorrect), shadowOf(summary).getTitle().toString());
        String text = message(summary);
        assertTrue(text, text.startsWith(quiz.getString(R.string.test_incor_right)));
        // The summary shows the total 2, right 1 and missed 1 between test_title3 and test_title4,
        // then the list of missed words.
        assertTrue(text, text.contains("2" + quiz.getString(R.string.test_title3) + "1" + quiz.getString(R.string.test_title4) + "1"));
        assertTrue(text, text.contains(quiz.getString(R.string.incorrect_sum) + ":\n" + KoreanMemoUtils.stripTags(second.get("Kr"))));
        // Neutral closes the summary and empties the study list; the runner finishes once the
        // result arrives.
        press(summary, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(session.isStudyEmpty());
        deliver(runner, quiz);
        assertTrue(runner.isFinishing());

        // Back on the first question of a new run quits it
        runner = startRun(1, 2, 2);
        quiz = next(runner, test_activity.class);
        // Back cancels the run; the runner finishes and no history segment is added.
        back(quiz);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quiz).getResultCode());
        deliver(runner, quiz);
        assertTrue(runner.isFinishing());
        assertEquals(histories + 1, WordBook.getInstance().getHistory().size());

        // opened again without a new word list, the runner has nothing to run and closes
        assertTrue(Robolectric.buildActivity(test_one_handle.class).setup().get().isFinishing());
    }

    @Test
    public void aBookTooSmallForFourWrongChoicesFailsTheQuestionInsteadOfHanging() throws Exception {
        test_one_handle runner = startRun(1, 2, 2);
        test_activity quiz = next(runner, test_activity.class);
        List<Map<String, String>> book = WordBook.getInstance().getEntries();
        // Only the first entry is kept, fewer than a question needs to fill its wrong choices.
        book.subList(1, book.size()).clear();
        session.startSession(0);
        // on its own thread, so a loop that never ends fails the test instead of hanging it
        boolean[] loaded = {true};
        Thread load = new Thread(() -> loaded[0] = quiz.loadQuestion());
        load.setDaemon(true);
        load.start();
        load.join(10000);
        assertFalse(load.isAlive());
        assertFalse(loaded[0]);
    }

    @Test
    public void questionHintsMenuDelaysAndTimeLimit() {
        test_one_handle runner = startRun(1, 2, 3);
        test_activity quiz = next(runner, test_activity.class);

        // the lamp shows the speaker for the question, and hides it again
        quiz.findViewById(R.id.ivHint).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.ivSpeech).getVisibility());
        quiz.findViewById(R.id.ivHint).performClick();

        // menu: sound effects off; one second (4 quarters) before the next question
        quiz.findViewById(R.id.ivMenu).performClick();
        tapPopupItem(quiz.getString(R.string.game_sound_switch));
        assertFalse(prefs.getBoolean("game_sound_effect", true));
        quiz.findViewById(R.id.ivMenu).performClick();
        tapPopupItem(quiz.getString(R.string.settestingdelay));
        // Item 2 of the delay list opens a number picker, and the chosen value is stored unchanged
        // as test_trans_delay.
        shadowOf(dialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        ((NumberPicker) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setValue(4);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, prefs.getInt("test_trans_delay", 0));

        // the question's time (9 s, or 17 s for a spoken one) runs out: a miss, bookmarked
        Map<String, String> w = word();
        // 18 s covers either limit, so the time-up toast shows, the score drops to -1 and the word
        // is bookmarked.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        assertEquals(quiz.getString(R.string.test_answer_time_up), ShadowToast.getTextOfLatestToast());
        assertEquals("-1", w.get("So"));
        assertFalse(session.isBookmarksEmpty());
        // Five more seconds let the screen finish before its result is delivered.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        deliver(runner, quiz);

        // the next question comes after the delay
        assertNull(shadowOf(runner).getNextStartedActivityForResult());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        quiz = next(runner, test_activity.class);

        // manual mode: an answer reveals every choice with its details, and Next moves on
        quiz.findViewById(R.id.ivMenu).performClick();
        tapPopupItem(quiz.getString(R.string.testingManualMode));
        assertTrue(prefs.getBoolean("m_bHandcraftMode", false));
        // In manual mode the screen does not finish after an answer. The right row shows the word
        // followed by its details, a details button appears, and only Next sets RESULT_OK.
        int right = row(quiz, true);
        quiz.findViewById(ROWS[right]).performClick();
        assertEquals("1", word().get("So"));
        String kr = KoreanMemoUtils.stripTags(word().get("Kr"));
        assertTrue(text(quiz, ROW_TEXTS[right]).startsWith(kr + " "));
        View details = quiz.findViewById(R.id.ivContentBtn1);
        assertEquals(View.VISIBLE, details.getVisibility());
        details.performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(quiz.isFinishing());
        quiz.findViewById(R.id.btnNextQuiz).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
    }

    private static void type(Activity spell, String answer) {
        EditText input = spell.findViewById(R.id.etSpellWord);
        input.setText(answer);
        // ENTER on the edit field submits the typed answer.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The answer key: the word without , . ~ - and the ellipsis. */
    private String answer() {
        return word().get("Kr").replaceAll("[,.~\\-…]", "");
    }

    @Test
    public void spellingScoresTypedWordsWithSpeedBonusAndSummarises() {
        test_one_handle runner = startRun(2, 2, 2);
        int histories = WordBook.getInstance().getHistory().size();

        // word 1: typed at once, the speed bonus is 4
        spell_activity spell = next(runner, spell_activity.class);
        assertEquals("1/2", text(spell, R.id.tvQuizCount));
        // The prompt is the word's display text as plain text; the length hint is the length of
        // the answer key.
        assertEquals(Html.fromHtml(session.getDisplayText(word()), 0).toString(), text(spell, R.id.tvQuiz));
        assertEquals(String.valueOf(answer().length()), text(spell, R.id.tvWordLength));
        Map<String, String> first = word();
        int score = WordBook.getInstance().getScore();
        // The book score rises by 4 + 1, the speed bonus plus the point for a right answer, and
        // the word's score becomes 1.
        type(spell, answer());
        assertEquals(spell.getString(R.string.test_correct) + "\n" + spell.getString(R.string.speedMatch) + 4,
                ShadowToast.getTextOfLatestToast());
        assertEquals("1", first.get("So"));
        assertEquals(score + 4 + 1, WordBook.getInstance().getScore());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(spell).getResultCode());
        deliver(runner, spell);

        // word 2, the last: a wrong word
        spell = next(runner, spell_activity.class);
        Map<String, String> second = word();
        String right = answer();
        // A wrong word sets the score to -1 and bookmarks the word; the summary follows after 2 s.
        type(spell, "xyz");
        assertEquals("-1", second.get("So"));
        assertFalse(session.isBookmarksEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog summary = dialog();
        assertEquals(spell.getString(R.string.test_incorrect), shadowOf(summary).getTitle().toString());
        String text = message(summary);
        // The summary opens with the typed answer and the right one, then adds the bonus points as
        // subscore 4 and the missed list.
        assertTrue(text, text.startsWith(spell.getString(R.string.test_youranswer) + "xyz\n"
                + spell.getString(R.string.test_incor_right) + right));
        assertTrue(text, text.contains("," + spell.getString(R.string.subscore) + 4));
        assertTrue(text, text.contains(spell.getString(R.string.incorrect_sum)));
        // history: 2 words, right 1 plus the bonus points, missed 1
        Segment entry = lastHistory();
        assertEquals(histories + 1, WordBook.getInstance().getHistory().size());
        assertEquals(2, entry.getLength());
        assertEquals(1 + 4, entry.getEnd());
        assertEquals(1, entry.getOffset());
        press(summary, AlertDialog.BUTTON_NEUTRAL);
        deliver(runner, spell);
        assertTrue(runner.isFinishing());

        // Back with a missed word shows the missed list; Quit ends the run
        runner = startRun(2, 2, 2);
        spell = next(runner, spell_activity.class);
        // The crow button on the first word leaves it missed. After its dialog closes, Back on the
        // next word shows the missed list, whose neutral button quits with RESULT_CANCELED.
        spell.findViewById(R.id.ivCrow).performClick();
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        deliver(runner, spell);
        spell = next(runner, spell_activity.class);
        back(spell);
        assertTrue(message(dialog()).startsWith(spell.getString(R.string.incorrect_sum)));
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(spell).getResultCode());
        deliver(runner, spell);
        assertTrue(runner.isFinishing());
    }

    @Test
    public void spellingBonusesGrowWithLengthAndShrinkWithTimeAndHintsMaskTheWord() {
        test_one_handle runner = startRun(2, 3, 2);
        spell_activity spell = next(runner, spell_activity.class);

        // the hint word shows the first letter and a mask; "No hint" hides it again
        spell.findViewById(R.id.ivHint).performClick();
        tapPopupItem(spell.getString(R.string.testingHintText2));
        assertEquals(View.VISIBLE, spell.findViewById(R.id.ThreeFrame).getVisibility());
        // The mask is the first letter followed by one underscore per remaining letter: two
        // underscores for a three-letter answer.
        assertEquals(answer().charAt(0) + "__", text(spell, R.id.tvExplain));
        spell.findViewById(R.id.ivHint).performClick();
        tapPopupItem(spell.getString(R.string.testingHintOff));
        assertEquals(View.GONE, spell.findViewById(R.id.ThreeFrame).getVisibility());

        // 3 letters: length bonus 1; 5 s over (1 + 1) parts is 2.5 s a part: speed bonus 3
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The score rises by 1 + 3 + 1: the length bonus, the speed bonus and the point for the
        // right answer.
        int score = WordBook.getInstance().getScore();
        type(spell, answer());
        assertEquals(spell.getString(R.string.test_correct) + "\n" + spell.getString(R.string.spellExtra) + 1
                + "\n" + spell.getString(R.string.speedMatch) + 3, ShadowToast.getTextOfLatestToast());
        assertEquals(score + 1 + 3 + 1, WordBook.getInstance().getScore());
        assertEquals(4, session.wrongCount);
    }
}
