/*
 * Models one alarm as an id, a date, an enabled flag, an occurrence mode and a weekday bit mask,
 * and turns these into a concrete trigger time. The constructor, both loaders and the setters for
 * date, occurrence and days call recalculateTriggerTime, which writes its result back into
 * alarmDate, so getAlarmDate and getTriggerTime agree afterwards. The same key strings carry the
 * fields through Intent extras and SharedPreferences. scheduleAlarm hands a broadcast for
 * AlarmReceiver to AlarmManager with the id as request code, and cancelAlarm uses the same id to
 * find it again.
 */
package com.lorvirio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class Alarm implements Comparable {

    private Context context;
    /**
     * Narrowed to int when used as the PendingIntent request code, so scheduling and cancelling
     * must see the same id.
     */
    private long alarmId;
    private long alarmDate; // includes year/month/day + time portion
    /**
     * Assigned only by recalculateTriggerTime; isExpired and the ordering read it.
     */
    private long triggerTime;
    private boolean enabled;
    /**
     * Value 1 selects the weekly repeat in recalculateTriggerTime; any other value leaves
     * alarmDate as the trigger.
     */
    private int occurrence;

    // bit 0 = Monday ... bit 6 = Sunday
    private int daysOfWeek;

    /**
     * Starts disabled, one-off, dated now and with all seven day bits (0x7F) set, so the first
     * recalculation simply yields the current time.
     */
    public Alarm(Context con) {
        context = con;
        alarmId = 0;
        alarmDate = System.currentTimeMillis();
        enabled = false;
        occurrence = 0;
        daysOfWeek = 0x7F;

        recalculateTriggerTime();
    }

    public int compareTriggerTime(Alarm in) {
        long inT = in.getTriggerTime();
        long thisT = this.getTriggerTime();

        if (this == in) return 0;
        if (thisT > inT) return 1;
        if (thisT < inT) return -1;
        return 0;
    }

    public long getAlarmId() {
        return alarmId;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
        recalculateTriggerTime();
    }

    public void setAlarmDate(long alarmDate) {
        this.alarmDate = alarmDate;
        recalculateTriggerTime();
    }

    /* functions to transfer to and from Intents and SharedPreferences */
    public void saveToIntent(Intent intent) {
        intent.putExtra("com.lorvirio.id", alarmId);
        intent.putExtra("com.lorvirio.date", alarmDate);
        intent.putExtra("com.lorvirio.alarm", enabled);
        intent.putExtra("com.lorvirio.occurence", occurrence);
        intent.putExtra("com.lorvirio.days", daysOfWeek);
    }

    public void saveToPreferences(SharedPreferences.Editor prefs) {
        prefs.putLong("com.lorvirio.id", alarmId);
        prefs.putLong("com.lorvirio.date", alarmDate);
        prefs.putBoolean("com.lorvirio.alarm", enabled);
        prefs.putInt("com.lorvirio.occurence", occurrence);
        prefs.putInt("com.lorvirio.days", daysOfWeek);
        prefs.apply();
    }

    /**
     * Missing keys load as the constructor sets them: disabled, dated now, on every weekday.
     */
    public void loadFromPreferences(SharedPreferences prefs) {
        alarmId = prefs.getLong("com.lorvirio.id", 0);
        alarmDate = prefs.getLong("com.lorvirio.date", System.currentTimeMillis());
        enabled = prefs.getBoolean("com.lorvirio.alarm", false);
        occurrence = prefs.getInt("com.lorvirio.occurence", 0);
        daysOfWeek = prefs.getInt("com.lorvirio.days", 0x7F);

        recalculateTriggerTime();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public void setDaysOfWeek(int daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
        recalculateTriggerTime();
    }

    /**
     * Unlike loadFromPreferences, missing extras give date 0 and no weekdays, so an intent without
     * them yields a one-off trigger at the epoch, which isExpired reports as past.
     */
    public void loadFromIntent(Intent intent) {
        alarmId = intent.getLongExtra("com.lorvirio.id", 0);
        alarmDate = intent.getLongExtra("com.lorvirio.date", 0);
        enabled = intent.getBooleanExtra("com.lorvirio.alarm", false);
        occurrence = intent.getIntExtra("com.lorvirio.occurence", 0);
        daysOfWeek = intent.getIntExtra("com.lorvirio.days", 0);

        recalculateTriggerTime();
    }

    public long getAlarmDate() {
        return alarmDate;
    }

    @Override
    public int compareTo(Object other) {
        return compareTriggerTime((Alarm) other);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDaysOfWeek() {
        return daysOfWeek;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public boolean isExpired() {
        return (triggerTime < System.currentTimeMillis());
    }

    public void recalculateTriggerTime() {
        long trigger;

        Calendar tCal = Calendar.getInstance();

        if (occurrence == 1) {
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(alarmDate);
            // Only the date fields are replaced, so the hour, minute and second of alarmDate are
            // kept but moved onto today.
            dateCal.set(tCal.get(Calendar.YEAR), tCal.get(Calendar.MONTH), tCal.get(Calendar.DAY_OF_MONTH));

            // Example: time 07:00, now Wednesday 08:00, mask 0x01 (Monday): today's 07:00 is past,
            // so the loop steps through Thursday to Sunday and stops on next Monday 07:00. One
            // week visits every bit 0–6, so a mask with any of them set stops within eight passes.
            if (daysOfWeek != 0) {
                boolean bFindAlarmDay;
                do {
                    bFindAlarmDay = false;
                    // Calendar numbers Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to bit
                    // 0 and Sunday 1 to bit 6.
                    int currentDayOfWeek = (dateCal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 -> Mon
                    // advance day by day until a future time falls on an enabled weekday
                    if (!((dateCal.getTimeInMillis() > tCal.getTimeInMillis()) && ((daysOfWeek & (1 << currentDayOfWeek)) > 0)))
                        dateCal.add(Calendar.DAY_OF_MONTH, 1);
                    else
                        break;
                } while (!bFindAlarmDay);
            } else {
                //하루알람 -> 10년 후방!
                dateCal.add(Calendar.YEAR, 10);
            }

            trigger = dateCal.getTimeInMillis();
        } else trigger = alarmDate;

        triggerTime = trigger;
        // Storing the trigger back means a later recalculation starts from the last computed date,
        // and scheduleAlarm, which reads getAlarmDate, uses the computed time.
        alarmDate = triggerTime;
    }

    public void scheduleAlarm() {
        // Disabled or already past alarms are not registered; FLAG_UPDATE_CURRENT replaces the
        // extras of a pending broadcast with the same request code.
        if (this.isEnabled() && !isExpired()) {
            Intent createIntent = new Intent(context, AlarmReceiver.class);
            saveToIntent(createIntent);

            PendingIntent sender = PendingIntent.getBroadcast(context, (int) this.getAlarmId(), createIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);


            // From KitKat, set may be delivered inexactly, so setExact is used to fire at the
            // stored time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, getAlarmDate(), sender);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, getAlarmDate(), sender);
            }

        }
    }

    public void cancelAlarm() {
        // PendingIntent matching ignores extras, so this bare intent with the same component and
        // request code finds the one scheduleAlarm registered.
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, (int) this.getAlarmId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(sender);
    }
}
