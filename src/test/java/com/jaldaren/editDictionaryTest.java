/*
 * Exercises editDictionary, the screen that edits the whole dictionary held by the WordBook
 * singleton, through its search box, row popups, dialogs and back button. Each test starts from a
 * freshly reset WordBook and changes entries in memory. Saving writes user_dictionary_en.txt in
 * the data directory, and later sessions show that file's contents. Abandoning or resetting brings
 * back the 360 built-in entries. Helpers from dictionary_activityTest read rows and tap popups, so
 * both test classes inspect lists the same way.
 */
package com.jaldaren;

import static com.jaldaren.dictionary_activityTest.find;
import static com.jaldaren.dictionary_activityTest.tapPopupItem;
import static com.jaldaren.dictionary_activityTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.ralrodor.CloudSync;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class editDictionaryTest {
    /**
     * The tests expect this file to appear when the user saves and to be absent after abandoning
     * or resetting.
     */
    private File userFile;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resetting the singleton keeps one test's edits from leaking into the next; tearDown does
        // the same on the way out.
        WordBook.getInstance().reset(null, false);
        userFile = new File(KoreanMemoUtils.getDataDirectory(true), "user_dictionary_en.txt");
    }

    @After
    public void tearDown() {
        WordBook.getInstance().reset(null, false);
    }

    /** dictionary_activity's Edit dictionary item starts it for a result, with no extras. */
    private static editDictionary start() {
        // setup() runs the activity through create and resume, so the list is filled before this
        // returns.
        return Robolectric.buildActivity(editDictionary.class).setup().get();
    }

    private static void search(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_keyword5)).setText(text);
        // Idling the main looper lets the filtering triggered by the new text finish before the
        // list is read.
        ShadowLooper.idleMainLooper();
    }

    /** Taps row i, then the item of the row's choice popup. */
    private static void rowAction(editDictionary activity, int i, int itemRes) {
        // getChildAt counts laid-out rows, so i matches the adapter position only while the list
        // is scrolled to the top.
        activity.getListView().getChildAt(i).findViewById(R.id.ItemTexts).performClick();
        tapPopupItem(activity.getString(itemRes));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<EditText> fields(AlertDialog dialog) {
        // Collects the dialog's EditTexts in view order; the tests treat index 0 as the word and
        // index 1 as the meaning.
        return find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    @Test
    public void editAddDeleteSortAndSaveTheUserDictionary() throws Exception {
        editDictionary activity = start();
        ListView list = activity.getListView();
        // 360 is the size of the built-in dictionary, which is what loads when no user dictionary
        // has been saved.
        assertEquals(360, list.getAdapter().getCount());

        search(activity, "사랑");
        assertEquals(List.of("사랑", "사랑하다", "사랑해요"), words(list));
        rowAction(activity, 0, R.string.edit_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fields(dialog).get(1).setText("deep = love");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // An = typed into a meaning is stored as ≈, leaving = only as the separator between word
        // and meaning in saved lines.
        assertEquals("deep ≈ love", WordBook.getInstance().findEntry("사랑").get("Ch"));
        // Row 2 is 사랑해요. Deleting it leaves two matches for the search.
        rowAction(activity, 2, R.string.delete_name);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("사랑", "사랑하다"), words(list));

        // Enter on "word=meaning" that matches nothing offers the new word.
        search(activity, "가가=new word");
        // pressEnter is the shared helper that sends Enter to the search box.
        dictionary_activityTest.pressEnter(activity.findViewById(R.id.search_keyword5));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("가가", fields(dialog).get(0).getText().toString());
        assertEquals("new word", fields(dialog).get(1).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Map<String, String> added = WordBook.getInstance().findEntry("가가");
        // The new word gets ID 360 and the count is still 360: one built-in entry was deleted and
        // one was added.
        assertEquals("360", added.get("ID"));
        assertEquals(360, list.getAdapter().getCount());

        // The display-method button is expected to reorder the list so that 가가 comes first.
        activity.findViewById(R.id.btnDispMethod).performClick();
        assertEquals("가가", words(list).get(0));

        // Leaving asks to save; the whole book is written, sorted, as word=meaning lines.
        activity.findViewById(R.id.ivBack2Main).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Both counts are 360 here: 360 built-in words at the start, and 360 after one deletion
        // and one addition.
        assertEquals(activity.getString(R.string.original_words, 360) + "\n" + activity.getString(R.string.new_add_words, 360),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> lines = Files.readAllLines(userFile.toPath());
        // One line per entry, with 가가 first as in the sorted list; the deleted word's line is
        // gone.
        assertEquals(360, lines.size());
        assertEquals("가가=new word", lines.get(0));
        assertTrue(lines.contains("사랑=deep ≈ love"));
        assertFalse(lines.contains("사랑해요=I love you"));

        // Read back: the dictionary now comes from that file, numbered in its order.
        WordBook.getInstance().reset(null, false);
        // Re-initialising after the reset makes WordBook load from disk, which now means the saved
        // user file.
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        List<Map<String, String>> entries = WordBook.getInstance().getEntries();
        assertEquals(360, entries.size());
        assertEquals("가가", entries.get(0).get("Kr"));
        // IDs restart at 1 in file order, so 가가, first in the file, becomes ID 1 instead of 360.
        assertEquals("1", entries.get(0).get("ID"));
        assertEquals("deep ≈ love", WordBook.getInstance().findEntry("사랑").get("Ch"));
        assertNull(WordBook.getInstance().findEntry("사랑해요"));
    }

    @Test
    public void importAWordBookThenRevertToTheBuiltInDictionary() throws Exception {
        // The book holds 물, which is already in the built-in dictionary as water, and 뛰놀다, which
        // is not.
        try (FileWriter writer = new FileWriter(new File(KoreanMemoUtils.getUserClassifyDirectory(true), "verbs"))) {
            writer.write("물=cold water\n뛰놀다=to romp\n");
        }
        // Syncing before the screen opens lets the import dialog list the verbs book.
        CloudSync.sync();
        editDictionary activity = start();
        activity.findViewById(R.id.btnImportClassify).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("verbs", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The toast reports 361: the 360 built-in entries plus 뛰놀다, while 물 only has its meaning
        // replaced.
        assertEquals(activity.getString(R.string.new_add_words, 361), ShadowToast.getTextOfLatestToast());
        assertEquals("cold water", WordBook.getInstance().findEntry("물").get("Ch"));

        // Abandon keeps the built-in dictionary.
        activity.findViewById(R.id.ivBack2Main).performClick();
        // The neutral button abandons the edit. The dictionary in memory goes back to the built-in
        // one, and no user file is written.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("water", WordBook.getInstance().findEntry("물").get("Ch"));
        assertFalse(userFile.exists());

        // A second session imports the same book again and this time saves with the positive
        // button.
        activity = start();
        activity.findViewById(R.id.btnImportClassify).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.ivBack2Main).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Files.readAllLines(userFile.toPath()).contains("뛰놀다=to romp"));

        // The menu's reset deletes the user dictionary and reloads the built-in one.
        activity = start();
        // 361 rows show that the new session is working from the saved user dictionary.
        assertEquals(361, activity.getListView().getAdapter().getCount());
        // menu is the shared helper that opens the options menu and picks the item with this
        // string.
        dictionary_activityTest.menu(activity, R.string.reset_default);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(userFile.exists());
        assertEquals(360, activity.getListView().getAdapter().getCount());
        assertEquals("water", WordBook.getInstance().findEntry("물").get("Ch"));
        assertNull(WordBook.getInstance().findEntry("뛰놀다"));
    }
}
