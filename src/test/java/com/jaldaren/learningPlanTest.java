/*
 * Robolectric tests drive the learningPlan screen through its own widgets and then check what it
 * stores in shared preferences, which words the session picks for today, when Back asks to save,
 * how named plan slots work, and how the reminder alarm is set. The controls covered are spinners,
 * radio buttons, number-picker dialogs, date and time pickers and the popup menu. Every test
 * begins in openPlan, which sets up main_activity before the plan screen so the book is already
 * loaded. The helpers confirm each dialog and then run the main looper, so any work the dialog
 * queued has finished before a test asserts.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.lorvirio.AlarmReceiver;
import com.ralrodor.CloudSync;
import com.words.koreans.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The learning plan, opened from the study plan's "Plan" button (a plain Intent). */
@RunWith(RobolectricTestRunner.class)
public class learningPlanTest {
    /**
     * Rebuilt before each test; some tests replace it with a new activity to see what the previous
     * one saved.
     */
    private learningPlan plan;

    @Before
    public void openPlan() {
        // Storage must report mounted before main_activity loads the book, and resetting the
        // WordBook singleton drops whatever an earlier test left in it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().reset(null, false);
        Robolectric.buildActivity(main_activity.class).setup(); // loads the book, as the app does
        // Built after main_activity, so the plan screen finds the book already loaded.
        plan = Robolectric.buildActivity(learningPlan.class).setup().get();
    }

