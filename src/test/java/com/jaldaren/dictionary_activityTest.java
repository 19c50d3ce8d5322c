/*
 * Robolectric tests for dictionary_activity and the word-list search in editDictionary. Every test
 * sends the app's HTTP traffic through a local socket proxy set up by guardNetwork. The proxy
 * records the first line of each request and then hangs up or answers with reply. AsyncTask work
 * runs on the calling thread, and requests[0] counts it. Tests build screens from main_activity or
 * directly, type into the search box, drive the ivMenu popup and dialogs, and check the filtered
 * list, toasts, started intents, preferences and the user dictionary file. tearDown removes the
 * proxy settings, the executor override and the shared WordBook state.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.dorrorio.to_web_activity;
import com.words.koreans.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class dictionary_activityTest {
    /**
     * Counts tasks handed to the AsyncTask executor since guardNetwork. Tests read it to see when
     * the online lookup has started.
     */
    static final int[] requests = {0};
    /**
     * Request lines in arrival order. A copy-on-write list because the listener thread appends
     * while the test thread reads.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    static ServerSocket proxy;
    /** A body the proxy answers with, or null to hang up. */
    static String reply;

    /**
     * Translator's http requests go to a proxy on this machine that notes each request line and
     * hangs up (or answers with reply), so they fail at once and never leave the machine; AsyncTasks run on the calling
     * thread and are counted.
     */
    static void guardNetwork() throws IOException {
        // Port 0 lets the system choose a free port. The socket is bound to loopback only, with a
        // backlog of 5.
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        asked.clear();
        Thread listener = new Thread(() -> {
            try {
                // Loops until releaseNetwork closes the server socket. accept then throws, and the
                // empty catch ends the thread.
                while (true)
                    try (Socket s = proxy.accept()) {
                        // Only the first line is read: the request line, whose URL holds the query
                        // the tests check.
                        asked.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        // With reply null, the try-with-resources simply closes the socket, so the
                        // client sees the connection drop. Otherwise a bare HTTP/1.0 200 status
                        // with no headers precedes the body.
                        if (reply != null)
                            s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + reply).getBytes());
                    }
            } catch (IOException closed) {
            }
        });
        // A daemon thread, so a listener still blocked in accept cannot keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        // The JDK's HTTP client reads these system properties and sends its requests to the local
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        requests[0] = 0;
        // Each task is counted and then run at once on the thread that submits it.
        ShadowPausedAsyncTask.overrideExecutor(r -> { requests[0]++; r.run(); });
    }

    /** The request line of the last request, which the JDK may send twice after a hang-up. */
    static String lastAsked() {
        // Throws if no request has arrived yet, because the index would be -1.
        return asked.get(asked.size() - 1);
    }

    static void releaseNetwork() throws IOException {
        // Clearing the properties keeps later code from sending requests to the closed port.
        // Closing the socket ends the listener, and reset restores the default AsyncTask executor.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.close();
        reply = null;
        ShadowPausedAsyncTask.reset();
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        guardNetwork();
    }

    @After
    public void tearDown() throws IOException {
        releaseNetwork();
        WordBook.getInstance().reset(null, false);
    }

    /**
     * Builds an entry in the map form WordBook uses: "Kr" for the word and "Ch" for the meaning.
     */
    static Map<String, String> word(String kr, String ch) {
        Map<String, String> map = new HashMap<>();
        map.put("Kr", kr);
        map.put("Ch", ch);
        return map;
    }

    /** Opens the dictionary from the main screen's Dictionary button. */
    static Activity openFromLauncher() {
        Activity main = Robolectric.buildActivity(main_activity.class).setup().get();
        main.findViewById(R.id.btnDictionary).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(dictionary_activity.class.getName(), next.getComponent().getClassName());
        // The dictionary is built from the intent the Dictionary button started, as a user would
        // open it.
        return Robolectric.buildActivity(dictionary_activity.class, next).setup().get();
    }

    static List<String> words(ListView list) {
        List<String> out = new ArrayList<>();
        // Each adapter item is an entry map, and only its "Kr" word is collected.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((Map<String, String>) list.getAdapter().getItem(i)).get("Kr"));
        return out;
    }

    /** Taps the item titled text in the popup menu or choice row shown last. */
    static void tapPopupItem(String text) {
        // Only the latest popup window is searched, and the whole text must equal the wanted
        // title.
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (TextView tv : find(root, TextView.class, new ArrayList<>()))
            if (text.equals(tv.getText().toString())) {
                ((View) tv.getParent()).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no item " + text);
    }

    static void menu(Activity activity, int titleRes) {
        activity.findViewById(R.id.ivMenu).performClick();
        tapPopupItem(activity.getString(titleRes));
    }

    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static void pressEnter(View view) {
        // Only a key-down event is sent. Idling afterwards lets the screen's response, such as a
        // toast, appear.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingFiltersTheListAndANewWordIsLookedUpOnline() {
        Activity activity = openFromLauncher();
        ListView list = activity.findViewById(R.id.list5);
        EditText search = activity.findViewById(R.id.search_keyword);
        TextView result = activity.findViewById(R.id.show_content);
        // With an empty search box, every entry in WordBook is listed.
        assertEquals(WordBook.getInstance().getEntries().size(), list.getAdapter().getCount());

        // Setting the text filters the list at once. Enter only reports the match count in a
        // toast.
        search.setText("사랑");
        assertEquals(List.of("사랑", "사랑하다", "사랑해요"), words(list));
        pressEnter(search);
        assertEquals("Found 3 matches", ShadowToast.getTextOfLatestToast());

        // The web button looks the typed word up in the web dictionaries.
        activity.findViewById(R.id.btnWebCloud).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals("사랑", web.getExtras().getString("searchkey"));

        // No match: the list gives way to the online translation, asked for once the text has
        // stayed the same for 2 s. Here the request fails, and Google then gives no answer.
        search.setText("없는말");
        // A text with no match hides the list straight away.
        assertEquals(View.GONE, list.getVisibility());
        // Timing: after 1900 ms no task has run. Another 200 ms passes the 2000 ms mark, and
        // exactly one task runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, requests[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, requests[0]);
        // Korean text is sent with ko as the source language and en as the target.
        assertTrue(lastAsked(), lastAsked().contains("&sl=ko&tl=en&"));
        // The failed request leaves the result view hidden.
        assertEquals(View.GONE, result.getVisibility());
        // A result comes back through Translator's callback, (source, translation).
        ReflectionHelpers.callInstanceMethod(activity, "showGoogleResult",
                ClassParameter.from(String.class, "없는말"), ClassParameter.from(String.class, "no such word"));
        // The callback shows the translation under a "[Google]" line and makes the result view
        // visible.
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("[Google]\nno such word", result.getText().toString());
        // A late answer for a text no longer in the box is dropped.
        ReflectionHelpers.callInstanceMethod(activity, "showGoogleResult",
                ClassParameter.from(String.class, "사랑"), ClassParameter.from(String.class, "love"));
        // The answer for "사랑" is ignored because the box now holds a different text.
        assertEquals("[Google]\nno such word", result.getText().toString());

        // English text is put into Korean.
        search.setText("zebra crossing");
        // 2100 ms passes the 2 s wait in one step. English input reverses the direction to en into
        // ko.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(lastAsked(), lastAsked().contains("&tl=ko&sl=en&"));

        activity.findViewById(R.id.btnErase).performClick();
        // Erasing empties the box and brings back the full, visible list.
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(WordBook.getInstance().getEntries().size(), list.getAdapter().getCount());
    }

    @Test
    public void searchMatchRules() {
        WordBook book = WordBook.getInstance();
        // WordBook is loaded first, and the test entries are appended to its live list.
        book.init(RuntimeEnvironment.getApplication(), null);
        book.getEntries().add(word("AbC", "first"));      // same length: case is ignored
        book.getEntries().add(word("xAbCy", "second"));   // longer: case must match
        book.getEntries().add(word("xabcy", "third"));
        book.getEntries().add(word("Ab", "fourth"));      // shorter: never matches on the word
        book.getEntries().add(word("q", "has abc inside")); // the meaning shown is searched too
        Map<String, String> own = word("z", "none");
        own.put("UsI", "my abc");                          // searched when own meanings come first
        book.getEntries().add(own);
        // commit writes synchronously, so the screen built next starts with own meanings not
        // first.
        KoreanMemoUtils.getEditor(RuntimeEnvironment.getApplication()).putBoolean("user_priority", false).commit();

        Activity activity = Robolectric.buildActivity(dictionary_activity.class).setup().get();
        ListView list = activity.findViewById(R.id.list5);
        ((EditText) activity.findViewById(R.id.search_keyword)).setText("abc");
        // Applying the rules to "abc": "AbC" has the same length and matches without case. "xAbCy"
        // is longer and differs in case, so it fails. "xabcy" is longer and matches exactly. "Ab"
        // is shorter. "q" matches through its meaning. "z" is skipped because its own meaning is
        // not shown yet.
        assertEquals(List.of("AbC", "xabcy", "q"), words(list));
        assertEquals("Found 3 matches", ShadowToast.getTextOfLatestToast());

        // Priority: own meaning first; the search runs again over the meanings now shown.
        menu(activity, R.string.priority_user_classify);
        // Item 1 puts own meanings first, sets VocabSession.showUsi and stores the choice. The
        // search rerun then also finds "z" through "my abc".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(VocabSession.getInstance().showUsi);
        assertTrue(KoreanMemoUtils.getPreferences(activity).getBoolean("user_priority", false));
        assertEquals(List.of("AbC", "xabcy", "q", "z"), words(list));

        // The editor's search ignores case in the word and reads the dictionary meaning only.
        Activity editor = Robolectric.buildActivity(editDictionary.class).setup().get();
        ((EditText) editor.findViewById(R.id.search_keyword5)).setText("abc");
        // The editor ignores case inside longer words too, so "xAbCy" is now found. "z" is not,
        // because the editor reads only the "Ch" meaning. "Ab" is still too short.
        assertEquals(List.of("AbC", "xAbCy", "xabcy", "q"),
                words(((editDictionary) editor).getListView()));
    }

    @Test
    public void menuOpensTheOtherScreensAndKeepsTheChoices() {
        Activity activity = openFromLauncher();
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(activity);

        menu(activity, R.string.translateKC);
        assertEquals(translate_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.string.setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.string.edit_dictionary);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(editDictionary.class.getName(), edit.getComponent().getClassName());
        // The editor returns OK and the list is read again, with the current search.
        ((EditText) activity.findViewById(R.id.search_keyword)).setText("사랑");
        // The word is added to WordBook before the result arrives. The re-read list has 4 entries:
        // the three "사랑" matches from the first test plus "사랑니".
        WordBook.getInstance().getEntries().add(word("사랑니", "wisdom tooth"));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(4, ((ListView) activity.findViewById(R.id.list5)).getAdapter().getCount());

        menu(activity, R.string.speedscroll);
        // The read defaults to true, so false means the item stored the key as false.
        assertFalse(prefs.getBoolean("fastscrolld", true));

        activity.findViewById(R.id.btnDispMethod).performClick();
        tapPopupItem(activity.getString(R.string.dispShowCh));
        // The show-meaning choice from the display-method popup is stored as disp_method 1.
        assertEquals(1, prefs.getInt("disp_method", 2));

        // Row colours: a picked colour is kept, and the last item goes back to the defaults.
        menu(activity, R.string.setbackgroudcolor);
        // Item 2 opens a colour dialog whose OK stores white for rowcolor2. Item 4, the last,
        // removes the stored colour.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals(0xFFFFFFFF, prefs.getInt("rowcolor2", 0));
        menu(activity, R.string.setbackgroudcolor);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertFalse(prefs.contains("rowcolor2"));

        // Offline, Translation only says so.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen built next treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(dictionary_activity.class).setup().get();
        // Queued intents are cleared, so a null below means this menu tap started nothing.
        shadowOf(offline).clearNextStartedActivities();
        menu(offline, R.string.translateKC);
        assertEquals(null, shadowOf(offline).getNextStartedActivity());
        assertEquals(offline.getString(R.string.NetUnconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMeaningEditedInARowIsSavedAsAUserWord() throws Exception {
        Activity activity = openFromLauncher();
        ListView list = activity.findViewById(R.id.list5);
        ((EditText) activity.findViewById(R.id.search_keyword)).setText("사랑");
        ShadowLooper.idleMainLooper();
        // A tap on the icon at the end of the word opens the row's popup.
        TextView wordView = list.getChildAt(0).findViewById(R.id.ItemName);
        // Touching at x = width − 1 hits the right edge of the word view, where the row's icon
        // sits. Down and up share one timestamp, so the touch is a tap.
        long t = SystemClock.uptimeMillis();
        int x = wordView.getWidth() - 1, y = wordView.getHeight() / 2;
        wordView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wordView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        tapPopupItem(activity.getString(R.string.edit_name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // The second field in layout order is the meaning.
        fields.get(1).setText("deep love");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The file holds both the edited entry and other words such as "물=water", so the whole
        // dictionary is written out.
        File file = new File(KoreanMemoUtils.getDataDirectory(false), "user_dictionary_en.txt");
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.contains("사랑=deep love"));
        assertTrue(lines.contains("물=water"));
        // The dictionary is read from that file from now on.
        WordBook.getInstance().reset(null, false);
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        assertEquals("deep love", WordBook.getInstance().findEntry("사랑").get("Ch"));
    }

    @Test
    public void sharedTextOpensTheDictionaryOnIt() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "사랑해");
        // setPackage limits the activity query to this app.
        send.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> targets = new ArrayList<>();
        for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0))
            targets.add(info.activityInfo.name);
        // The dictionary must be among the app's activities that accept a plain-text share.
        assertTrue(targets.contains(dictionary_activity.class.getName()));

        Activity activity = Robolectric.buildActivity(dictionary_activity.class, send).setup().get();
        assertEquals("사랑해", ((EditText) activity.findViewById(R.id.search_keyword)).getText().toString());
        // The shared text becomes the search. Only "사랑해요" is listed: "사랑" is shorter than the key
        // and never matches on the word.
        assertEquals(List.of("사랑해요"), words(activity.findViewById(R.id.list5)));

        // A share without text closes the screen at once.
        Intent empty = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Only create() is run, and the screen is already finishing when it returns.
        assertTrue(Robolectric.buildActivity(dictionary_activity.class, empty).create().get().isFinishing());
    }
}
