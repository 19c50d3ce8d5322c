/*
 * Drives the study plan hub the way a user reaches it. openHub starts the launcher, clicks its
 * study plan button and builds the hub from the intent the launcher started, so the hub reads the
 * preferences and book state prepared before it. The helpers read the next started activity, the
 * serialized word map sent as the "HashObject" extra, and values chosen in number-picker dialogs.
 * The review tests set dates and scores on the first book entries, open the review screen with the
 * hub's intent, and check which of those entries the session selected, along with the packed
 * ItemInfo number that carries the day count and the score range.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.dorrorio.to_web_activity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The study plan hub, opened from the launcher's "Study plan" entry. */
@RunWith(RobolectricTestRunner.class)
public class studyplan_activityTest {
    /**
     * One day in milliseconds, used to back-date plan starts and study dates.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private studyplan_activity hub;
    private SharedPreferences prefs;

    /** The launcher, then its Study plan entry; the book is loaded as the app loads it. */
    static studyplan_activity openHub() {
        // The book is reset before the launcher is built, so the launcher's own start-up loads it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        Activity main = Robolectric.buildActivity(main_activity.class).setup().get();
        main.findViewById(R.id.btnStudyPlan).performClick();
        Intent entry = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(studyplan_activity.class, entry).setup().get();
    }

