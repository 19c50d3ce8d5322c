/*
 * Drives myfolder_activity end to end under Robolectric, starting it the way the launcher's My
 * folder and My word books buttons do. Helpers find rows through the list's FolderListAdapter, tap
 * popup entries by title, press dialog buttons, collect a dialog's EditTexts in order, and hand
 * started-activity results back through onActivityResult. setUp clears static state in
 * KoreanMemoUtils, FileProvider, FolderStore and WordBook and runs AsyncTask work inline, so each
 * test starts fresh and sees file writes before its next assertion.
 */
package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.jaldaren.FileDialog;
import com.jaldaren.drive_storage_activity;
import com.jaldaren.editUserGroup_activity;
import com.jaldaren.explain_activity;
import com.jaldaren.main_activity;
import com.jaldaren.pickerDriveFile;
import com.jaldaren.word_notebook;
import com.words.koreans.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudPickerActivity;
import standin.cloud.CloudStorage;

/** My folder and My word books, opened from the launcher's entries. */
@RunWith(RobolectricTestRunner.class)
public class myfolder_activityTest {
    /**
     * The kor_memo.rc folder under external storage, where the screen keeps myfolder.xml,
     * user_classify.xml and the notes folder.
     */
    private File data;
    /**
     * The user_classify folder inside data, where word-book files are written and checked.
     */
    private File books;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields outlive a single test in one process, so the cached notesPath and
        // FileProvider's path cache are cleared; otherwise they could carry paths over from an
        // earlier test.
        ReflectionHelpers.setStaticField(KoreanMemoUtils.class, "notesPath", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Once a process has seen myfolder.xml, FolderStore.hasFolderFile says so for good.
        ReflectionHelpers.setStaticField(FolderStore.class, "loaded", false);
        // AsyncTask bodies run inline on the caller, so saves and loads have finished when the
        // next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The shared WordBook singleton is reset so entries or marks from another test do not leak
        // in.
        WordBook.getInstance().reset(null, false);
        data = new File(Environment.getExternalStorageDirectory(), "kor_memo.rc");
        books = new File(data, "user_classify");
    }

