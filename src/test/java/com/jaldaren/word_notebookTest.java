/*
 * Robolectric tests of word_notebook, the note editor for a word or for a text file from a folder.
 * Notes live in the directory KoreanMemoUtils.getNotesDirectory gives, whose cached path is
 * cleared by reflection around each test, so each test's fresh external storage is used. The tests
 * open the editor with the same extras the calling screens send, edit text, and drive the screen
 * through its buttons and popups. Saving happens when the activity is paused and stopped, and the
 * tests then read the file back to check what was written. Helpers find popup rows by title, run
 * the search bar, and answer an image pick through a small content provider.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.valtalix.richedit.RichEditText;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class word_notebookTest {

    /** Answers an image pick with the file path in the DATA column, as the media store does. */
    public static class ImageProvider extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The notes directory for the current test, taken in setUp after storage is mounted.
     */
    private File notes;

    /** The notes path is cached for the process, but each test has its own external storage. */
    @After
    public void forgetNotesPath() throws Exception {
        // notesPath is static, so it is set with a null receiver; left set, a later test would
        // write into an earlier test's storage.
        Field cached = KoreanMemoUtils.class.getDeclaredField("notesPath");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Also run before the first test, so a path cached by anything that ran earlier in the
        // process is dropped too.
        forgetNotesPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notes = new File(KoreanMemoUtils.getNotesDirectory(true));
    }

    /** The extras WordActionDialog.openWordFile sends for a word's note. */
    private static Intent wordNote(String word, String info) {
        // "a_name" and "a_info" give the word and its meaning; the note's file is then named after
        // the word.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), word_notebook.class);
        intent.putExtra("a_name", word);
        intent.putExtra("a_info", info);
        return intent;
    }

    private static String read(File file) throws Exception {
        // Read as UTF-8, so Korean text in a note compares as written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first search for a TextView showing the title; it returns the group that holds that
     * text, not the text itself, so the click reaches the whole menu row. It returns null if no
     * row has the title.
     */
    private static View popupItem(ViewGroup root, String title) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && title.equals(((TextView) child).getText().toString()))
                return root;
            if (child instanceof ViewGroup) {
                View found = popupItem((ViewGroup) child, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static PopupWindow latestPopup() {
        // The popup most recently shown by the app, as Robolectric records it.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Opens the search bar, types the key and presses go; latestPopup must be the bar this click
     * just showed.
     */
    private static void search(Activity screen, String key) {
        screen.findViewById(R.id.richedittext_search).performClick();
        View bar = latestPopup().getContentView();
        ((EditText) bar.findViewById(R.id.search_key)).setText(key);
        bar.findViewById(R.id.search_go).performClick();
    }

    @Test
    public void wordNoteOpensAndIsSavedUnderTheNameWordActionDialogLooksFor() throws Exception {
        // The file name is the word exactly, comma and space included, plus ".txt".
        File note = new File(notes, "사과, 과일.txt");
        FileWriter writer = new FileWriter(note);
        // The note is stored as HTML; the editor shows only its text, so it starts with "first
        // line".
        writer.write("<p dir=\"ltr\">first line</p>\n");
        writer.close();

        ActivityController<word_notebook> controller =
                Robolectric.buildActivity(word_notebook.class, wordNote("사과, 과일", "apple, fruit")).setup();
        word_notebook screen = controller.get();
        assertEquals("사과, 과일", ((TextView) screen.findViewById(R.id.ItemWord)).getText().toString());
        assertEquals("apple, fruit", ((TextView) screen.findViewById(R.id.ItemInfo)).getText().toString());
        RichEditText editor = screen.findViewById(R.id.editor);
        assertTrue(editor.getText().toString().startsWith("first line"));

        editor.getText().append("빨간 사과");
        // Pausing and stopping the screen writes the note back to the same file.
        controller.pause().stop();
        String saved = read(note);
        assertTrue(saved, saved.contains("first line") && saved.contains("빨간 사과"));

        // A note emptied by the user is deleted, so the word shows no note any more.
        controller.restart().resume();
        // Text of only spaces and line breaks counts as empty, so stopping deletes the file rather
        // than saving it.
        editor.setText("  \n\n ");
        controller.pause().stop();
        assertFalse(note.exists());
    }

    @Test
    public void textColourImageAndSearchMarksEditTheNote() throws Exception {
        File picture = new File(notes, "pear.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 30 PNG on disk gives the image span a file it can load.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        // The provider must have its path before it is registered and queried.
        ImageProvider.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(ImageProvider.class, "test.images");

        ActivityController<word_notebook> controller =
                Robolectric.buildActivity(word_notebook.class, wordNote("배", "pear")).setup();
        word_notebook screen = controller.get();
        RichEditText editor = screen.findViewById(R.id.editor);
        editor.setText("배 is a pear");

        // Selects the first character, "배", for the colour.
        editor.setSelection(0, 1);
        screen.findViewById(R.id.richedittext_color).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(Color.RED);
        dialog.findViewById(R.id.btnOK).performClick();
        ForegroundColorSpan[] colours = editor.getText().getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        // Compared with the colour the picker reports, which is the value the OK button applies to
        // the selection.
        assertEquals(picker.getColor(), colours[0].getForegroundColor());

        // The cursor at the end puts the picture after the text.
        editor.setSelection(editor.length());
        screen.findViewById(R.id.richedittext_image).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI uses the provider's authority, so the file path comes back from its DATA
        // column and becomes the ImageSpan's source.
        Shadows.shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.images/images/7")));
        ImageSpan[] images = editor.getText().getSpans(0, editor.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals(picture.getAbsolutePath(), images[0].getSource());

        // "pe.r" is a regular expression, so it marks "pear".
        search(screen, "pe.r");
        Editable text = editor.getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("pear", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());

        controller.pause().stop();
        String saved = read(new File(notes, "배.txt"));
        // Red is saved as an inline colour style around "배", written as #FF0000.
        assertTrue(saved, saved.contains("<span style=\"color:#FF0000;\">배</span>"));
        assertTrue(saved, saved.contains("<img src=\"" + picture.getAbsolutePath() + "\">"));
        // Search marks are background spans that are not saved with the note.
        assertFalse(saved, saved.contains("background-color"));
    }

    @Test
    public void toolMenuOpensTheFileInAnotherEditorAndReloadsIt() throws Exception {
        // The extras myfolder_activity sends for a text item of a folder.
        File file = new File(notes, "list.txt");
        // Written with a literal tag, to show that a plain file is not read as HTML.
        FileWriter writer = new FileWriter(file);
        writer.write("one <b>two</b>");
        writer.close();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), word_notebook.class);
        // "a_file" gives the path directly, "mimeType" set to "plain" keeps tags as text, and
        // "title" names the note.
        open.putExtra("a_file", file.getAbsolutePath());
        open.putExtra("mimeType", "plain");
        open.putExtra("title", "My list");
        word_notebook screen = Robolectric.buildActivity(word_notebook.class, open).setup().get();
        RichEditText editor = screen.findViewById(R.id.editor);
        // The tags show as typed, and a line break follows the loaded text.
        assertEquals("one <b>two</b>\n", editor.getText().toString());
        // A file from a folder has no word, so the word row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.SecondFrame).getVisibility());
        editor.getText().append("three");

        screen.findViewById(R.id.ivMenu).performClick();
        // The tool menu's "other editor" item.
        popupItem((ViewGroup) latestPopup().getContentView(), screen.getString(R.string.select_ext_editor)).performClick();
        ShadowActivity.IntentForResult view = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals("text/plain", view.intent.getType());
        // The file is handed out as text/plain through the app's own content provider, not as a
        // file path.
        assertEquals("com.jaldaren.provider", view.intent.getData().getAuthority());
        // The typed text is saved before the other editor starts, so it opens the latest version.
        assertEquals("one <b>two</b>\nthree", read(file)); // the other editor opens what was typed

        writer = new FileWriter(file);
        writer.write("changed elsewhere");
        writer.close();
        // Even a cancelled result reloads the file, so changes made in the other editor are shown.
        Shadows.shadowOf(screen).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
        assertEquals("changed elsewhere\n", editor.getText().toString());
    }

    @Test
    public void settingsScreenChangesThePaperOfTheNotebook() {
        word_notebook screen = Robolectric.buildActivity(word_notebook.class, wordNote("물", "water")).setup().get();
        EditText editor = screen.findViewById(R.id.editor);
        // The default paper shows black text.
        assertEquals(Color.BLACK, editor.getCurrentTextColor());

        screen.findViewById(R.id.ivMenu).performClick();
        popupItem((ViewGroup) latestPopup().getContentView(), screen.getString(R.string.setting)).performClick();
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is built from the intent the menu started, as the system would build
        // it.
        word_nbPreferences prefs = Robolectric.buildActivity(word_nbPreferences.class, settings.intent).setup().get();
        ListPreference theme = (ListPreference) prefs.findPreference("prefsTheme");
        ListPreference size = (ListPreference) prefs.findPreference("prefsFontSize");
        theme.setValue("0");
        size.setValue("24");
        // The settings screen writes to the "word_nbPreferences" file, which the notebook reads on
        // return.
        SharedPreferences stored = screen.getSharedPreferences("word_nbPreferences", Activity.MODE_PRIVATE);
        assertEquals("0", stored.getString("prefsTheme", null));

        // Coming back from settings, even cancelled, reapplies the stored values: theme "0" gives
        // white text, and size "24" is in sp.
        Shadows.shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Color.WHITE, editor.getCurrentTextColor());
        // getTextSize is in pixels, so dividing by scaledDensity gives back the 24 sp that was
        // chosen.
        assertEquals(24f, editor.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void searchMarksEveryRegexMatchAndReplacesEarlierMarks() {
        word_notebook screen = Robolectric.buildActivity(word_notebook.class, wordNote("사과", "apple")).setup().get();
        RichEditText editor = screen.findViewById(R.id.editor);
        // Positions: 사0 과1 space2 사3 자4 space5 과6 자7.
        editor.setText("사과 사자 과자");

        search(screen, "사.");      // the key is a regular expression
        // "사." matches "사과" at 0 and "사자" at 3, so two marks.
        assertEquals(2, editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class).length);
        search(screen, "과자");     // a new search clears the earlier marks
        BackgroundColorSpan[] marks = editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        // "과자" starts at 6.
        assertEquals(6, editor.getText().getSpanStart(marks[0]));
        search(screen, "(");        // a key that does not compile is not searched; the marks stay
        assertEquals(1, editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class).length);
        search(screen, "");         // an empty key only clears
        assertEquals(0, editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class).length);
    }
}
