/*
 * Robolectric tests for importing a word list from a cloud file into WordBook through
 * pickerDriveFile. Each test writes a file into CloudStorage's folder. importFrom then opens the
 * screen, sets the charset box and taps a service button. It runs the started CloudPickerActivity,
 * picks the file and hands the picker's result back to the screen. It then polls until the screen
 * finishes or shows a dialog. assertImported checks the result code and the two words written into
 * the book. A separate test calls the private detectCharset through reflection.
 */
package com.jaldaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrenex.WordBook;
import com.words.koreans.R;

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

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudPickerActivity;
import standin.cloud.CloudStorage;

/** Word-list import from Google Drive, OneDrive and Dropbox, started as myfolder_activity does. */
@RunWith(RobolectricTestRunner.class)
public class pickerDriveFileTest {
    /**
     * These are child indices in the row of service buttons, so this order must match the layout.
     */
    private static final int DRIVE = 0, ONEDRIVE = 1, DROPBOX = 2;
    private final Application app = RuntimeEnvironment.getApplication();
    private WordBook book;
    private String word1, word2;

    @Before
    public void setUp() {
        // The code under test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The book is reset and then initialised with the application, so each test starts from
        // the same entries; word1 and word2 are the Kr texts of entries 10 and 20.
        WordBook.getInstance().reset(null, false);
        book = WordBook.getInstance();
        book.init(app, null);
        List<Map<String, String>> entries = book.getEntries();
        word1 = entries.get(10).get("Kr");
        word2 = entries.get(20).get("Kr");
    }

    /**
     * The text is encoded in the named charset, so the import sees exactly these bytes;
     * CloudStorage.getFolder() is where the picker lists its files.
     */
    private void putInCloud(String name, String text, String charset) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(CloudStorage.getFolder(), name))) {
            out.write(text.getBytes(charset));
        }
    }

    /** Opens the screen, ticks the charset box if asked, taps a service and picks a file. */
    private pickerDriveFile importFrom(int service, String name, boolean askCharset) throws Exception {
        pickerDriveFile act = Robolectric.buildActivity(pickerDriveFile.class,
                new Intent(app, pickerDriveFile.class)).setup().get();
        // The charset box is found as a CheckBox child, and the service row as a child ViewGroup
        // whose first child is an ImageView. If no such row exists, buttons stays null and the
        // click below throws.
        ViewGroup root = act.findViewById(R.id.user_group_id);
        ViewGroup buttons = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof CheckBox)
                ((CheckBox) child).setChecked(askCharset);
            else if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ImageView)
                buttons = (ViewGroup) child;
        }
        buttons.getChildAt(service).performClick();
        ShadowLooper.idleMainLooper();
        // Drive's picker is taken from the application's started activities, while the other
        // services start it for a result on the screen. Delivery differs to match: Drive gets
        // onActivityResult with request code 3, the others get receiveResult.
        Intent pick = service == DRIVE ? shadowOf(app).getNextStartedActivity()
                : shadowOf(act).getNextStartedActivityForResult().intent;
        CloudPickerActivity picker = Robolectric.buildActivity(CloudPickerActivity.class, pick).setup().get();
        // The picker's list is the first child of its content view; clicking the row equal to name
        // sets the picker's result intent.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        Intent data = shadowOf(picker).getResultIntent();
        if (service == DRIVE)
            act.onActivityResult(3, Activity.RESULT_OK, data);
        else
            shadowOf(act).receiveResult(pick, Activity.RESULT_OK, data);
        // Polls up to 250 times at 20 ms, about 5 s, running main-looper work each time, until the
        // screen finishes or a dialog such as the charset question appears.
        for (int i = 0; i < 250 && !act.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return act;
    }

    private void assertImported(pickerDriveFile act, String name) {
        // A successful import returns RESULT_OK and makes the file name the current key. The bare
        // word1 line sets its Pk to "1", and the word2=my meaning line stores the meaning under
        // UsI.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(name, book.getCurrentKey());
        assertEquals(2, book.getWriteCount());
        assertEquals("1", book.findEntry(word1).get("Pk"));
        assertEquals("my meaning", book.findEntry(word2).get("UsI"));
    }

    @Test
    public void googleDriveImportsAUtf8WordList() throws Exception {
        putInCloud("drive list.txt", word1 + "\n" + word2 + "=my meaning\n", "UTF-8");
        assertImported(importFrom(DRIVE, "drive list.txt", false), "drive list.txt");
    }

    @Test
    public void oneDriveAsksTheCharsetWhenTheBoxIsTicked() throws Exception {
        // The file is EUC-KR and the box is ticked, so the screen asks for a charset; the test
        // clicks the EUC-KR position in file_charset_array and expects the same import as the
        // other services.
        putInCloud("korean.txt", word1 + "\n" + word2 + "=my meaning\n", "EUC-KR");
        pickerDriveFile act = importFrom(ONEDRIVE, "korean.txt", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> charsets = Arrays.asList(act.getResources().getStringArray(R.array.file_charset_array));
        shadowOf(dialog).clickOnItem(charsets.indexOf("EUC-KR"));
        assertImported(act, "korean.txt");
    }

    @Test
    public void dropboxImportsAGb18030WordList() throws Exception {
        putInCloud("gb.txt", word1 + "\n" + word2 + "=my meaning\n", "GB18030");
        assertImported(importFrom(DROPBOX, "gb.txt", false), "gb.txt");
    }

    @Test
    public void aFileThatIsNotAWordListIsRefused() throws Exception {
        // Text that holds none of the book's words ends the screen with RESULT_CANCELED and the
        // not_text_data toast.
        putInCloud("letter.txt", "Dear friend, this is a letter.\n", "UTF-8");
        pickerDriveFile act = importFrom(DROPBOX, "letter.txt", false);
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertEquals(act.getString(R.string.not_text_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void charsetDetectionFindsEachCharsetAndRewindsTheStream() throws Exception {
        Method detect = pickerDriveFile.class.getDeclaredMethod("detectCharset", BufferedInputStream.class);
        detect.setAccessible(true);
        // The screen is only constructed, with no lifecycle run, which is enough for calling
        // detectCharset directly.
        pickerDriveFile act = Robolectric.buildActivity(pickerDriveFile.class).get();
        // "x" plus 300 copies of four syllables is 1 + 3600 bytes in UTF-8. The first 512-byte
        // chunk holds the 1 ASCII byte and 170 whole syllables, which fill 511 bytes, plus the
        // first byte of syllable 171.
        StringBuilder korean = new StringBuilder("x");
        for (int i = 0; i < 300; i++)
            korean.append("사과학교");
        // One ASCII byte first, so a 3-byte character is cut at the 512-byte chunk boundary.
        String[][] cases = {{korean.toString(), "UTF-8"}, {"學校=school\n蘋果=apple\n", "BIG5"},
                {"学校=school\n人=person\n", "GBK"}, {korean.substring(1), "GB18030"}};
        for (String[] c : cases) {
            byte[] bytes = c[0].getBytes(c[1]);
            BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
            // The returned name must equal the charset used to encode, as a string.
            assertEquals(c[1], detect.invoke(act, in));
            // Reading the full length afterwards must return every original byte, so detection has
            // to leave the stream back at its start.
            byte[] again = new byte[bytes.length];
            assertEquals(bytes.length, in.read(again, 0, bytes.length));
            assertArrayEquals(bytes, again);
        }
    }
}