    /**
     * Depth-first search that tests the root itself first and returns the first view of the given
     * type, or null when none is found; the callers rely on that first match being the dialog's
     * only picker or text field.
     */
    private static <T extends View> T find(View root, Class<T> type) {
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

    /** Opens a range picker with the button and picks the value. */
    private void pick(int button, int value) {
        // Clicks the button, takes the newest AlertDialog and sets its first NumberPicker;
        // NumberPicker clamps values outside its range, so an out-of-range value would silently
        // pick the nearest end.
        plan.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        ok(dialog);
    }

    /**
     * The positive click fires the dialog's listener; idling the looper lets anything that
     * listener posted run before the caller asserts.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) plan.findViewById(id)).getText().toString();
    }

    /**
     * Opens the popup from the menu icon and clicks a row by its index in ll_items; the tests use
     * 0 for load and 1 for save.
     */
    private void menu(int item) {
        plan.findViewById(R.id.ivMenu).performClick();
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.ll_items);
        items.getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyChoiceIsSavedByOkAndGivesTodaysWords() {
        // The spinner lists the user's own classifications first, so built-in plan 4 sits at
        // classifies + 4.
        int classifies = new CloudSync().getUserClassifies().size();
        ((Spinner) plan.findViewById(R.id.learningobject_spinner)).setSelection(classifies + 4); // TOPIK 1
        ShadowLooper.idleMainLooper();
        // Copied into a new list, so the sortList below reorders this copy and not the session's
        // list; the word maps themselves are shared.
        List<Map<String, String>> topik1 = new ArrayList<>(VocabSession.getInstance().selectByPlan(4));
        // The summary line ends with match_head, then the word count, then unit_words.
        assertTrue(text(R.id.textView1).endsWith(plan.getString(R.string.match_head) + topik1.size()
                + plan.getString(R.string.unit_words)));
        plan.findViewById(R.id.RBbyWeek).performClick();
        ((Spinner) plan.findViewById(R.id.spnBookSorting)).setSelection(1); // by word
        ShadowLooper.idleMainLooper();
        plan.findViewById(R.id.RBbyDescend_Sort).performClick();
        // A quality of 6 makes units of six words, which is why today's words below are six
        // entries long.
        pick(R.id.btnLearningquality, 6);
        assertEquals(plan.getString(R.string.learningquality1) + 6 + plan.getString(R.string.learningquality2),
                text(R.id.learningquality));
        pick(R.id.btnLearningAtleast, 4);
        // The box starts ticked, so this click clears it; that is why m_bWrongReset is read back
        // as false.
        plan.findViewById(R.id.chkBtnWrongReset).performClick();
        plan.findViewById(R.id.chkBtnTestCount).performClick();
        pick(R.id.btnTestCount, 20);
        // Each-question timing is stored as timelimit_style 1, and the limit of 12 as
        // test_eachtimelimit.
        plan.findViewById(R.id.RBByEach).performClick();
        pick(R.id.btnTimeLimit, 12);
        // started eight days ago: this is the plan's second week
        Calendar start = Calendar.getInstance();
        // Eight days back: days 0–6 form week one and days 7–13 week two, so today falls in the
        // second unit.
        start.add(Calendar.DATE, -8);
        plan.findViewById(R.id.btnDatePicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        ok(date);

        // OK both saves and finishes. Every getInt default below is 0 and the boolean defaults are
        // the opposite of the expected values, so each assertion proves that something was
        // actually written.
        plan.findViewById(R.id.btnOK).performClick();
        assertTrue(plan.isFinishing());
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(plan);
        assertEquals(4, prefs.getInt("m_nLearningAtleast", 0));
        assertFalse(prefs.getBoolean("m_bWrongReset", true));
        assertTrue(prefs.getBoolean("m_bBtnTestCount", false));
        assertEquals(20, prefs.getInt("test_count", 0));
        assertEquals(1, prefs.getInt("timelimit_style", 0));
        assertEquals(12, prefs.getInt("test_eachtimelimit", 0));

        // today's words: the second unit of six of TOPIK 1, sorted by word, descending
        VocabSession.getInstance().sortList(topik1, false, 1);
        VocabSession.getInstance().setNumber(0);
        VocabSession.getInstance().restoreFromPreferences(plan);
        // With units of six, the second unit covers indices 6 to 11, which is subList(6, 12).
        assertEquals(topik1.subList(6, 12), VocabSession.getInstance().getCurrentList());
    }

    @Test
    public void backAsksToSaveOnlyAfterTheSortingWasChanged() {
        ShadowLooper.idleMainLooper(); // the spinners report their rows once laid out
        // Calls onKeyDown directly instead of dispatching, so only the activity's own Back
        // handling runs.
        plan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(plan.isFinishing());
        // Returns null only because this test has shown no AlertDialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A new screen, so this time the sorting differs from what was saved before Back is
        // pressed.
        plan = Robolectric.buildActivity(learningPlan.class).setup().get();
        plan.findViewById(R.id.RBbyDescend_Sort).performClick();
        ((Spinner) plan.findViewById(R.id.spnBookSorting)).setSelection(1); // by word
        ShadowLooper.idleMainLooper();
        plan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The screen stays open and shows the settingDataChanged prompt instead of finishing.
        assertFalse(plan.isFinishing());
        assertEquals(plan.getString(R.string.settingDataChanged),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void plansAreSavedUnderANameAndLoadedBack() {
        // Quality 9 is saved; the 30 picked later contains no "9", so the final contains check
        // only passes if the load really restored the saved value.
        pick(R.id.btnLearningquality, 9);
        menu(1); // save
        // Row 1 of the slot list is the second slot; picking it then asks for a name.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // "Plan 2"
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        find(name.getWindow().getDecorView(), EditText.class).setText("Evening");
        ok(name);

        pick(R.id.btnLearningquality, 30);
        menu(0); // load
        AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
        // The load list now shows the saved name in place of the slot's default label.
        assertEquals("Evening", shadowOf(slots).getItems()[1].toString());
        shadowOf(slots).clickOnItem(1);
        assertTrue(text(R.id.learningquality).contains("9"));
    }

    @Test
    public void theReminderIsScheduledOnTheChosenWeekDaysAndCancelledWhenUnticked() {
        // The shadow records every alarm set or cancelled through the real AlarmManager service.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) plan.getSystemService(Context.ALARM_SERVICE));
        CheckBox remind = plan.findViewById(R.id.alarm_checkbox);
        remind.performClick(); // drawing over other apps is not allowed yet: its settings open
        // Without overlay permission, the tick is refused and the overlay-permission settings
        // screen is started instead.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(plan).getNextStartedActivity().getAction());
        assertFalse(remind.isChecked());
        // Grants the permission, so the next tick goes through.
        ShadowSettings.setCanDrawOverlays(true);

        // A new user's reminder starts today, on every week day.
        Button date = plan.findViewById(R.id.date_button);
        // Before any occurrence is chosen, the button shows today's date in the locale's date
        // format.
        assertEquals(android.text.format.DateFormat.getDateFormat(plan).format(new Date()), date.getText().toString());
        ((Spinner) plan.findViewById(R.id.occurence_spinner)).setSelection(1); // every week
        ShadowLooper.idleMainLooper();
        // Switching to weekly turns the button label into the list of ticked days, all seven to
        // begin with.
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", date.getText().toString());
        date.performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = days.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000); // the rows take their ticks from the alarm when drawn
        // Positions follow the label's order, Monday as 0 through Sunday as 6, so toggling 1, 2,
        // 4, 5 and 6 leaves only 0 and 3 ticked.
        for (int day : new int[] {1, 2, 4, 5, 6}) // all but Monday and Thursday
            list.performItemClick(null, day, day);
        ok(days);
        assertEquals("Mon, Thu", date.getText().toString());
        plan.findViewById(R.id.time_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        ok(time);
        // With permission, days and time all set, ticking the box schedules the alarm.
        remind.performClick();

        // The next alarm's PendingIntent targets AlarmReceiver and must fire on one of the two
        // chosen days.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
        // 7 * 60 + 30 = 450 minutes into the day, which is 07:30.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        plan.findViewById(R.id.btnOK).performClick();
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(plan);
        assertTrue(prefs.getBoolean("com.lorvirio.alarm", false));
        // 9 = 1 + 8, which fits Monday as bit 0 and Thursday as bit 3 in that same week order.
        assertEquals(9, prefs.getInt("com.lorvirio.days", 0));

        // The reopened screen ticks the box from the saved preferences; unticking it cancels the
        // alarm, leaving none scheduled.
        plan = Robolectric.buildActivity(learningPlan.class).setup().get();
        remind = plan.findViewById(R.id.alarm_checkbox);
        assertTrue(remind.isChecked());
        remind.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