    /** A screen the activity started, as explain_activity or mission_activity receive it. */
    static Intent started(Activity from, Class<?> screen) {
        // Consumes the next started intent, so a second call reads the one started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A screen the hub opens after restoring the session on a worker thread. */
    static Intent startedLater(Activity from) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about two seconds in all), idling the main looper
        // each time so the worker's posted result can start the screen; returns null if nothing
        // has started.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> item(Intent explain) {
        // The word map the hub sends. Its ItemName, ItemInfo, ItemDateBy and ShowTitle entries are
        // what the tests check.
        return (HashMap<String, String>) explain.getSerializableExtra("HashObject");
    }

    static void pick(int value) {
        // Sets the first NumberPicker found in the latest dialog, then confirms with the positive
        // button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the first view of the type in child order, or null if
        // there is none.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Before
    public void setUp() {
        // Preferences are written before openHub so the hub reads them when it is created; a test
        // that needs other values writes them and calls openHub again.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("koreanmemo", 0);
        prefs.edit().putInt("syncscore_total1", 3).putInt("syncscore_total2", 34).commit(); // 1234
        hub = openHub();
    }

    private String text(int id) {
        return ((TextView) hub.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the popup item by position, not by title: 0 opens SettingActivity and 1 the read-me
     * web page.
     */
    private void option(int item) {
        hub.findViewById(R.id.optionmenu_shortcut).performClick();
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.ll_items);
        items.getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void levelAndScoreAreShownWithTheLevelTableAndTheOptions() {
        assertEquals("1234", text(R.id.tvScore));
        assertEquals("Beginner 5", text(R.id.tvLevel));
        hub.findViewById(R.id.tvLevel).performClick();
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hub.getString(R.string.level_name_title), shadowOf(levels).getTitle().toString());
        // The level table dialog lists each level with its threshold, for example the Beginner 2
        // line ending in score_beyond and 100.
        assertTrue(shadowOf(levels).getMessage().toString().contains(
                "Beginner 2" + hub.getString(R.string.score_beyond) + "100\n"));

        option(0);
        assertEquals(SettingActivity.class.getName(), started(hub, SettingActivity.class).getComponent().getClassName());
        option(1);
        assertEquals("read_me", started(hub, to_web_activity.class).getStringExtra("searchkey"));
    }

    @Test
    public void todaysWordsOpenThePlansCurrentUnit() throws Exception {
        // TOPIK 1 in units of 6 words a day, started 8 days ago: today is the 9th unit
        prefs.edit().putInt("m_nLearningObjectSelect", 4).putInt("m_nLearningQuality", 6)
                .putLong("m_beginningDate", System.currentTimeMillis() - 8 * DAY - 60000).commit();
        // The hub is rebuilt so it reads the plan values. Its button starts explain_activity only
        // after the session is restored on a worker thread, hence startedLater.
        hub = openHub();
        assertEquals("This day's words", text(R.id.btnCurLearningWord));
        hub.findViewById(R.id.btnCurLearningWord).performClick();
        Intent explain = startedLater(hub);
        assertEquals(explain_activity.class.getName(), explain.getComponent().getClassName());
        // The intent names a userdefined list with ItemInfo "0"; the words themselves are checked
        // after explain_activity builds the list.
        assertEquals("userdefined", item(explain).get("ItemName"));
        assertEquals("0", item(explain).get("ItemInfo"));

        // The expected unit is the TOPIK 1 plan list sorted the same way. Eight full days at 6
        // words a day have passed, so the 9th unit is entries 48 to 53 (8 × 6 = 48, exclusive end
        // 54). Sets are compared, so the order in the session list is not checked.
        List<Map<String, String>> topik1 = new ArrayList<>(VocabSession.getInstance().selectByPlan(4));
        VocabSession.getInstance().sortList(topik1, true, 0);
        Robolectric.buildActivity(explain_activity.class, explain).setup();
        assertEquals(new HashSet<>(topik1.subList(48, 54)), new HashSet<>(VocabSession.getInstance().getCurrentList()));
    }

    /** The review screen opened with a packed range lists the words it selects. */
    private List<Map<String, String>> review(Intent explain) {
        // Building explain_activity makes it select the words. Any intents still queued on the hub
        // are dropped, so the next started() reads only the next screen.
        Robolectric.buildActivity(explain_activity.class, explain).setup();
        shadowOf(hub).clearNextStartedActivities();
        return VocabSession.getInstance().getCurrentList();
    }

    @Test
    public void reviewWordsByPresetAndByTheCustomDialog() {
        List<Map<String, String>> words = WordBook.getInstance().getEntries();
        SimpleDateFormat day = new SimpleDateFormat("MM/dd", Locale.US);
        String tenDaysAgo = day.format(System.currentTimeMillis() - 10 * DAY);
        String twoDaysAgo = day.format(System.currentTimeMillis() - 2 * DAY);
        // Three entries get a "Da" date in MM/dd form and a score: old4 ten days ago with 4,
        // recent4 two days ago with 4, old6 ten days ago with 6.
        Map<String, String> old4 = words.get(0), recent4 = words.get(1), old6 = words.get(2);
        old4.put("Da", tenDaysAgo);
        old4.put("So", "4");
        recent4.put("Da", twoDaysAgo);
        recent4.put("So", "4");
        old6.put("Da", tenDaysAgo);
        old6.put("So", "6");

        // preset 1: not studied for 7 days, score 3 to 5
        hub.findViewById(R.id.btnReviewWord).performClick();
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        // The preset's list title becomes the review screen's ShowTitle.
        String title = shadowOf(presets).getItems()[1].toString();
        shadowOf(presets).clickOnItem(1);
        Intent explain = started(hub, explain_activity.class);
        assertEquals("reviewWord", item(explain).get("ItemName"));
        // ItemInfo packs min score + 50 in bits 16 to 23, max score + 50 in bits 8 to 15 and the
        // day count in bits 0 to 7; scores 3 to 5 over 7 days give 53, 55 and 7.
        assertEquals(String.valueOf((53 << 16) + (55 << 8) + 7), item(explain).get("ItemInfo"));
        assertEquals(title, item(explain).get("ShowTitle"));
        List<Map<String, String>> listed = review(explain);
        // Only old4 qualifies: recent4 was studied within the 7 days, and old6 scores above 5.
        assertTrue(listed.contains(old4));
        assertTrue(!listed.contains(recent4) && !listed.contains(old6));

        // the last entry: studied within 5 days, score 0 to 10
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = (LinearLayout) shadowOf(custom).getView();
        // In the custom dialog, child 1 holds the date choice with its day button, and child 3 the
        // score range with its minimum and maximum buttons at positions 1 and 3. Each button opens
        // a number picker.
        ViewGroup within = (ViewGroup) rows.getChildAt(1), score = (ViewGroup) rows.getChildAt(3);
        within.getChildAt(0).performClick();
        within.getChildAt(1).performClick();
        pick(5);
        score.getChildAt(1).performClick();
        pick(0);
        score.getChildAt(3).performClick();
        pick(10);
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        explain = started(hub, explain_activity.class);
        assertEquals("Within", item(explain).get("ItemDateBy"));
        // Packed as 50 + 0, 50 + 10 and 5 days.
        assertEquals(String.valueOf((50 << 16) + (60 << 8) + 5), item(explain).get("ItemInfo"));
        assertEquals("Review: 5 days, score 0 to 10", item(explain).get("ShowTitle"));
        // The custom choices are saved: mode 2 for "within", 5 days and a maximum score of 10.
        assertEquals(2, prefs.getInt("review_word_by", 0));
        assertEquals(5, prefs.getInt("review_word_day_in", 0));
        assertEquals(10, prefs.getInt("review_word_max", 0));
        listed = review(explain);
        // Now recent4, studied two days ago, is the only match, since the other two are ten days
        // old.
        assertTrue(listed.contains(recent4));
        assertTrue(!listed.contains(old4) && !listed.contains(old6));
    }

    @Test
    public void aPackedRangeKeepsMinusScoresAndAnUntickedRangeChecksNoScore() {
        // Three entries dated five days ago, with scores -3, -4 and 100.
        String fiveDaysAgo = new SimpleDateFormat("MM/dd", Locale.US).format(System.currentTimeMillis() - 5 * DAY);
        List<Map<String, String>> words = WordBook.getInstance().getEntries();
        String[] scores = {"-3", "-4", "100"};
        for (int i = 0; i < 3; i++) {
            words.get(i).put("Da", fiveDaysAgo);
            words.get(i).put("So", scores[i]);
        }
        // preset 0: not studied for 3 days, score -3 to 2, biased by 50 into its byte
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent explain = started(hub, explain_activity.class);
        // With the bias, -3 and 2 become 47 and 52, so a negative minimum still fits in its byte.
        assertEquals(String.valueOf((47 << 16) + (52 << 8) + 3), item(explain).get("ItemInfo"));
        List<Map<String, String>> listed = review(explain);
        // Only -3 lies inside -3 to 2; -4 is below it and 100 above it.
        assertTrue(listed.contains(words.get(0)));
        assertTrue(!listed.contains(words.get(1)) && !listed.contains(words.get(2)));

        // the custom dialog by day count, its score range unticked: bytes 0 and 252
        hub.findViewById(R.id.btnReviewWord).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = (LinearLayout) shadowOf(custom).getView();
        ((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        explain = started(hub, explain_activity.class);
        assertEquals(String.valueOf((252 << 8) + 3), item(explain).get("ItemInfo"));
        assertEquals("Review: 3 days", item(explain).get("ShowTitle"));
        // With no score check all three five-day-old words are listed, -4 and 100 included.
        assertTrue(review(explain).containsAll(words.subList(0, 3)));
    }
}
