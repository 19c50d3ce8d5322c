/*
 * Robolectric tests of the study alarm's week days, its next trigger time, and what happens when
 * it fires or the phone boots. AlarmDayHelper maps seven Monday-first booleans to Alarm's day bits
 * and to short day names. Alarm works out the next trigger from its date, day bits and occurrence.
 * AlarmReceiver handles a fired alarm from the extras of its intent, and BootCompletedReceiver
 * schedules again an alarm saved in preferences. The shadow AlarmManager shows what each of them
 * scheduled.
 */
package com.lorvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belnovio.KoreanMemoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void weekDaysPackMondayFirstAndAWeeklyAlarmFallsOnTheNextTickedDay() {
        AlarmDayHelper days = new AlarmDayHelper(app);
        Alarm alarm = new Alarm(app);
        // Index 0 is Monday, so this ticks Tuesday and Sunday.
        days.setWeekDays(alarm, new boolean[]{false, true, false, false, false, false, true});
        // Bit i holds day i from Monday: bits 1 and 6 give 2 + 64 = 66.
        assertEquals(0b1000010, alarm.getDaysOfWeek()); // Tuesday and Sunday
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, true}, days.getWeekDays(alarm));
        assertEquals("Monday", days.getWeekDayNames()[0]);
        assertEquals("Tue, Sun", days.getWeekDaysText(alarm));

        // a weekly alarm at the time of day two minutes ago, on Sundays only
        long now = System.currentTimeMillis();
        // Two minutes ago, so today's time of day has already passed.
        alarm.setAlarmDate(now - 120000);
        // Bit 6 alone is Sunday only; occurrence 1 makes it weekly.
        alarm.setDaysOfWeek(1 << 6);
        alarm.setOccurrence(1);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.getTriggerTime());
        assertEquals(Calendar.SUNDAY, next.get(Calendar.DAY_OF_WEEK));
        long ahead = alarm.getTriggerTime() - (now - 120000);
        // The next Sunday is at most a week ahead, a full week when today is Sunday; the bound
        // also allows one extra hour.
        assertTrue(ahead > 0 && ahead <= 7 * 24 * 3600000L + 3600000L);
    }

    @Test
    public void aFiredWeeklyAlarmShowsTheReminderAndComesBackTomorrowAndABootSchedulesItAgain() {
        long fired = System.currentTimeMillis() - 60000;
        // Fired a minute ago, weekly, with 0x7F ticking all seven days, so the next day is
        // tomorrow.
        Intent intent = new Intent(app, AlarmReceiver.class).putExtra("com.lorvirio.date", fired)
                .putExtra("com.lorvirio.alarm", true).putExtra("com.lorvirio.occurence", 1)
                .putExtra("com.lorvirio.days", 0x7F);
        new AlarmReceiver().onReceive(app, intent);
        assertEquals("com.lorvirio.OverlayNoticeService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(fired);
        // Calendar.add keeps the same time of day, so the next trigger is tomorrow at the fired
        // time, not simply 24 hours later.
        at.add(Calendar.DATE, 1);
        assertEquals(at.getTimeInMillis(), again.triggerAtTime);

        Alarm saved = new Alarm(app);
        saved.loadFromIntent(intent);
        // Saved with the same settings as the fired intent, so boot must give the same next time.
        saved.saveToPreferences(KoreanMemoUtils.getEditor(app));
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(at.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }
}
