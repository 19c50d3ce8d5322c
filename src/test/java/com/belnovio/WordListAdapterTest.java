/*
 * Drives WordListAdapter under Robolectric. setUp resets the WordBook singleton, loads it for a
 * fresh activity and turns both web speech flags off. It then selects every word into
 * VocabSession's current list and shows that list in a ListView with score, date and stars on.
 * Each test acts on views of the first visible row and checks the result on the shared word map,
 * the speech shadow, the popup or dialogs the row opens, or the listener counter.
 */
package com.belnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.belrevel.StarSwatch;
import com.valtalix.CustomNumberPicker;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Word rows as the word list screen (explain_activity) builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class WordListAdapterTest {
    private Activity activity;
    private ListView listView;
    private WordListAdapter adapter;
    private Map<String, String> word;
    /**
     * Counts calls to the adapter's update listener; editScoreAndDate expects exactly one after
     * its whole edit is confirmed.
     */
    private int updates = 0;

    @Before
    public void setUp() {
        // Storage is reported mounted and Korean is reported available on the speech engine before
        // the book and adapter are created, so both see these states from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        // reset drops whatever an earlier test loaded, and init then loads the book again for this
        // activity.
        WordBook.getInstance().reset(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook.getInstance().init(activity, null);
        // Both web speech flags are committed false, so the speech button is expected to use the
        // local TextToSpeech shadow.
        KoreanMemoUtils.getEditor(activity).putBoolean("UseWebSpeak", false).putBoolean("web_chinese_snd", false).commit();
        // eAny selects the whole book; the adapter and word both come from this same current list,
        // so a change made through row 0 shows up in word.
        VocabSession.getInstance().selectByMode(VocabSession.ListMode.eAny);
        listView = new ListView(activity);
        activity.setContentView(listView);
        adapter = new WordListAdapter(activity, VocabSession.getInstance().getCurrentList(), 14f);
        adapter.setDisplayMode(2, false);
        adapter.setSoundOptions(false, false, KoreanMemoUtils.isNetworkConnected(activity));
        adapter.setShowScore(true, false);
        adapter.setShowDate(true, false);
        adapter.setShowStars(true, false);
        listView.setAdapter(adapter);
        // From here on, each notification the adapter sends to this listener increments updates.
        adapter.setUpdateListener(() -> updates++);
        ShadowLooper.idleMainLooper();
        // Row 0 shows this map, so tests read their results from it.
        word = VocabSession.getInstance().getCurrentList().get(0);
    }

    /**
     * Idles the main looper first so any pending layout or redraw after a change has run, then
     * looks up the view inside list child 0, the first visible row.
     */
    private <T extends View> T rowView(int id) {
        ShadowLooper.idleMainLooper();
        return listView.getChildAt(0).findViewById(id);
    }

    /**
     * Depth-first walk that adds the view itself and then every descendant that is an instance of
     * type, in layout order; it returns the same list so callers can chain get(n).
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Clicks the button and idles the looper so its handlers and any dismissal have run before the
     * test checks state.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void speakTheWord() {
        rowView(R.id.ItemSpeechBtn).performClick();
        // The spoken text comes from the most recently created TextToSpeech instance and must
        // equal the word's "Kr" value exactly.
        assertEquals(word.get("Kr"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void speakAnEnglishWordWithoutTheUsVoice() {
        // Only Korean is on the engine, so the ASCII word falls back to the Korean voice.
        word.put("Kr", "hello");
        rowView(R.id.ItemSpeechBtn).performClick();
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void setTheStar() {
        rowView(R.id.ivStar).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // find returns swatches in layout order, so index 1 is the second swatch, which must store
        // "2" in the word.
        find(picker, StarSwatch.class, new ArrayList<>()).get(1).performClick(); // star 2
        assertEquals("2", word.get("Mk"));
        // A long press clears a mark, and the next one sets mark 3.
        rowView(R.id.ivStar).performLongClick();
        assertEquals("0", word.get("Mk"));
        rowView(R.id.ivStar).performLongClick();
        assertEquals("3", word.get("Mk"));
    }

    @Test
    public void editScoreAndDate() {
        rowView(R.id.ItemNumber).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<Button> buttons = find(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>());
        // Buttons without an id are taken as the row dialog's own buttons. The first such button
        // is the score button, and every later one overwrites date, so date ends as the last of
        // them.
        Button score = null, date = null;
        for (Button b : buttons) {
            if (b.getId() == View.NO_ID && score == null) score = b;
            else if (b.getId() == View.NO_ID) date = b;
        }
        score.performClick();
        AlertDialog scorePicker = ShadowAlertDialog.getLatestAlertDialog();
        // The first number picker in the score dialog is set straight to 7, and the positive
        // button then confirms it.
        find(scorePicker.getWindow().getDecorView(), CustomNumberPicker.class, new ArrayList<>()).get(0).setValue(7);
        click(scorePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7", score.getText().toString());
        date.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Months are zero-based here, so 4 is May and the date button should read 05/17; the
        // current year is kept.
        datePicker.updateDate(now.get(java.util.Calendar.YEAR), 4, 17);
        click(datePicker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("05/17", date.getText().toString());
        // After the outer dialog is confirmed, the word holds both values, the listener has fired
        // once, and the row's number view shows score and date on two lines.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("7", word.get("So"));
        assertEquals("05/17", word.get("Da"));
        assertEquals(1, updates);
        assertEquals("7\n05/17", ((TextView) rowView(R.id.ItemNumber)).getText().toString());
    }

    @Test
    public void showTheHiddenMeaning() {
        // Mode 0 with true starts the row with its info view gone; each click on the switch tag
        // toggles it.
        adapter.setDisplayMode(0, true);
        assertEquals(View.GONE, rowView(R.id.ItemInfo).getVisibility());
        rowView(R.id.ItemSwitchTag).performClick();
        assertEquals(View.VISIBLE, rowView(R.id.ItemInfo).getVisibility());
        rowView(R.id.ItemSwitchTag).performClick();
        assertEquals(View.GONE, rowView(R.id.ItemInfo).getVisibility());
    }
}
