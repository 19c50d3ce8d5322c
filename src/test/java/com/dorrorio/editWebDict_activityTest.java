/*
 * Drives editWebDict_activity, the editor for the website list, under Robolectric in native
 * graphics mode. Each test starts and ends with no saved user list. Tests add, edit, toggle,
 * delete, search and sort entries through row views, popup items, the menu and dialogs. Checks
 * cover the adapter's items, the started browser intent, toasts and the saved web_dictionary.xml.
 * Shared helpers from to_web_activityTest clear the user list, collect views and pick popup and
 * menu items.
 */
package com.dorrorio;

import static com.dorrorio.to_web_activityTest.clickPopupItem;
import static com.dorrorio.to_web_activityTest.collect;
import static com.dorrorio.to_web_activityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class editWebDict_activityTest {
    /**
     * The user list file; tests check that saving creates it and that a reset to default deletes
     * it.
     */
    private File userFile;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        to_web_activityTest.clearUserList();
        userFile = new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml");
    }

    @After
    public void tearDown() {
        to_web_activityTest.clearUserList();
    }

    /** to_web_activity's "edit website list" item starts the editor with a plain Intent. */
    private static editWebDict_activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editWebDict_activity.class);
        // setup runs the activity through its creation lifecycle, and idling the looper lets
        // posted work finish before the test reads the adapter.
        editWebDict_activity activity = Robolectric.buildActivity(editWebDict_activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static DictionaryAdapter adapter(editWebDict_activity activity) {
        // The cast fails at once if the list adapter is not a DictionaryAdapter.
        return (DictionaryAdapter) activity.getListAdapter();
    }

    private static List<String> names(editWebDict_activity activity) {
        List<String> names = new ArrayList<>();
        for (DictionaryEntry e : adapter(activity).getItems())
            names.add(e.name);
        return names;
    }

    private static View row(editWebDict_activity activity, int position) {
        ListView list = activity.getListView();
        // getChildAt counts only the visible rows, so the adapter position is shifted by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The add/edit dialog's fields in order: name, explanation, URL template. */
    private static List<EditText> fields(AlertDialog dialog) {
        List<EditText> fields = new ArrayList<>();
        // collect walks the dialog's views in layout order, which fixes the field indexes used
        // below.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        return fields;
    }

    private static AlertDialog fillNewItem(Activity activity, String name, String template) {
        // Opens the add dialog from the new-item button and fills all three fields without
        // pressing any button; the explanation is always the same text.
        activity.findViewById(R.id.ivNewItem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fields(dialog).get(0).setText(name);
        fields(dialog).get(1).setText("my own site");
        fields(dialog).get(2).setText(template);
        return dialog;
    }

    @Test
    public void addsTestsSavesAndReloadsASite() {
        editWebDict_activity activity = start();
        int count = adapter(activity).getCount();
        AlertDialog dialog = fillNewItem(activity, "My dict", "https://example.org/find?w=%s");

        // The neutral button tries the template: it starts a view intent with %s replaced by the
        // Korean sample word, and the dialog is still showing for the positive press.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/find?w=시험", browser.getData().toString());

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The new site is appended after the existing entries, so it sits at index count.
        assertEquals(count + 1, adapter(activity).getCount());
        assertEquals("My dict", names(activity).get(count));

        // The back button asks whether to save. Confirming finishes with RESULT_OK and writes the
        // file, and both the loader's names and a fresh editor then show the new site.
        activity.findViewById(R.id.ivBack2Main).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(userFile.exists());
        assertTrue(WebDictionaryLoader.loadNames(activity).contains("My dict"));
        assertEquals("My dict", names(start()).get(count));
    }

    @Test
    public void templateWithoutPlaceholderIsRefused() {
        editWebDict_activity activity = start();
        int count = adapter(activity).getCount();
        AlertDialog dialog = fillNewItem(activity, "Bad", "https://example.org/find");
        // The toast for a template without %s must be this string resource, and no browser must
        // start.
        String info = activity.getString(R.string.edit_web_dict_spot_info);

        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(info, ShadowToast.getTextOfLatestToast());
        // The positive button with a bad template keeps the dialog open and adds nothing; the
        // negative button then closes it.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals(count, adapter(activity).getCount());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);

        // An edit refused the same way, then cancelled, leaves the site's name as it was.
        DictionaryEntry first = adapter(activity).getItem(0);
        String name = first.name;
        // A tap on the row's text opens a popup, and its properties item opens the same
        // three-field dialog filled from that entry.
        row(activity, 0).findViewById(R.id.row1_text_view).performClick();
        clickPopupItem(activity.getString(R.string.properties_name));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        fields(dialog).get(0).setText("Renamed");
        fields(dialog).get(2).setText("https://example.org/find");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The name is unchanged, so the refused edit was not written into the entry before the
        // cancel.
        assertEquals(name, first.name);
    }

    @Test
    public void editsEnablesAndDeletesRows() {
        editWebDict_activity activity = start();
        DictionaryEntry first = adapter(activity).getItem(0);
        row(activity, 0).findViewById(R.id.row1_text_view).performClick();
        clickPopupItem(activity.getString(R.string.properties_name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(first.name, fields(dialog).get(0).getText().toString());
        fields(dialog).get(0).setText("Renamed");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The extra idle lets the list redraw, so the row shows the new name.
        ShadowLooper.idleMainLooper();
        assertEquals("Renamed", ((TextView) row(activity, 0).findViewById(R.id.row1_text_view)).getText().toString());

        // The row's box flips the site on and off.
        row(activity, 1).findViewById(R.id.modify).performClick();
        assertFalse(adapter(activity).getItem(1).enabled);
        row(activity, 1).findViewById(R.id.modify).performClick();
        assertTrue(adapter(activity).getItem(1).enabled);

        // Deleting goes through the row popup's delete item and a confirmation dialog; afterwards
        // the adapter's changed flag is set.
        int count = adapter(activity).getCount();
        String second = adapter(activity).getItem(1).name;
        row(activity, 1).findViewById(R.id.row1_text_view).performClick();
        clickPopupItem(activity.getString(R.string.delete_name));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(count - 1, adapter(activity).getCount());
        assertFalse(names(activity).contains(second));
        assertTrue(adapter(activity).changed);
    }

    @Test
    public void explanationSwitchIsKept() {
        // Explanations are switched off in preferences before start, so a row's second text starts
        // hidden until the explain menu item shows it.
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putBoolean("web_dict_show_explain", false).commit();
        editWebDict_activity activity = start();
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.row2_text_view).getVisibility());
        menu(activity, R.string.explain_name);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.row2_text_view).getVisibility());
    }

    @Test
    public void searchFiltersNamesAndExplanations() {
        editWebDict_activity activity = start();
        int count = adapter(activity).getCount();
        menu(activity, R.string.searchState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SearchFrame).getVisibility());
        EditText search = activity.findViewById(R.id.search_keyword5);
        // Each setText filters the list at once: an all-capital keyword is expected to match one
        // entry, and the keyword with a ? two entries.
        search.setText("WIKTIONARY");
        assertEquals(1, adapter(activity).getCount());
        search.setText("korean-?nglish");
        assertEquals(2, adapter(activity).getCount());
        // The erase button clears the keyword and brings back every entry.
        activity.findViewById(R.id.btnErase5).performClick();
        assertEquals(count, adapter(activity).getCount());
    }

    @Test
    public void sortsByNameAndByDragging() {
        editWebDict_activity activity = start();
        menu(activity, R.string.ugp_sort);
        // Sort item 0 orders by name; the result is checked against a case-insensitive sort of the
        // same names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        List<String> sorted = names(activity);
        List<String> expected = new ArrayList<>(sorted);
        expected.sort(String::compareToIgnoreCase);
        assertEquals(expected, sorted);

        menu(activity, R.string.ugp_sort);
        // Sort item 2 starts manual sorting: its panel becomes visible and each row shows a drag
        // handle.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llManSort).getVisibility());
        // Drag the first row by its handle down onto the third row.
        View row = row(activity, 0);
        View handle = row.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // x adds the row's left edge, its left padding, the handle's left and half the handle's
        // width, aiming at the handle's centre; y is the row's vertical middle.
        float x = row.getLeft() + row.getPaddingLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        int h = row.getHeight();
        ListView list = activity.getListView();
        long t = SystemClock.uptimeMillis();
        // Down, a move three row heights lower and up, 50 ms apart, drag the first row. OK then
        // ends manual sorting.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 3 * h, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 3 * h, 0));
        activity.findViewById(R.id.btnOK).performClick();

        List<String> moved = new ArrayList<>(sorted);
        // The expected order moves the first name to index 2, the third row.
        moved.add(2, moved.remove(0));
        assertEquals(moved, names(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.llManSort).getVisibility());
    }

    @Test
    public void resetToDefaultDropsTheUserList() {
        // A user file with the first entry renamed is written before start, so the editor opens on
        // the user list. Confirming reset to default deletes that file and restores the bundled
        // first name.
        WebDictionaryLoader loader = new WebDictionaryLoader();
        List<DictionaryEntry> list = loader.readEntries(RuntimeEnvironment.getApplication(), null);
        String firstName = list.get(0).name;
        list.get(0).name = "Mine";
        loader.writeEntries(userFile, list);

        editWebDict_activity activity = start();
        assertEquals("Mine", names(activity).get(0));
        menu(activity, R.string.reset_default);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(userFile.exists());
        assertEquals(firstName, names(activity).get(0));
    }
}
