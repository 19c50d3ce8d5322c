/*
 * Drives the speech player screen under Robolectric against a word list that setUp selects through
 * the session singleton before any player is built. start() builds the activity, reports the
 * shadow text-to-speech engine as ready and switches to the device voice. click and the other
 * helpers idle the main looper afterwards, so work the player posts has run before each assertion.
 * Speech is checked through the shadow engine's spoken-text list, and the end of a word is
 * simulated by reporting its utterance marker as done. The tests cover the transport buttons, the
 * settings panel and the preferences it saves, score and star marks, the word-count and timer
 * countdowns, and text clean-up before speaking.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.belrevel.StarSwatch;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The speech player, opened by explain_activity's speech button on a list of two-letter words. */
@RunWith(RobolectricTestRunner.class)
public class speech_dictionaryTest {
    private ActivityController<speech_dictionary> controller;
    private speech_dictionary activity;
    private ShadowTextToSpeech tts;
    /**
     * The session's current list as selected in setUp, and n its size, which the "position/total"
     * counter text is checked against.
     */
    private List<Map<String, String>> words;
    private int n;

    @Before
    public void setUp() {
        // Storage is reported as mounted, and the cached notes path and the session singleton are
        // cleared, so each test rebuilds them instead of inheriting state from an earlier test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(KoreanMemoUtils.class, "notesPath", null);
        ReflectionHelpers.setStaticField(VocabSession.class, "instance", null);
        WordBook.getInstance().reset(null, false);
        // Registers Korean as an available language with the shadow engine, so a language query
        // for it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        // As explain_activity builds its list before its speech button starts the player.
        Activity explain = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(explain, null);
        // Filters and the filter mask are cleared first, so only the number-mode selection with 2
        // decides the list. The maps in words are the ones the player reads, which is why editing
        // one before start() changes what is spoken.
        VocabSession.getInstance().resetFilters();
        VocabSession.getInstance().resetFilterMask();
        VocabSession.getInstance().setNumber(2);
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eNumber);
        words = VocabSession.getInstance().getCurrentList();
        n = words.size();
    }

    private void start() {
        // setup() creates, starts and resumes the activity before the engine is touched.
        controller = Robolectric.buildActivity(speech_dictionary.class,
                new Intent(RuntimeEnvironment.getApplication(), speech_dictionary.class)).setup();
        activity = controller.get();
        // The last engine created is the player's. Calling its init listener with SUCCESS reports
        // it as ready, as a real engine would after start-up.
        tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(R.id.RBByTTS); // the device's text-to-speech, not the online voice
    }

    /**
     * Every UI action goes through here so the main looper is drained afterwards; handlers the
     * player posts would otherwise not have run by the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The form of a word that is expected to be spoken or shown: its "Kr" field with tags
     * stripped.
     */
    private String kr(int index) {
        return KoreanMemoUtils.stripTags(words.get(index).get("Kr"));
    }

    /** The engine reports the marker queued after the word at index as spoken. */
    private void wordDone(int index) {
        tts.getUtteranceProgressListener().onDone("@" + index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Matches items by their visible title in the latest popup. Every matching item is clicked,
     * not just the first, and the looper is idled once afterwards.
     */
    private void tapMenuItem(int titleRes) {
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup items = root.findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++)
            if (activity.getString(titleRes).equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString()))
                items.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects depth-first in child order, so index 1 of the result is the second swatch in layout
     * order.
     */
    private static List<StarSwatch> swatches(View view, List<StarSwatch> found) {
        if (view instanceof StarSwatch) found.add((StarSwatch) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                swatches(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    @Test
    public void playPauseStopAndMoveThroughTheWords() {
        start();
        click(R.id.ivPlay);
        assertEquals(Arrays.asList(kr(0), kr(0)), tts.getSpokenTextList()); // twice by default
        // While playing, the single-word speech button is hidden; pausing brings it back.
        assertEquals(View.GONE, visibility(R.id.btnSpeech));
        wordDone(0);
        // The counter is one-based: once index 0 is done the player moves to index 1 and shows
        // "2/n".
        assertEquals("2/" + n, text(R.id.tvNumWords));
        assertEquals(kr(1), tts.getLastSpokenText());
        click(R.id.ivPlay); // pause
        assertTrue(tts.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.btnSpeech));

        // Next and Previous step by one word; the two end buttons jump to the last word and the
        // first word.
        click(R.id.ivNext);
        assertEquals("3/" + n, text(R.id.tvNumWords));
        click(R.id.ivPrevious);
        assertEquals("2/" + n, text(R.id.tvNumWords));
        click(R.id.ivForward2end);
        assertEquals(n + "/" + n, text(R.id.tvNumWords));
        click(R.id.ivBackward2start);
        assertEquals(kr(0), text(R.id.ItemName));
        ((SeekBar) activity.findViewById(R.id.seekBarWords)).setProgress(5);
        assertEquals(kr(5), text(R.id.ItemName));
        click(R.id.btnSpeech); // this word once
        assertEquals(kr(5), tts.getLastSpokenText());
        // QUEUE_FLUSH means this single word replaces anything already queued instead of waiting
        // behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());

        // Play after a manual pick speaks again; Stop then halts the engine.
        click(R.id.ivPlay);
        assertFalse(tts.isStopped());
        click(R.id.ivStop);
        assertTrue(tts.isStopped());
    }

    @Test
    public void offlineTheOnlineVoiceFallsBackToTheDeviceForEveryWord() {
        // With no active network the online voice is selected but cannot be reached, yet both
        // words are still spoken by the device engine, each twice.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        click(R.id.RBByWeb);
        click(R.id.ivPlay);
        wordDone(0);
        assertEquals(Arrays.asList(kr(0), kr(0), kr(1), kr(1)), tts.getSpokenTextList());
    }

    @Test
    public void settingsPanelPlayStyleRepeatDelayAndDisplay() {
        start();
        // The settings button swaps the player frame for the scroll frame. The device-voice group
        // stays visible because start() chose the device voice.
        click(R.id.btnHideSetting);
        assertEquals(View.VISIBLE, visibility(R.id.ScrollFrame));
        assertEquals(View.GONE, visibility(R.id.PlayerFrame));
        assertEquals(View.VISIBLE, visibility(R.id.tts_group));
        click(R.id.radioButton1); // one word at a time
        // One plus press on each: the repeat goes from the default 2 to 3, and the delay, shown in
        // seconds with two decimals as "1.00", is saved below as 1000 ms.
        click(R.id.btnForeachPlus);
        click(R.id.btnWordDelayPlus);
        assertEquals("3", text(R.id.btnForeachValue));
        assertEquals("1.00", text(R.id.btnWordDelayValue));
        // Back from the settings panel returns to the player instead of leaving the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, visibility(R.id.PlayerFrame));

        click(R.id.ivPlay);
        assertEquals(Arrays.asList(kr(0), kr(0), kr(0)), tts.getSpokenTextList());
        wordDone(0); // one word only
        // In one-word style playback stops after the current word, so the counter still shows
        // "1/n".
        assertTrue(tts.isStopped());
        assertEquals("1/" + n, text(R.id.tvNumWords));
        click(R.id.ivNext); // speaks the next word by itself
        assertEquals(kr(1), tts.getLastSpokenText());

        // The dispShowCh display choice hides the word name (INVISIBLE keeps its space); each
        // switch tag then toggles its own field.
        click(R.id.btnSDispMethod);
        tapMenuItem(R.string.dispShowCh);
        assertEquals(View.INVISIBLE, visibility(R.id.ItemName));
        click(R.id.ItemInfoSwitchTag);
        assertEquals(View.INVISIBLE, visibility(R.id.ItemInfo));
        click(R.id.ItemNameSwitchTag);
        assertEquals(View.VISIBLE, visibility(R.id.ItemName));

        // The options popup is opened through onKeyUp with the menu key. Its hidesetting item
        // opens the settings panel, and its setting item starts SettingActivity.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        tapMenuItem(R.string.hidesetting);
        assertEquals(View.VISIBLE, visibility(R.id.ScrollFrame));
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        tapMenuItem(R.string.setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Settings are read back after pause and stop, matching the choices above: style 0 from
        // radioButton1, repeat 3, delay 1000 ms, display method 1, and the device voice chosen in
        // start().
        controller.pause().stop();
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(activity);
        assertEquals(0, prefs.getInt("tts_nStyle", -1));
        assertEquals(3, prefs.getInt("tts_nRepeat", -1));
        assertEquals(1000, prefs.getInt("tts_nDelay", -1));
        assertEquals(1, prefs.getInt("spd_disp_method", -1));
        assertFalse(prefs.getBoolean("UseWebSpeak", true));
    }

    @Test
    public void marksChangeTheScoreStarAndForgottenList() {
        start();
        Map<String, String> word = words.get(0);
        // Each heard mark raises the score by one, here from 0 to 2, and stamps the date with the
        // book's update date.
        click(R.id.tvHeard);
        click(R.id.tvHeard);
        assertEquals("2", word.get("So"));
        assertEquals(WordBook.getInstance().updateDate(), word.get("Da"));
        click(R.id.tvForget); // a known word drops to 0
        assertEquals("0", word.get("So"));
        click(R.id.tvForget); // then below
        assertEquals("-1", word.get("So"));
        // A score below 0 puts the word in the forgotten list, which the time-up line counts as
        // name_forget:1.
        assertTrue(text(R.id.ItemTimeUp).contains(activity.getString(R.string.name_forget) + ":1"));
        // Familiar sets the score to 20 and the date to the infinity sign, and takes the word off
        // the forgotten list.
        click(R.id.tvFamiliar);
        assertEquals("20", word.get("So"));
        assertEquals("\u221e", word.get("Da"));
        assertFalse(text(R.id.ItemTimeUp).contains(activity.getString(R.string.name_forget)));

        // A long click toggles the star between 3 and 0. A plain click opens a swatch picker,
        // where the second swatch sets star 2.
        activity.findViewById(R.id.tvStar).performLongClick();
        assertEquals("3", word.get("Mk"));
        activity.findViewById(R.id.tvStar).performLongClick();
        assertEquals("0", word.get("Mk"));
        click(R.id.tvStar);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        swatches(picker, new ArrayList<>()).get(1).performClick(); // star 2
        assertEquals("2", word.get("Mk"));

        // Known words (score 20 and up) are skipped when asked.
        click(R.id.ivNext);
        // Word 1 is marked familiar (score 20). With skip ticked and playback from the start,
        // finishing word 0 goes straight to word 2.
        click(R.id.tvFamiliar);
        click(R.id.chkSkipKnows);
        click(R.id.ivBackward2start);
        click(R.id.ivPlay);
        wordDone(0);
        assertEquals(kr(2), tts.getLastSpokenText());

        // Word 2 is forgotten, so Back shows a dialog that lists it by its raw "Kr" text followed
        // by a space. The dialog's positive button closes the screen.
        click(R.id.tvForget);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(words.get(2).get("Kr") + " "));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Close
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void countdownByWordCountEndsThePage() {
        start();
        String page = activity.getString(R.string.timelimit_count) + ":";
        // Limit by word count: 48 minus presses bring the words per page down to 2.
        click(R.id.cbSpeechTimeLimit);
        click(R.id.RBCounter);
        for (int i = 0; i < 48; i++)
            click(R.id.btnWordTimeLimitMinus);
        assertEquals("2", text(R.id.btnWordTimeLimitValue)); // 2 words a page
        click(R.id.ivPlay);
        // The time-up line counts words on the page from 1: "1/2" on the first word and "2/2" once
        // word 0 is done.
        assertTrue(text(R.id.ItemTimeUp).startsWith(page + "1/2"));
        wordDone(0);
        assertTrue(text(R.id.ItemTimeUp).startsWith(page + "2/2"));
        click(R.id.tvForget);
        wordDone(1); // the page is over: playback stops and lists the forgotten word
        assertTrue(tts.isStopped());
        assertEquals("2/" + n, text(R.id.tvNumWords));
        // Pressing it empties the forgotten list, so name_forget drops out of the time-up line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Clear
        ShadowLooper.idleMainLooper();
        assertFalse(text(R.id.ItemTimeUp).contains(activity.getString(R.string.name_forget)));

        // Play after a finished page shows the speak_play_nextgroup toast and starts the next page
        // at index 2, with the page count back at "1/2".
        click(R.id.ivPlay); // the next page
        assertEquals(activity.getString(R.string.speak_play_nextgroup), ShadowToast.getTextOfLatestToast());
        assertEquals(kr(2), tts.getLastSpokenText());
        assertTrue(text(R.id.ItemTimeUp).startsWith(page + "1/2"));
    }

    @Test
    public void countdownByTimeStopsWhenTheTimeIsUp() {
        start();
        String left = activity.getString(R.string.timelimit_time);
        click(R.id.cbSpeechTimeLimit);
        click(R.id.RBTimer);
        assertEquals(View.VISIBLE, visibility(R.id.tts_group)); // speed and pitch stay for the device voice
        // Two minus presses set the time limit to one minute, "01:00".
        click(R.id.btnWordTimeLimitMinus);
        click(R.id.btnWordTimeLimitMinus);
        assertEquals("01:00", text(R.id.btnWordTimeLimitValue));
        click(R.id.ivPlay);
        // The countdown follows the main looper's clock: 20 s of looper time leaves 00:40, and
        // pausing keeps that remainder.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        click(R.id.ivPlay); // pause: the time left is kept
        assertTrue(text(R.id.ItemTimeUp), text(R.id.ItemTimeUp).startsWith(left + " 00:40"));
        click(R.id.ivPlay);
        // After resuming, 39 s leaves 1 s, so playback goes on. Two more seconds pass zero: the
        // display shows 00:00 and the engine is stopped.
        ShadowLooper.idleMainLooper(39, TimeUnit.SECONDS);
        assertFalse(tts.isStopped());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(R.id.ItemTimeUp).startsWith(left + " 00:00"));
        assertTrue(tts.isStopped());
        assertEquals(60000, VocabSession.getInstance().getLastTime()); // the next run has the full minute
    }

    @Test
    public void hyphensAndAccentsAreSpokenAsTheyRead() {
        // The hyphen between Korean syllables is spoken as a space, while the accented letter is
        // kept as it is.
        words.get(0).put("Kr", "가-나 café");
        start();
        click(R.id.btnSpeech);
        assertEquals("가 나 café", tts.getLastSpokenText());
    }
}
