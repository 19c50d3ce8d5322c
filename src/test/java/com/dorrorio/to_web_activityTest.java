/*
 * Robolectric tests for the web-dictionary lookup screen. Each test starts the screen with a
 * "searchkey" extra through start, then drives its spinner, ivMenu popup and dialogs. It checks
 * the URL the WebView last loaded, saved preferences and written files. The saved site list, the
 * loader's cached state and the shared WordBook singleton are cleared before and after every test,
 * so no test sees another's data.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class to_web_activityTest {

    @Before
    public void setUp() {
        // External storage is marked mounted so the webdict and classify directories used below
        // can be resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WordBook is a process-wide singleton, so resetting it keeps entries loaded by another
        // test out of this one.
        WordBook.getInstance().reset(null, false);
        clearUserList();
    }

    @After
    public void tearDown() {
        WordBook.getInstance().reset(null, false);
        clearUserList();
    }

    /** The webdict path is cached across tests, so a list saved by one test is removed here. */
    static void clearUserList() {
        // The saved file and the loader's cached entries are separate state, so both steps are
        // needed before a test can start from a known list.
        new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml").delete();
        WebDictionaryLoader.reset();
    }

    /** Starts the screen the way dictionary_activity and the word popups do: Bundle "searchkey". */
    static Activity start(String searchkey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), to_web_activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("searchkey", searchkey);
        intent.putExtras(bundle);
        // setup() runs the activity through create, start and resume. Idling the main looper
        // afterwards lets posted work, such as the first page load, finish before the caller
        // inspects the screen.
        Activity activity = Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static String loadedUrl(Activity activity) {
        // The shadow records the last URL handed to the WebView, so this reads what the screen
        // asked to load without any network access.
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** Taps the item whose title starts with this text in the menu the screen's ivMenu (or row) has just opened. */
    static void clickPopupItem(String title) {
        // Only the most recently shown popup window is searched, so this must follow directly
        // after the tap that opened the menu.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<TextView> texts = new ArrayList<>();
        collect(content, TextView.class, texts);
        for (TextView tv : texts) {
            // A prefix match lets a title shown with extra text after it still be found. The first
            // match in depth-first order wins.
            if (tv.getText().toString().startsWith(title)) {
                ((View) tv.getParent()).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test with the title that was looked for.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first walk that appends every view of the given type, the root included, in layout
     * order. Callers rely on this order, for example to take the first EditText as the word field
     * and the last as the meaning field.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    /**
     * Opens the overflow menu through the ivMenu view, then taps the item whose title is the
     * string resource titleRes.
     */
    static void menu(Activity activity, int titleRes) {
        activity.findViewById(R.id.ivMenu).performClick();
        clickPopupItem(activity.getString(titleRes));
    }

    @Test
    public void looksTheWordUpInTheChosenWebDictionary() {
        // The space in the key must reach the URL as %20 once the key is put into the entry's
        // source pattern with String.format.
        Activity activity = start("사랑 해");
        assertEquals("사랑 해", ((TextView) activity.findViewById(R.id.ItemName)).getText().toString());
        WebView webView = activity.findViewById(R.id.webView1);
        // With no saved choice, the first site in the list is the one loaded.
        assertEquals(String.format(WebDictionaryLoader.getEntry(0).getEffectiveSource(), "사랑%20해"), loadedUrl(activity));

        DictionaryEntry second = WebDictionaryLoader.getEntry(1);
        // The shift is set on the entry object itself before a finished page load is reported. The
        // scroll position checked below must equal this value.
        second.shift = 240;
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        Spinner spinner = activity.findViewById(R.id.webdict_spinner);
        // Choosing position 1 must reload with the second entry's pattern and store 1 under
        // m_nWebDictSelect.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(spinner.getSelectedItem(), second.name);
        assertEquals(String.format(second.getEffectiveSource(), "사랑%20해"), loadedUrl(activity));
        // The default passed is 0, so a missing key fails this check just like a wrong one.
        assertEquals(1, KoreanMemoUtils.getPreferences(activity).getInt("m_nWebDictSelect", 0));
        // Once loaded, the page is scrolled down by the dictionary's shift.
        assertEquals(240, webView.getScrollY());
        // Characters that would end the query or start a fragment are escaped too.
        assertEquals(String.format(second.getEffectiveSource(), "R%26D%20%231%3F"), loadedUrl(start("R&D #1?")));
    }

    @Test
    public void aBrokenSiteListOpensTheScreenWithNoSites() throws IOException {
        // An unterminated XML fragment is written where the site list is saved, so parsing it
        // fails.
        try (FileWriter writer = new FileWriter(new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml"))) {
            writer.write("<list><item name=");
        }
        // Without this reset the loader would keep its cached list and never read the broken file.
        WebDictionaryLoader.reset();
        Activity activity = start("사랑");
        // A list that fails to parse leaves the spinner empty and the screen still opens.
        assertEquals(0, ((Spinner) activity.findViewById(R.id.webdict_spinner)).getAdapter().getCount());
    }

    @Test
    public void readmeOpensTheBundledPage() throws Exception {
        // studyplan_activity's read-me menu item sends "read_me".
        Activity activity = start("read_me");
        // The key "read_me" bypasses the site list: the bundled asset page loads, the title shows
        // the readme string and the site spinner is hidden.
        assertEquals("file:///android_asset/readme_en.htm", loadedUrl(activity));
        assertEquals(activity.getString(R.string.readme), ((TextView) activity.findViewById(R.id.ItemName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.webdict_spinner).getVisibility());
        // All three bundled language variants must be in the assets with more than 100 bytes to
        // read. open throws if one is missing.
        for (String page : new String[]{"readme_en.htm", "readme_cn.htm", "readme.htm"})
            assertTrue(activity.getAssets().open(page).available() > 100);
    }

    @Test
    public void copiesTheClipboardToAWordBook() throws Exception {
        // A word book file in the user classify directory, holding one "word=meaning" line.
        File book = new File(KoreanMemoUtils.getUserClassifyDirectory(true), "my words");
        try (FileWriter writer = new FileWriter(book)) {
            writer.write("가다=to go\n");
        }
        CloudSync.sync();
        WordBook words = WordBook.getInstance();
        words.init(RuntimeEnvironment.getApplication(), null);
        // live is the map held inside WordBook, so the checks below see any change the screen
        // makes to it in place.
        Map<String, String> live = words.getEntries().get(0);
        String word = live.get("Kr");
        String userExplain = live.get("UsI");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text is expected to be filled in as the meaning in the dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "pasted meaning"));

        Activity activity = start(word);
        // Cancelling the dialog leaves the word as it was.
        menu(activity, R.string.put_on_classify);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave UsI exactly as it was before the dialog opened.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(userExplain, live.get("UsI"));

        menu(activity, R.string.put_on_classify);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        // In layout order, the first field holds the looked-up word and the last holds the pasted
        // text.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        assertEquals(word, fields.get(0).getText().toString());
        assertEquals("pasted meaning", fields.get(fields.size() - 1).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted after OK run before the entry and the file are read.
        ShadowLooper.idleMainLooper();
        assertEquals("pasted meaning", live.get("UsI"));
        // The file is read as UTF-8 because the word it must contain is Korean.
        String saved = new String(Files.readAllBytes(book.toPath()), "UTF-8");
        assertTrue(saved, saved.contains(word) && saved.contains("pasted meaning"));
    }

    @Test
    public void textSizeStepsAndIsKept() {
        Activity activity = start("사랑");
        WebView webView = activity.findViewById(R.id.webView1);
        // The starting zoom is read first, so the test does not depend on the default size.
        int zoom = webView.getSettings().getTextZoom();
        // This opens the menu and taps plus. The next two taps reuse the same open popup: plus,
        // then minus. That nets two steps up, and the check expects +3, so plus and minus are not
        // the same size. For example, starting at 100, three taps giving 103 would fit plus = 2
        // and minus = 1.
        menu(activity, R.string.word_plus);
        // The size items are sticky: the menu stays open for the next tap.
        clickPopupItem(activity.getString(R.string.word_plus));
        clickPopupItem(activity.getString(R.string.word_minus));
        assertEquals(zoom + 3, webView.getSettings().getTextZoom());

        // A fresh screen must start at the stored zoom, which shows the size is kept between
        // openings.
        Activity again = start("사랑");
        assertEquals(zoom + 3, ((WebView) again.findViewById(R.id.webView1)).getSettings().getTextZoom());
    }

    @Test
    public void editingTheSiteListReloadsTheSpinner() {
        Activity activity = start("사랑");
        // The editor is only checked as the started intent and is never run. The lines below write
        // its result by hand instead.
        menu(activity, R.string.edit_website_list);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(editWebDict_activity.class.getName(), next.getComponent().getClassName());

        // The editor saved a list with two enabled sites, and reset the loader.
        WebDictionaryLoader loader = new WebDictionaryLoader();
        // Every entry from index 2 on is disabled, so only the first two stay enabled.
        List<DictionaryEntry> list = loader.readEntries(activity, null);
        for (int i = 2; i < list.size(); i++)
            list.get(i).enabled = false;
        // The list is written to the same file the screen reads. The cache reset that follows
        // makes the next read use it.
        loader.writeEntries(new File(KoreanMemoUtils.getWebdictDirectory(true), "web_dictionary.xml"), list);
        WebDictionaryLoader.reset();
        // Delivering RESULT_OK for the editor's request makes the screen rebuild its spinner from
        // the new list. Only enabled sites appear, so there are 2, and the screen stays open.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);

        Spinner spinner = activity.findViewById(R.id.webdict_spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }
}
