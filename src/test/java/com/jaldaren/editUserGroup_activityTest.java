/*
 * Follows a word book through the app. myfolder_activity lists the books in the user classify
 * folder, and its row popup starts editUserGroup_activity, which sets which dictionary words
 * belong to a book and in what order. The test seeds two books, checks the editor's title and
 * checklist view, adds a typed word, imports the other book, then unticks and drags rows. It saves
 * and reads the book file back, then pauses and resumes the folder to see the word count refresh.
 * WordBook is reset before and after so the singleton's state does not carry over between tests.
 */
package com.jaldaren;

import static com.jaldaren.dictionary_activityTest.pressEnter;
import static com.jaldaren.dictionary_activityTest.tapPopupItem;
import static com.jaldaren.dictionary_activityTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.ralrodor.CloudSync;
import com.ralrodor.myfolder_activity;
import com.words.koreans.R;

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

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class editUserGroup_activityTest {
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
    }

    @After
    public void tearDown() {
        WordBook.getInstance().reset(null, false);
    }

    /**
     * Writes the text exactly as given; no newline is added at the end.
     */
    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags row from by its handle one row further than the row below it. */
    private static void drag(ListView list, int from) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.icon);
        // x aims at the centre of the drag handle in list coordinates, adding the row's left edge
        // and padding to the handle's own left edge. y is the row's vertical middle.
        float x = row.getLeft() + row.getPaddingLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        int h = row.getHeight();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and up events land three row heights lower and share one down time, so the list
        // treats them as a single drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 3 * h, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 3 * h, 0));
    }

    private static View row(myfolder_activity folder, String name) {
        // Only rows currently laid out are searched, so a name scrolled off screen fails as if it
        // were absent.
        ListView list = folder.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.row1_text_view);
            if (text != null && name.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void addRemoveImportReorderAndSaveAWordBook() throws Exception {
        File dir = new File(KoreanMemoUtils.getUserClassifyDirectory(true));
        File book = new File(dir, "animals");
        // Book files hold one word per line, either bare or as word=meaning; animals starts with
        // two bare words.
        write(book, "개\n소\n");
        write(new File(dir, "weather"), "비\n눈=snow\n");
        CloudSync.sync();  // as WordBook.init does when the app starts
        // My word books, as the launcher opens it; the book row's menu has "edit word book".
        Intent open = new Intent(RuntimeEnvironment.getApplication(), myfolder_activity.class)
                .putExtra("folder", "user_classify").putExtra("wordfolder", true).putExtra("title", "My word books");
        // setup() creates and resumes the folder activity, so its rows are laid out for row() to
        // find.
        ActivityController<myfolder_activity> folder = Robolectric.buildActivity(myfolder_activity.class, open).setup();
        View bookRow = row(folder.get(), "animals");
        // Before the book is edited, its word-count cell is empty.
        assertEquals("", ((TextView) bookRow.findViewById(R.id.tvWordNumber)).getText().toString());
        bookRow.findViewById(R.id.modify).performClick();
        tapPopupItem(folder.get().getString(R.string.edit_user_classify));
        // The popup item only records an intent; the test builds the editor from that intent
        // itself.
        Intent intent = shadowOf(folder.get()).getNextStartedActivity();
        editUserGroup_activity activity = Robolectric.buildActivity(editUserGroup_activity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.edit_name) + ": animals",
                ((TextView) activity.findViewById(R.id.ItemTitle)).getText().toString());
        ListView list = activity.getListView();
        // Until a display mode is picked, the editor lists every dictionary entry, not just the
        // book's words.
        assertEquals(WordBook.getInstance().getEntries().size(), list.getAdapter().getCount());

        // Show the book's words only, in the book's order; rows get drag handles.
        activity.findViewById(R.id.btnDispMethod).performClick();
        tapPopupItem(activity.getString(R.string.dispShowChecklist));
        assertEquals(List.of("개", "소"), words(list));

        // A new word typed as word=meaning.
        EditText search = activity.findViewById(R.id.search_keyword5);
        search.setText("고양이=cat");
        pressEnter(search);
        // The positive button accepts the word=meaning dialog and appends 고양이 to the shown words.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("개", "소", "고양이"), words(list));

        // Words picked from another word book join after the book's own.
        activity.findViewById(R.id.btnImportClassify).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("weather", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The imported 비 and 눈 are expected between the file's words and 고양이, which was typed in
        // during this session.
        assertEquals(List.of("개", "소", "비", "눈", "고양이"), words(list));

        // A book word is taken out through its row menu, then the first row is dragged down.
        list.getChildAt(1).findViewById(R.id.ItemTexts).performClick();
        tapPopupItem(activity.getString(R.string.select_name));
        ShadowLooper.idleMainLooper();
        // Dragging row 0 moves 개 to third place.
        drag(list, 0);
        assertEquals(List.of("소", "비", "개", "눈", "고양이"), words(list));

        // Leaving offers to save; the book file gets the checked words in the new order.
        activity.findViewById(R.id.ivBack2Main).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 2 is the word count the file had; 4 is the ticked words now: 개, 비, 눈 and 고양이.
        assertEquals(activity.getString(R.string.original_words, 2) + "\n" + activity.getString(R.string.new_add_words, 4),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        // Bare words stay bare and words with meanings keep their word=meaning form; 소 is left
        // out.
        assertEquals(List.of("비", "개", "눈=snow", "고양이=cat"), Files.readAllLines(book.toPath()));
        assertTrue(activity.isFinishing());
        // The save still ends with RESULT_CANCELED, and the progress marker must be hidden once
        // writing is done.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());

        // Back in the folder, the book's row shows its new word count.
        folder.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("4", ((TextView) row(folder.get(), "animals").findViewById(R.id.tvWordNumber)).getText().toString());
    }
}
