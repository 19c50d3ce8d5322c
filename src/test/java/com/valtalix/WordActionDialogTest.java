package com.valtalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belnovio.WordListAdapter;
import com.belrenex.WordBook;
import com.belrevel.StarSwatch;
import com.dorrorio.to_web_activity;
import com.jaldaren.word_notebook;
import com.ralrodor.CloudSync;
import com.words.koreans.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The word action popup, opened from the trailing icon of a word row as on the dictionary screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WordActionDialogTest {
    private Activity activity;
    private ListView listView;
    private Map<String, String> word;
    private File book;
    private final List<Object[]> edits = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it resolved in a static map, but each test has its own
        // external storage directory.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(KoreanMemoUtils.class, "notesPath", null);
        WordBook.getInstance().reset(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(activity, null);
        book = new File(KoreanMemoUtils.getUserClassifyDirectory(true), "nouns");
        FileWriter writer = new FileWriter(book);
        writer.write("가다=to go\n");
        writer.close();
        CloudSync.sync();
        // As dictionary_activity builds its list: every entry, edits allowed, words read-only.
        listView = new ListView(activity);
        activity.setContentView(listView);
        WordListAdapter adapter = new WordListAdapter(activity, WordBook.getInstance().getEntries(), 14f);
        adapter.setPopupTouchListener(true, false, (flags, map, extra) -> edits.add(new Object[]{flags, map, extra}));
        listView.setAdapter(adapter);
        ShadowLooper.idleMainLooper();
        word = WordBook.getInstance().getEntries().get(0);
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** Taps the icon at the end of the first row's word, then the popup item titled itemRes. */
    private void chooseFromPopup(int itemRes) {
        TextView wordView = listView.getChildAt(0).findViewById(R.id.ItemName);
        int x = wordView.getWidth() - 1, y = wordView.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        wordView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wordView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ActionMenuTest.tapItem(activity.getString(itemRes));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void editTheMeaning() {
        chooseFromPopup(R.string.edit_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The word (read-only here) and the dictionary meaning.
        assertEquals(2, fields.size());
        fields.get(1).setText("to walk slowly");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("to walk slowly", word.get("Ch"));
        assertEquals(1, edits.size());
        assertEquals(2, edits.get(0)[0]);
        assertTrue(edits.get(0)[1] == word);
    }

    @Test
    public void putTheWordInAWordBook() throws Exception {
        int size = WordBook.getInstance().getEntries().size();
        String id = word.get("ID");
        chooseFromPopup(R.string.put_on_classify);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // The book names the dictionary word; the dictionary keeps one entry under its old ID.
        assertTrue(read(book).endsWith("\n" + word.get("Kr")));
        assertEquals(size, WordBook.getInstance().getEntries().size());
        assertEquals(id, word.get("ID"));
    }

    @Test
    public void openTheNoteAndLookUpOnTheWeb() {
        chooseFromPopup(R.string.notebook);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // TEXT
        ShadowLooper.idleMainLooper();
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals(word_notebook.class.getName(), note.getComponent().getClassName());
        assertEquals(word.get("Kr"), note.getStringExtra("a_name"));
        assertEquals(word.get("Ch"), note.getStringExtra("a_info"));

        chooseFromPopup(R.string.notebook);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // WORD
        ShadowLooper.idleMainLooper();
        Intent docx = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, docx.getAction());
        assertEquals("content", docx.getData().getScheme());
        assertTrue(new File(KoreanMemoUtils.getNotesDirectory(false), KoreanMemoUtils.stripTags(word.get("Kr")) + ".docx").length() > 0);

        chooseFromPopup(R.string.dictionary);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals(Html.fromHtml(word.get("Kr"), 0).toString(), web.getStringExtra("searchkey"));
    }

    @Test
    public void copyAWebWordToAWordBookWithAStar() throws Exception {
        // As to_web_activity copies a word the word list does not hold.
        Map<String, String> copied = new HashMap<>();
        copied.put("Kr", "새말");
        copied.put("Ch", "new word");
        new WordActionDialog(activity).showCopyDialog(copied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (ImageView iv : find(dialog.getWindow().getDecorView(), ImageView.class, new ArrayList<>()))
            if (iv.hasOnClickListeners()) iv.performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(picker, StarSwatch.class, new ArrayList<>()).get(1).performClick(); // star 2
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(read(book).endsWith("\n새말=new word"));
        Map<String, String> added = WordBook.getInstance().findEntry("새말");
        assertNotNull(added);
        assertEquals("2", added.get("Mk"));
    }
}
