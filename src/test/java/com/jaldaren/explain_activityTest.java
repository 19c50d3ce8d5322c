/*
 * Drives the word list screen through Robolectric the way a user reaches it: a test starts the
 * main screen, taps the word lists button and a row of the dialog that opens, then starts the
 * Intent that tap fires as a real activity. The WordBook and VocabSession singletons outlive each
 * test, so they are reset and reloaded before and after every test, and six entries get fixed
 * values so the wrong, minus and marked lists have known contents. Helpers find views by type, tap
 * popup rows, star swatches and dialog buttons, and read back the rows the list adapter holds,
 * idling the main looper after each tap so posted work runs before the assertions. Each controller
 * started is kept so tearDown can end the screens still alive.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.belrevel.StarSwatch;
import com.ralrodor.CloudSync;
import com.valtalix.CustomNumberPicker;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The word list screen, opened from the launcher's word lists as a user does. */
@RunWith(RobolectricTestRunner.class)
public class explain_activityTest {
    // rows of the launcher's word list dialog (word_list_titles)
    private static final int TOPIK1 = 0, TWO_LETTERS = 8, WRONG = 10, MINUS = 11, MARKED = 12, ALL = 13;

    /**
     * Controllers in the order start made them; tearDown walks all of them, and
     * editHistoryClearsAWrongAnswerAndTheListDropsIt takes the last one as the list screen it
     * pauses and resumes.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Entries from WordBook after setUp's init; setUp edits the first six, and tests compare list
     * rows against these maps with equals and contains.
     */
    private List<Map<String, String>> words;
    /**
     * Started by the first open call and reused by later calls in the same test, so each open
     * reopens the launcher dialog on the same main screen.
     */
    private main_activity main;

    @Before
    public void setUp() throws Exception {
        // Cleared before storage is set up so KoreanMemoUtils resolves the notes path against this
        // test's external storage, not a previous test's.
        forgetNotesPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their work has finished by the time the
        // click that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reset first, then init from the application, so each test starts from the word book as
        // loaded, not from edits a previous test left.
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // Filters and the filter mask live in the singleton session, so a star or filter choice
        // from one test would otherwise narrow the lists of the next.
        VocabSession.getInstance().resetFilters();
        VocabSession.getInstance().resetFilterMask();
        words = WordBook.getInstance().getEntries();
        // two wrong answers, two words with a minus score, two marked words
        words.get(0).put("Ne", "1");
        words.get(1).put("Ne", "1");
        words.get(2).put("So", "-3");
        words.get(3).put("So", "-3");
        words.get(4).put("Mk", "1");
        words.get(5).put("Mk", "1");
    }

    @After
    public void tearDown() throws Exception {
        // The isDestroyed check skips screens a test has already torn down; the rest go through
        // pause, stop and destroy in lifecycle order.
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        // Undoes the inline executor set in setUp.
        ShadowPausedAsyncTask.reset();
        WordBook.getInstance().reset(null, false);
        forgetNotesPath();
    }