    @After
    public void tearDown() {
        // notesPath is cleared again, and the normal AsyncTask executor is restored for other test
        // classes.
        ReflectionHelpers.setStaticField(KoreanMemoUtils.class, "notesPath", null);
        ShadowPausedAsyncTask.reset();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Starts the launcher, taps its entry and opens the folder screen with the intent it sent. */
    private ActivityController<myfolder_activity> fromLauncher(int button) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.words.koreans");
        // The package manager's launch intent builds main_activity as a home-screen start would.
        // The button click only records the intent it would start, and that intent is replayed
        // into a fresh myfolder_activity, so the screen gets exactly the launcher's extras.
        Activity main = Robolectric.buildActivity(main_activity.class, launch).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<myfolder_activity> c = Robolectric.buildActivity(myfolder_activity.class, intent).setup();
        // Idling the main looper lets work posted during setup, such as list loading and the first
        // dialog, run before the caller looks.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Stores firsttime33 as false before the screen starts; the one test that skips this expects
     * the my_folder_info message on first start.
     */
    private static void noReadme() {
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putBoolean("firsttime33", false).commit();
    }

    /**
     * The folder is created first because user_classify may not exist yet; try-with-resources
     * closes the writer even if writing fails.
     */
    private void writeBook(String name, String text) throws Exception {
        books.mkdirs();
        try (FileWriter w = new FileWriter(new File(books, name))) {
            w.write(text);
        }
    }

    /**
     * Every row lookup goes through this adapter, so names reflect the list's current filtered and
     * sorted contents, not the folder as stored.
     */
    private static FolderListAdapter adapter(Activity act) {
        return (FolderListAdapter) ((ListView) act.findViewById(android.R.id.list)).getAdapter();
    }

    private static List<String> rows(Activity act) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter(act).getCount(); i++)
            names.add(adapter(act).getItem(i).name);
        return names;
    }

    /**
     * item does no presence check, unlike row, so callers pass only names they know are listed.
     */
    private static FolderItem item(Activity act, String name) {
        return adapter(act).getItem(rows(act).indexOf(name));
    }

    /** A bound row view, as the list shows it. */
    private static View row(Activity act, String name) {
        // getView with a null convertView inflates and binds a fresh row for the item's current
        // state; it is not the view attached to the list.
        int pos = rows(act).indexOf(name);
        assertTrue(name + " in " + rows(act), pos >= 0);
        return adapter(act).getView(pos, null, act.findViewById(android.R.id.list));
    }

    private static void tapRow(Activity act, String name) {
        // Because the row is a detached copy, the click reaches the screen only through listeners
        // the adapter set while binding, and idling runs whatever the tap posts.
        row(act, name).findViewById(R.id.row_linear_layout).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the title of the latest popup (ActionMenu or ChoiceDialog). */
    private static void tapPopup(String text) {
        // ActionMenu and ChoiceDialog both show as popup windows, so the latest popup's ll_items
        // holds the entries. Matching is by title prefix, so a title with text after the label
        // still matches.
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = root.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View r = items.getChildAt(i);
            if (((TextView) r.findViewById(R.id.tv_title)).getText().toString().startsWith(text)) {
                r.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing title fails the test and names the text that was looked for.
        throw new AssertionError("no item " + text);
    }

    /**
     * Opens the screen's ivMenu popup and picks an entry by its string resource.
     */
    private static void menu(Activity act, int text) {
        act.findViewById(R.id.ivMenu).performClick();
        tapPopup(act.getString(text));
    }

    /**
     * The row's modify button opens that item's own popup menu.
     */
    private static void itemMenu(Activity act, String name, int text) {
        row(act, name).findViewById(R.id.modify).performClick();
        tapPopup(act.getString(text));
    }

    /**
     * ShadowAlertDialog tracks the most recently shown AlertDialog, so after a nested dialog
     * opens, this returns the nested one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The looper is idled after the click so work the button posts has run.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The EditTexts of the latest dialog's own view, in order. */
    private static List<EditText> fields() {
        // Fields come in depth-first order of the dialog's custom view, so index 0 is the first
        // EditText in its layout.
        List<EditText> list = new ArrayList<>();
        collect(shadowOf(dialog()).getView(), list);
        return list;
    }

    /**
     * An EditText is collected and not searched further; any other group is walked child by child
     * in layout order.
     */
    private static void collect(View v, List<EditText> list) {
        if (v instanceof EditText)
            list.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), list);
    }

    /** The type button and the browse button of the link / properties form holding path. */
    private static View typeButton(EditText path) {
        // Both helpers climb to the path field's parent. The type button is the second child of
        // the parent's first child, and the browse button is the second child of its second child.
        // They depend on the form's layout, and a reordered layout would click the wrong view.
        return ((ViewGroup) ((ViewGroup) path.getParent()).getChildAt(0)).getChildAt(1);
    }

    private static void clickBrowse(EditText path) {
        ((ViewGroup) ((ViewGroup) path.getParent()).getChildAt(1)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The shadow hands out started intents one at a time and each call consumes one, so calls must
     * follow the order in which activities were started.
     */
    private static Intent next(Activity act) {
        return shadowOf(act).getNextStartedActivity();
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void myFolderShowsReadmeBrowsesFoldersOpensEachKindAndKeepsThePlace() throws Exception {
        // One book with two lines, one with a meaning and one without; the count asserted after
        // opening it is two.
        writeBook("verbs", "가다\n먹다=to eat\n");
        ActivityController<myfolder_activity> c = fromLauncher(R.id.btnMyFolder);
        myfolder_activity act = c.get();
        // Without noReadme, the first start shows the my_folder_info message, which is dismissed
        // before the list is read.
        assertEquals(act.getString(R.string.my_folder_info), shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        // The three rows are the bundled myfolder.xml defaults, in file order.
        assertEquals(Arrays.asList("My word books", "My note", "Korean words on Wiktionary"), rows(act));
        // Books are downloaded into the word-book folder only.
        assertEquals(View.GONE, act.findViewById(R.id.ivDownloadItem).getVisibility());

        // A text note opens in the note editor, created on first open.
        tapRow(act, "My note");
        // The note file did not exist before; opening it creates the file under notes and starts
        // word_notebook with its path and the mime type plain.
        Intent note = next(act);
        assertEquals(word_notebook.class.getName(), note.getComponent().getClassName());
        File noteFile = new File(data, "notes/my_note.txt");
        assertEquals(noteFile.getAbsolutePath(), note.getStringExtra("a_file"));
        assertEquals("plain", note.getStringExtra("mimeType"));
        assertTrue(noteFile.exists());
        // Building word_notebook with the same intent and checking it does not finish shows the
        // editor accepts these extras.
        Activity editor = Robolectric.buildActivity(word_notebook.class, note).setup().get();
        assertFalse("the editor accepts the note", editor.isFinishing());

        // A web link opens as ACTION_VIEW with its URL as the intent data.
        tapRow(act, "Korean words on Wiktionary");
        Intent web = next(act);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://en.wiktionary.org/wiki/Category:Korean_lemmas", web.getDataString());

        // The word-book folder opens inside the list; the breadcrumb gets its title.
        tapRow(act, "My word books");
        // Opening the word-book folder in place pushes a breadcrumb, giving two spinner entries,
        // shows the back arrow and reveals the download button.
        Spinner crumbs = act.findViewById(R.id.spItemTitle);
        assertEquals(2, crumbs.getCount());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ivBack2Prev).getVisibility());
        assertEquals(Arrays.asList("verbs"), rows(act));
        assertEquals(View.VISIBLE, act.findViewById(R.id.ivDownloadItem).getVisibility());
        tapRow(act, "verbs");
        Intent list = next(act);
        assertEquals(explain_activity.class.getName(), list.getComponent().getClassName());
        // explain_activity receives a HashMap extra. ItemName is the folder user_classify,
        // ItemInfo the book, filepath its absolute path, and NoJumpPage is 1 because back-jump is
        // off.
        HashMap<?, ?> map = (HashMap<?, ?>) list.getSerializableExtra("HashObject");
        assertEquals("user_classify", map.get("ItemName"));
        assertEquals("verbs", map.get("ItemInfo"));
        assertEquals(new File(books, "verbs").getAbsolutePath(), map.get("filepath"));
        assertEquals("1", map.get("NoJumpPage"));
        // Opening the book counted its two words and stored the count on the item.
        assertEquals(2, item(act, "verbs").getCount());

        // Leaving keeps the open folder and the book's count; the next start comes back there.
        c.pause().stop().destroy();
        // The activity is destroyed and rebuilt from the same intent. The nested folder comes back
        // with two crumbs, the count is kept, and updated was set by the earlier open.
        c = Robolectric.buildActivity(myfolder_activity.class, act.getIntent()).setup();
        ShadowLooper.idleMainLooper();
        act = c.get();
        assertEquals(2, ((Spinner) act.findViewById(R.id.spItemTitle)).getCount());
        assertEquals(2, item(act, "verbs").getCount());
        assertTrue(item(act, "verbs").updated > 0);
        // Back returns to the top level: three rows and a single crumb.
        act.findViewById(R.id.ivBack2Prev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows(act).size());
        assertEquals(1, ((Spinner) act.findViewById(R.id.spItemTitle)).getCount());
    }

    @Test
    public void newFileAndLinkedDataFromThePickerAndDrive() throws Exception {
        // The readme is suppressed so dialog() returns the forms opened below, not the info
        // message.
        noReadme();
        myfolder_activity act = fromLauncher(R.id.btnMyFolder).get();

        // New file: an HTML note by default, made in the notes folder and opened in the editor.
        act.findViewById(R.id.ivNewItem).performClick();
        // Field 0 is the file name and field 2 becomes the item's name in the list; field 1 is
        // left empty.
        fields().get(0).setText("lesson1");
        fields().get(2).setText("Lesson one");
        // With no type chosen, the new file gets the html extension in the notes folder and the
        // item type eHtml.
        press(DialogInterface.BUTTON_POSITIVE);
        File lesson = new File(data, "notes/lesson1.html");
        assertTrue(lesson.exists());
        assertEquals(FileType.eHtml, item(act, "Lesson one").type);
        tapRow(act, "Lesson one");
        Intent note = next(act);
        assertEquals(lesson.getAbsolutePath(), note.getStringExtra("a_file"));
        assertFalse(Robolectric.buildActivity(word_notebook.class, note).setup().get().isFinishing());

        // Link: a file picked in the device's picker, anywhere on storage; its type follows the
        // extension.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/grammar.pdf");
        // The PDF lives outside the data folder. Its bytes are only a header, enough because the
        // type is taken from the extension.
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        act.findViewById(R.id.ivAddItem).performClick();
        // The link form is kept in add because later dialogs, such as the type list, change what
        // dialog() returns.
        AlertDialog add = dialog();
        List<EditText> f = fields();
        // Browse starts a picker for a result with CONTENT_TYPE set to any type. The file URI it
        // returns fills the path field with the absolute path.
        clickBrowse(f.get(0));
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals("*/*", pick.getStringExtra("CONTENT_TYPE"));
        // The picker is not run; its result is handed straight to onActivityResult.
        act.onActivityResult(888, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals(pdf.getAbsolutePath(), f.get(0).getText().toString());
        f.get(1).setText("Grammar");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(FileType.ePDF, item(act, "Grammar").type);
        tapRow(act, "Grammar");
        Intent view = next(act);
        // A linked file opens through a content URI from the com.jaldaren.provider authority with
        // the PDF MIME type, rather than a file URI.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.jaldaren.provider", view.getData().getAuthority());

        // Link: a Drive file through the Drive picker becomes its edit link.
        act.findViewById(R.id.ivAddItem).performClick();
        add = dialog();
        f = fields();
        // The type button opens a choice list whose positions are clicked by FileType ordinal, so
        // eGoogleDrive is picked by its ordinal.
        typeButton(f.get(0)).performClick();
        shadowOf(dialog()).clickOnItem(FileType.eGoogleDrive.ordinal());
        // A file in CloudStorage's folder becomes the first row of the picker's list, which the
        // test clicks.
        File cloud = CloudStorage.getFolder();
        cloud.mkdirs();
        Files.write(new File(cloud, "vocab.doc").toPath(), new byte[]{1});
        clickBrowse(f.get(0));
        // This browse starts from the application context, so the intent is taken from the
        // application's shadow, not the activity's.
        Intent drive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class, drive).setup().get();
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(null, 0, 0);
        // The picker's result becomes the file's edit link in the path field, and saving gives the
        // item type eGoogleDrive.
        act.onActivityResult(889, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("https://drive.google.com/file/d/vocab.doc/edit", f.get(0).getText().toString());
        f.get(1).setText("Drive vocab");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(FileType.eGoogleDrive, item(act, "Drive vocab").type);
    }

    @Test
    public void myWordBooksImportsDownloadsRefreshesAndStepsToTheNextBook() throws Exception {
        // No book files were written, so the word-book folder opens with no rows.
        myfolder_activity act = fromLauncher(R.id.btnMyWordBooks).get();
        assertTrue(rows(act).isEmpty());
        // By now the WordBook entries are loaded. Three words at spaced positions give each new
        // book distinct content.
        List<Map<String, String>> words = WordBook.getInstance().getEntries();
        String w1 = words.get(10).get("Kr"), w2 = words.get(20).get("Kr"), w3 = words.get(30).get("Kr");

        // A text file picked in FileDialog is copied in as a book.
        File txt = new File(Environment.getExternalStorageDirectory(), "animals.txt");
        Files.write(txt.toPath(), (w1 + "\n").getBytes(StandardCharsets.UTF_8));
        // Import choice 0 needs the neutral button, which opens FileDialog for a result, filtered
        // to txt files.
        menu(act, R.string.ugp_imports);
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent choose = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(FileDialog.class.getName(), choose.getComponent().getClassName());
        assertEquals("txt", choose.getStringArrayExtra("FORMAT_FILTER")[0]);
        // FileDialog's RESULT_PATH makes the screen copy the file in as a book named animals,
        // without the txt extension.
        act.onActivityResult(892, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", txt.getPath()));
        assertTrue(new File(books, "animals").exists());

        // Drive: pickerDriveFile loads the picked list into the word book; it is saved under a name.
        menu(act, R.string.ugp_imports);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(pickerDriveFile.class.getName(),
                shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // pickerDriveFile is not run. Its effect is reproduced by loading a stream into the
        // WordBook, and the result, even with a null intent, asks for a book name.
        WordBook.getInstance().loadStream(new ByteArrayInputStream((w2 + "\n").getBytes(StandardCharsets.UTF_8)), "UTF-8", "drive.txt");
        act.onActivityResult(894, Activity.RESULT_OK, null);
        fields().get(0).setText("from drive");
        press(DialogInterface.BUTTON_POSITIVE);

        // Marked words and wrong answers become books of their own.
        WordBook.getInstance().findEntry(w1).put("Mk", "1");
        WordBook.getInstance().findEntry(w3).put("Ne", "1");
        menu(act, R.string.ugp_imports);
        shadowOf(dialog()).clickOnItem(2);
        fields().get(0).setText("starred");
        press(DialogInterface.BUTTON_POSITIVE);
        menu(act, R.string.ugp_imports);
        shadowOf(dialog()).clickOnItem(3);
        fields().get(0).setText("mistakes");
        press(DialogInterface.BUTTON_POSITIVE);
        // New books are appended in the order they were made.
        assertEquals(Arrays.asList("animals", "from drive", "starred", "mistakes"), rows(act));
        // The drive and mistakes books must hold exactly one word each; starred is only checked
        // with contains, so other marked entries may appear there too.
        assertEquals(w2, new String(Files.readAllBytes(new File(books, "from drive").toPath()), StandardCharsets.UTF_8).trim());
        assertTrue(new String(Files.readAllBytes(new File(books, "starred").toPath()), StandardCharsets.UTF_8).contains(w1));
        assertEquals(w3, new String(Files.readAllBytes(new File(books, "mistakes").toPath()), StandardCharsets.UTF_8).trim());

        // Download: drive_storage_activity puts books in the folder and names them; saved at once.
        act.findViewById(R.id.ivDownloadItem).performClick();
        // drive_storage_activity is not run. The test writes the nouns file itself, then returns
        // its name and a description as the result.
        Intent dl = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(drive_storage_activity.class.getName(), dl.getComponent().getClassName());
        writeBook("nouns", w1 + "\n" + w2 + "\n");
        act.onActivityResult(891, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("RESULT_SELECT", new ArrayList<>(Arrays.asList("nouns")))
                .putStringArrayListExtra("RESULT_DESCRIPTION", new ArrayList<>(Arrays.asList("TOPIK, Nouns (basic)"))));
        List<FolderItem> saved = new FolderStore().readFile(new File(data, "user_classify.xml"));
        // The new item is in user_classify.xml at once, as the last entry. Its explanation keeps
        // only the part between the comma and the parenthesis, so TOPIK, Nouns (basic) becomes
        // Nouns.
        assertEquals("nouns", saved.get(saved.size() - 1).name);
        assertEquals("Nouns", saved.get(saved.size() - 1).explain);

        // Refresh rebuilds the list from the files, skipping backups.
        writeBook("extra", w3 + "\n");
        // Refresh adds extra and skips old.bak, so the five books become six rows.
        writeBook("old.bak", w3 + "\n");
        menu(act, R.string.ugp_refresh);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, rows(act).size());
        assertTrue(rows(act).contains("extra"));
        assertFalse(rows(act).contains("old.bak"));

        // Back-jump on: a book opens for a result, and "next" opens the following book.
        menu(act, R.string.myfolder_back_jump);
        // With back-jump on, opening a book is a start for a result and HashObject has no
        // NoJumpPage. A result carrying command_pos 2 starts explain_activity again for the second
        // row.
        String first = rows(act).get(0), second = rows(act).get(1);
        tapRow(act, first);
        Intent list = shadowOf(act).getNextStartedActivityForResult().intent;
        assertFalse(((HashMap<?, ?>) list.getSerializableExtra("HashObject")).containsKey("NoJumpPage"));
        act.onActivityResult(895, Activity.RESULT_OK, new Intent().putExtra("command_pos", 2));
        list = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(second, ((HashMap<?, ?>) list.getSerializableExtra("HashObject")).get("ItemInfo"));
    }

    @Test
    public void wordBookItemMenuEditsSharesEmptiesAndDeletes() throws Exception {
        // Three books, so properties, empty and delete each act on a book of their own.
        writeBook("verbs", "먹다=to eat\n");
        writeBook("nouns", "밥=rice\n");
        writeBook("spare", "물=water\n");
        ActivityController<myfolder_activity> c = fromLauncher(R.id.btnMyWordBooks);
        myfolder_activity act = c.get();

        // Properties: the explanation is shown and saved with the folder.
        itemMenu(act, "verbs", R.string.properties_name);
        // In the properties form, field 1 is the explanation, shown as the row's second text line.
        fields().get(1).setText("motion verbs");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("motion verbs", ((TextView) row(act, "verbs").findViewById(R.id.row2_text_view)).getText().toString());

        // Edit starts editUserGroup_activity with the book's absolute path and its name as title.
        itemMenu(act, "verbs", R.string.edit_user_classify);
        Intent edit = next(act);
        assertEquals(editUserGroup_activity.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(books, "verbs").getAbsolutePath(), edit.getStringExtra("a_file"));
        assertEquals("verbs", edit.getStringExtra("title"));

        // Sharing asks for confirmation first. The mail intent may come wrapped in a chooser, and
        // its body carries both the explanation and the file's lines.
        itemMenu(act, "verbs", R.string.share_user_book);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = next(act);
        if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("motion verbs") && body.contains("먹다=to eat"));

        // Empty keeps the entry; delete with the file removes both.
        itemMenu(act, "nouns", R.string.trash_name);
        press(DialogInterface.BUTTON_POSITIVE);
        // trash_name deletes the file but keeps the row with a count of zero, while delete_name
        // removes both the file and the row.
        assertFalse(new File(books, "nouns").exists());
        assertEquals(0, item(act, "nouns").getCount());
        itemMenu(act, "spare", R.string.delete_name);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(books, "spare").exists());
        assertEquals(2, rows(act).size());
        assertFalse(rows(act).contains("spare"));

        // After pause and stop, user_classify.xml holds the two remaining books, and only verbs
        // keeps an explanation.
        c.pause().stop();
        List<FolderItem> saved = new FolderStore().readFile(new File(data, "user_classify.xml"));
        assertEquals(2, saved.size());
        for (FolderItem fi : saved)
            assertEquals(fi.name.equals("verbs") ? "motion verbs" : null, fi.explain);
    }

    @Test
    public void myFolderSearchTogglesSortingAndClipboard() throws Exception {
        noReadme();
        myfolder_activity act = fromLauncher(R.id.btnMyFolder).get();
        String books = "My word books", note = "My note", web = "Korean words on Wiktionary";

        // searchState shows the search frame, and *wik* keeps only the web link, matched
        // case-insensitively; btnErase5 clears the box and brings back all three rows.
        menu(act, R.string.searchState);
        assertEquals(View.VISIBLE, act.findViewById(R.id.SearchFrame).getVisibility());
        ((EditText) act.findViewById(R.id.search_keyword5)).setText("*wik*");
        // The rows are read right after setText, so the filter applies as the text changes.
        assertEquals(Arrays.asList(web), rows(act));
        act.findViewById(R.id.btnErase5).performClick();
        assertEquals(3, rows(act).size());

        // test_date and explain_name hide the date and explanation views in every bound row.
        menu(act, R.string.test_date);
        menu(act, R.string.explain_name);
        View r = row(act, note);
        assertEquals(View.GONE, r.findViewById(R.id.tvDate).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.row2_text_view).getVisibility());

        // Sort by name descending, then drag the first row to the end and keep that order.
        menu(act, R.string.ugp_sort);
        // Sort choice 1 orders names descending. Choice 2 turns on manual sorting, which shows
        // llManSort.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Arrays.asList(books, note, web), rows(act));
        menu(act, R.string.ugp_sort);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(View.VISIBLE, act.findViewById(R.id.llManSort).getVisibility());
        // TouchListView keeps dropListener in a private field, read here by reflection. drop(0, 2)
        // moves the first row to the last place, and btnOK keeps that order in FolderStore's items
        // as well as in the list.
        Object drop = ReflectionHelpers.getField(act.findViewById(android.R.id.list), "dropListener");
        ((com.belnovio.TouchListView.DropListener) drop).drop(0, 2);
        act.findViewById(R.id.btnOK).performClick();
        assertEquals(Arrays.asList(note, web, books), rows(act));
        assertEquals(books, FolderStore.getItems().get(2).name);

        // Clipboard: cut the link, open the word-book folder as the target and paste it there;
        // then copy it from there and paste it back one level up.
        menu(act, R.string.mynote_clipboard);
        // In clipboard mode a tap selects a row, and ivCut removes it at once. Tapping a folder
        // then opens it as the target, and the pasted link keeps type eURL.
        tapRow(act, web);
        act.findViewById(R.id.ivCut).performClick();
        assertEquals(Arrays.asList(note, books), rows(act));
        tapRow(act, books);
        act.findViewById(R.id.ivPaste).performClick();
        assertEquals(Arrays.asList(web), rows(act));
        assertEquals(FileType.eURL, item(act, web).type);
        tapRow(act, web);
        act.findViewById(R.id.ivCopy).performClick();
        act.findViewById(R.id.ivBack2Prev).performClick();
        ShadowLooper.idleMainLooper();
        act.findViewById(R.id.ivPaste).performClick();
        // Copy leaves the link in the word-book folder, so pasting one level up adds a second
        // entry at the end.
        assertEquals(Arrays.asList(note, books, web), rows(act));

        // Cut and trash: the word-book entry goes, and the menu offers to add it back.
        act.findViewById(R.id.ivClose).performClick();
        // After cut and trash the word-book entry is gone and CloudSync reports unavailable.
        // myfolder_add_classify then adds an eWordFolder entry named by myclassify that points at
        // user_classify.xml.
        menu(act, R.string.mynote_clipboard);
        tapRow(act, books);
        act.findViewById(R.id.ivTrash).performClick();
        act.findViewById(R.id.ivClose).performClick();
        assertEquals(Arrays.asList(note, web), rows(act));
        assertFalse(new CloudSync().isAvailable());
        menu(act, R.string.myfolder_add_classify);
        assertEquals(FileType.eWordFolder, item(act, act.getString(R.string.myclassify)).type);
        assertEquals(new File(data, "user_classify.xml").getAbsolutePath(), item(act, act.getString(R.string.myclassify)).src);
    }

    @Test
    public void aCutThatIsClosedOrLeftGoesBackToItsFolder() throws Exception {
        noReadme();
        ActivityController<myfolder_activity> c = fromLauncher(R.id.btnMyFolder);
        myfolder_activity act = c.get();
        String books = "My word books", note = "My note";
        // Cut, open another folder as the target, then close without pasting.
        menu(act, R.string.mynote_clipboard);
        // A cut that is never pasted returns to its folder when clipboard mode closes, even after
        // opening another folder as the target.
        tapRow(act, note);
        act.findViewById(R.id.ivCut).performClick();
        tapRow(act, books);
        act.findViewById(R.id.ivClose).performClick();
        act.findViewById(R.id.ivBack2Prev).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rows(act).contains(note));
        // Cut, then leave the screen and come back.
        menu(act, R.string.mynote_clipboard);
        tapRow(act, note);
        act.findViewById(R.id.ivCut).performClick();
        // Leaving and returning with a cut pending also puts the row back, and the myfolder.xml
        // saved on stop still lists it.
        c.pause().stop().restart().start().resume();
        assertTrue(rows(act).contains(note));
        c.pause().stop();
        List<String> saved = new ArrayList<>();
        for (FolderItem fi : new FolderStore().readFile(new File(data, "myfolder.xml")))
            saved.add(fi.name);
        assertTrue(saved.toString(), saved.contains(note));
    }

    @Test
    public void propertiesKeepANestedWordFolder() throws Exception {
        noReadme();
        myfolder_activity act = fromLauncher(R.id.btnMyFolder).get();
        String books = "My word books";
        // Copying the word-book folder and pasting it into itself nests a second eWordFolder
        // entry.
        menu(act, R.string.mynote_clipboard);
        tapRow(act, books);
        act.findViewById(R.id.ivCopy).performClick();
        tapRow(act, books);
        act.findViewById(R.id.ivPaste).performClick();
        act.findViewById(R.id.ivClose).performClick();
        assertEquals(FileType.eWordFolder, item(act, books).type);
        // Confirming its properties without changes must leave the type eWordFolder.
        itemMenu(act, books, R.string.properties_name);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FileType.eWordFolder, item(act, books).type);
    }
}
