package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder Alarm.scheduleAlarm sets: OverlayNoticeService shows it, and a weekly
 * alarm is scheduled again for its next day.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, OverlayNoticeService.class));
        // Loading recalculates the trigger time, which is now past, so a weekly alarm moves on to
        // its next enabled day; a one-time alarm is expired and scheduleAlarm skips it.
        Alarm alarm = new Alarm(context);
        alarm.loadFromIntent(intent);
        alarm.scheduleAlarm();
    }
}