    /** The notes path is cached for the process, but each test has its own external storage. */
    private static void forgetNotesPath() throws Exception {
        // The field is static, so set with a null target; setAccessible is needed because it is
        // not public.
        Field cached = KoreanMemoUtils.class.getDeclaredField("notesPath");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, resume and makes the window visible, so views can be found and
        // clicked at once.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Runs what the screen posted while starting before the caller looks at it.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Taps "Word lists" on the main screen, then the row, and starts the Intent it fires. */
    private explain_activity open(int row) {
        if (main == null) main = start(main_activity.class, null);
        main.findViewById(R.id.btnWordLists).performClick();
        // The latest dialog is the launcher's list of titles; clickOnItem calls its item listener
        // as a tap on that row would.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
        // Takes the next Intent main started; its target is checked before it is launched so a
        // wrong row fails here rather than in a later assertion.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), intent.getComponent().getClassName());
        return start(explain_activity.class, intent);
    }

    /** Taps the row titled text in the latest ActionMenu or ChoiceDialog. */
    private static void tapItem(String text) {
        // The row must sit under ll_items in the latest popup and carry a tv_title; the first
        // exact text match is clicked and the search stops there.
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = root.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached when no row's title equals text, so a renamed or missing menu item fails the
        // test by name.
        throw new AssertionError("no item " + text);
    }

    private static void menu(Activity list, int title) {
        // ivMenu opens the action menu popup; title is a string resource resolved through the
        // activity so the match follows its locale.
        list.findViewById(R.id.ivMenu).performClick();
        tapItem(list.getString(title));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        // Depth-first, parent before children, children in index order; tapStar, first and the
        // button lists of the score test depend on this order.
        if (type.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static <T extends View> T first(Dialog dialog, Class<T> type) {
        // get(0) throws when the dialog has no view of that type.
        return find(dialog.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
    }

    /** Star n (1..) of a star grid: stars 1.. come first in it. */
    private static void tapStar(View grid, int n) {
        // Stars are counted from 1, so tapStar(grid, 3) clicks the third StarSwatch in tree order.
        find(grid, StarSwatch.class, new ArrayList<>()).get(n - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the positive button and idles so its handler's posted work runs; the cast also fits
     * DatePickerDialog, which extends AlertDialog.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the adapter, not child views, so rows outside the visible area are counted too.
     */
    private static List<Map<String, String>> shown(Activity list) {
        ListView view = list.findViewById(R.id.list);
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            rows.add((Map<String, String>) view.getAdapter().getItem(i));
        return rows;
    }

    private static String title(Activity list) {
        // ItemName holds the list's title.
        return ((TextView) list.findViewById(R.id.ItemName)).getText().toString();
    }

    private static void assertWords(List<Map<String, String>> expected, List<Map<String, String>> rows) {
        // Size and containsAll together check the same members in any order, e.g. expected [w0,
        // w1] passes against rows [w1, w0].
        assertEquals(expected.size(), rows.size());
        assertTrue(rows.containsAll(expected));
    }

    private List<Map<String, String>> ofLength(int length) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> w : words)
            if (w.get("Kr").length() == length) out.add(w);
        return out;
    }

    @Test
    public void everyLauncherEntryShowsItsWords() {
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.word_list_titles);
        // The launcher offers 14 lists, rows 0 to 13, and ALL is the last.
        assertEquals(14, titles.length);
        for (int row = 0; row < titles.length; row++) {
            explain_activity list = open(row);
            assertEquals(titles[row], title(list));
            List<Map<String, String>> rows = shown(list);
            // The title is the failure message for an empty list. Below, rows 7 to 9 must hold
            // exactly the words whose Kr has row - 6 characters, so row 8 (TWO_LETTERS) holds the
            // two-character words, and ALL must hold as many rows as the word book.
            assertTrue(titles[row], rows.size() > 0);
            if (row <= 6) // TOPIK and Hangul: the words of the level's book
                for (Map<String, String> w : rows) assertEquals("1", w.get("Pk"));
            else if (row <= 9)
                assertWords(ofLength(row - 6), rows);
            else if (row == WRONG)
                assertWords(List.of(words.get(0), words.get(1)), rows);
            else if (row == MINUS)
                assertWords(List.of(words.get(2), words.get(3)), rows);
            else if (row == MARKED)
                assertWords(List.of(words.get(4), words.get(5)), rows);
            else
                assertEquals(words.size(), rows.size());
        }
    }

    @Test
    public void starsMarkTheListAndStarsAndFiltersNarrowIt() throws Exception {
        // Needs at least three two-character words; a, b and c are the first three in word book
        // order.
        List<Map<String, String>> two = ofLength(2);
        Map<String, String> a = two.get(0), b = two.get(1), c = two.get(2);
        // A "So" of 55 lies above the score filter's upper bound of 50, so b drops out once that
        // filter is on.
        b.put("So", "55");
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DAY_OF_MONTH, -10);
        // "Da" is month and day, each padded to two digits with no year, ten days back, which
        // passes the filter for tests three or more days old.
        c.put("Da", String.format(Locale.US, "%02d/%02d", tenDaysAgo.get(Calendar.MONTH) + 1, tenDaysAgo.get(Calendar.DAY_OF_MONTH)));
        // An empty file named after c's Kr with ".txt" in the notes directory is what makes c a
        // word with notes.
        new File(KoreanMemoUtils.getNotesDirectory(true), c.get("Kr") + ".txt").createNewFile();
        explain_activity list = open(TWO_LETTERS);
        assertEquals(two.size(), shown(list).size());

        // search the list for a's word, then give the found words star 3
        menu(list, R.string.searchState);
        assertEquals(View.VISIBLE, list.findViewById(R.id.SearchFrame).getVisibility());
        ((EditText) list.findViewById(R.id.search_keyword5)).setText(a.get("Kr"));
        // Read straight after setText with no idle, so the search applies as the text changes.
        List<Map<String, String>> found = shown(list);
        // found may hold other words that match a's Kr, but not b.
        assertTrue(found.contains(a) && !found.contains(b));
        menu(list, R.string.change_selmark);
        Dialog marks = ShadowDialog.getLatestDialog();
        tapStar(marks.getWindow().getDecorView(), 3);
        // Confirming applies the chosen star to every found word, as the next line checks through
        // "Mk".
        ok(marks);
        for (Map<String, String> w : found) assertEquals("3", w.get("Mk"));
        // Clearing the search brings back all two-character words.
        list.findViewById(R.id.btnErase5).performClick();
        assertEquals(two.size(), shown(list).size());

        // the star button: unticking star 3 hides the marked words
        list.findViewById(R.id.btnStar).performClick();
        // The star popup stays open; its checkboxes are clicked through filters for the rest of
        // the test.
        View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tapStar(filters, 3);
        // With star 3 off every found word is hidden, so the count drops by found.size().
        assertEquals(two.size() - found.size(), shown(list).size());
        assertFalse(shown(list).contains(a));
        // score filter (from -5 to 50) hides b
        filters.findViewById(R.id.cbScoreFilter).performClick();
        assertFalse(shown(list).contains(b));
        // b is one more word gone.
        assertEquals(two.size() - found.size() - 1, shown(list).size());
        // day filter (tested 3 or more days ago) leaves c, the only word with a test date
        filters.findViewById(R.id.cbDateFilter).performClick();
        // c is left alone, as a list equal to List.of(c).
        assertEquals(List.of(c), shown(list));
        // notes filter: c is the only word with notes
        filters.findViewById(R.id.cbDateFilter).performClick();
        filters.findViewById(R.id.cbNotesFilter).performClick();
        assertEquals(List.of(c), shown(list));

        // the list keeps its stars and filters
        SharedPreferences saved = list.getSharedPreferences("numChar2", 0);
        assertFalse(saved.getBoolean("btnStar3", true));
        assertTrue(saved.getBoolean("filter_word_range_on", false) && saved.getBoolean("filter_notes_book_on", false));
        // Without its date c would fail the date filter, so getting only c back on a new screen
        // shows that the date filter stayed off and star 3 and the score and notes filters were
        // restored from preferences.
        c.remove("Da");
        assertEquals(List.of(c), shown(open(TWO_LETTERS)));
    }

    @Test
    public void sortOrderIsPickedAndKept() {
        explain_activity list = open(TWO_LETTERS);
        menu(list, R.string.sorting_word);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1); // by word
        // The second RadioButton in tree order.
        find(dialog.getWindow().getDecorView(), RadioButton.class, new ArrayList<>()).get(1).performClick(); // descending
        ok(dialog);
        List<Map<String, String>> sorted = new ArrayList<>(ofLength(2));
        // The reference order comes from VocabSession.sortList with false and 1, applied to the
        // two-character words.
        VocabSession.getInstance().sortList(sorted, false, 1);
        assertEquals(sorted, shown(list));
        // The first Kr compares greater than the last, so the order runs downward.
        assertTrue(sorted.get(0).get("Kr").compareTo(sorted.get(sorted.size() - 1).get("Kr")) > 0);
        // A new screen on the same list shows the same order, so the choice was kept.
        assertEquals(sorted, shown(open(TWO_LETTERS)));
    }

    @Test
    public void scoreAndTestDateOfTheListedWordsAreSetAndSaved() {
        // The MINUS list holds words 2 and 3 from setUp.
        explain_activity list = open(MINUS);
        menu(list, R.string.change_wordscore);
        Dialog change = ShadowDialog.getLatestDialog();
        List<Button> buttons = find(change.getWindow().getDecorView(), Button.class, new ArrayList<>());
        // CheckBox extends Button, so it is dropped to leave the score button at 0 and the date
        // button at 1.
        buttons.removeIf(b -> b instanceof CheckBox);
        List<CheckBox> boxes = find(change.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        buttons.get(0).performClick(); // the score: a picker from -20 to 60
        Dialog picker = ShadowDialog.getLatestDialog();
        // 7 lies within the picker's range.
        first(picker, CustomNumberPicker.class).setValue(7);
        ok(picker);
        // Confirming the picker writes its value onto the score button.
        assertEquals("7", buttons.get(0).getText().toString());
        // The second checkbox turns on the date change; without it the date button's result would
        // not be applied.
        boxes.get(1).performClick(); // the test date too
        buttons.get(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Calendar months start at 0, so month 2 with day 15 shows as "03/15".
        date.updateDate(today.get(Calendar.YEAR), 2, 15);
        ok(date);
        assertEquals("03/15", buttons.get(1).getText().toString());
        // Confirming the change dialog writes the score and date to every word listed.
        ok(change);

        Map<String, String> w2 = words.get(2), w3 = words.get(3);
        assertEquals(List.of("7", "7", "03/15", "03/15"), List.of(w2.get("So"), w3.get("So"), w2.get("Da"), w3.get("Da")));
        // The preference under the incorrect_word string plus "lotto" must read true after the
        // change; false is the default, so only a written true passes.
        assertTrue(KoreanMemoUtils.getPreferences(list).getBoolean(list.getString(R.string.incorrect_word) + "lotto", false));
        // saved: a fresh start reads them back
        String id = w2.get("ID");
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        for (Map<String, String> w : WordBook.getInstance().getEntries())
            if (id.equals(w.get("ID"))) assertEquals("7", w.get("So"));
    }

    @Test
    public void theListIsSavedAsAWordBook() throws Exception {
        // The MARKED list holds words 4 and 5.
        explain_activity list = open(MARKED);
        menu(list, R.string.save_as);
        Dialog dialog = ShadowDialog.getLatestDialog();
        first(dialog, AutoCompleteTextView.class).setText("Starred");
        ok(dialog);
        // A second idle runs work the first pass posted after the save.
        ShadowLooper.idleMainLooper();
        File book = new File(KoreanMemoUtils.getUserClassifyDirectory(false), "Starred");
        assertTrue(book.exists());
        // The saved name must also appear among CloudSync's file names.
        assertTrue(new CloudSync().getFileNames().contains("Starred"));
        // Loading the file, setting number 0 and selecting eUserClassify builds the session's list
        // from the saved book.
        WordBook.getInstance().loadFile(book);
        VocabSession.getInstance().setNumber(0);
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eUserClassify);
        List<String> saved = new ArrayList<>();
        for (Map<String, String> w : VocabSession.getInstance().getCurrentList()) saved.add(w.get("Kr"));
        // Order is kept: word 4 before word 5.
        assertEquals(List.of(words.get(4).get("Kr"), words.get(5).get("Kr")), saved);
    }

    @Test
    public void wrongAnswersAndMarksAreCleared() {
        explain_activity list = open(WRONG);
        menu(list, R.string.clear_wrongrecs);
        // Confirming the clear ends the list screen.
        ok(ShadowDialog.getLatestDialog());
        assertTrue(list.isFinishing());
        // "Ne" is removed from every entry, not only those listed.
        for (Map<String, String> w : words) assertFalse(w.containsKey("Ne"));
        // saved: a fresh start has no wrong answers
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        words = WordBook.getInstance().getEntries();
        // After a fresh load the wrong record list is empty, so the clear was saved.
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eWrongRec);
        assertTrue(VocabSession.getInstance().isCurrentEmpty());

        // Two marks with different stars, on entries of the reloaded word book, to check the clear
        // covers both.
        words.get(4).put("Mk", "1");
        words.get(7).put("Mk", "5");
        // Reopened from the main screen started earlier in this test.
        list = open(MARKED);
        menu(list, R.string.clear_mark);
        ok(ShadowDialog.getLatestDialog());
        assertTrue(list.isFinishing());
        // "Mk" is gone from every entry.
        for (Map<String, String> w : words) assertFalse(w.containsKey("Mk"));
    }

    @Test
    public void theTestButtonRunsATestOnTheList() {
        explain_activity list = open(TOPIK1);
        List<Map<String, String>> rows = shown(list);
        list.findViewById(R.id.btnTest).performClick();
        ShadowLooper.idleMainLooper();
        // The test picker is a grid in the latest popup window.
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.gv_test_picker);
        // the first method: multiple choice, 10 questions
        grid.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The quiz Intent is started by the list screen and carries the book name "TOPIK 1".
        Intent test = shadowOf(list).getNextStartedActivity();
        assertEquals(test_one_handle.class.getName(), test.getComponent().getClassName());
        assertEquals("TOPIK 1", test.getStringExtra("Book"));
        Activity quiz = start(test_one_handle.class, test);
        assertFalse(quiz.isFinishing());
        VocabSession session = VocabSession.getInstance();
        // The quiz studies exactly the words the list showed: the same count, each one on the
        // list.
        assertEquals(rows.size(), session.getStudySize());
        for (int i = 0; i < session.getStudySize(); i++) assertTrue(rows.contains(session.getStudyItem(i)));
    }

    @Test
    public void theSpeechButtonOpensThePlayer() {
        explain_activity list = open(ALL);
        View speech = list.findViewById(R.id.btnPlaySpeech);
        speech.performClick();
        // The speech button is disabled once tapped.
        assertFalse(speech.isEnabled());
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(speech_dictionary.class.getName(), player.getComponent().getClassName());
        assertFalse(start(speech_dictionary.class, player).isFinishing());
    }

    @Test
    public void editHistoryClearsAWrongAnswerAndTheListDropsIt() {
        explain_activity list = open(WRONG);
        // The controller open just added, kept to drive the list screen's lifecycle by hand.
        ActivityController<?> listScreen = screens.get(screens.size() - 1);
        menu(list, R.string.clear_selwrongrec);
        Intent history = shadowOf(list).getNextStartedActivity();
        // Paused and stopped while the history screen covers it, as the platform would.
        listScreen.pause().stop();
        edit_history_activity edit = start(edit_history_activity.class, history);
        ListView rows = edit.findViewById(R.id.list6);
        rows.getChildAt(0).findViewById(R.id.ItemTexts).performClick();
        edit.finish();
        // On its return the list is rebuilt and shows only word 1, so the tap on the first history
        // row cleared word 0's wrong answer.
        listScreen.restart().start().resume();
        assertEquals(List.of(words.get(1)), shown(list));
    }

    @Test
    public void aBookOfAWordFolderJumpsToTheNextBook() throws Exception {
        // as myfolder_activity opens a book of a word folder with back jump on
        File book = new File(KoreanMemoUtils.getUserClassifyDirectory(true), "Book 1");
        try (FileWriter out = new FileWriter(book)) {
            out.write(words.get(10).get("Kr") + "\n" + words.get(11).get("Kr") + "\n");
        }
        WordBook.getInstance().loadFile(book);
        VocabSession.getInstance().setNumber(0);
        // The star mask saved under "user_classify" is applied to the session before the list is
        // selected.
        VocabSession.getInstance().setFilterMask(KoreanMemoUtils.getStarMask(RuntimeEnvironment.getApplication(), "user_classify", true));
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eUserClassify);
        // The list screen reads its title, file path and editable flag from this map, passed as
        // the "HashObject" extra.
        HashMap<String, String> map = new HashMap<>();
        map.put("ItemName", "user_classify");
        map.put("ItemInfo", "Book 1");
        map.put("filepath", book.getPath());
        map.put("editable", "1");
        explain_activity list = start(explain_activity.class,
                new Intent(RuntimeEnvironment.getApplication(), explain_activity.class).putExtra("HashObject", map));
        assertEquals("Book 1", title(list));
        assertEquals(List.of(words.get(10), words.get(11)), shown(list));
        // the book's editor opens on this list
        menu(list, R.string.edit_user_classify);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // The editor opens for a result with request code 6614 and the book's title.
        assertEquals(6614, edit.requestCode);
        assertEquals("Book 1", edit.intent.getStringExtra("title"));
        assertFalse(start(editUserGroup_activity.class, edit.intent).isFinishing());

        // Tapping the title opens a popup whose go_next row ends the screen.
        list.findViewById(R.id.ItemName).performClick();
        tapItem(list.getString(R.string.go_next));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result carries command_pos 2; the default of 0 would fail.
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("command_pos", 0));
    }
}
