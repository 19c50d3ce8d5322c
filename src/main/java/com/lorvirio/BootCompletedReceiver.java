/*
 * Reloads the stored alarm on any received broadcast and registers it again with AlarmManager;
 * scheduleAlarm skips it if it is disabled or expired.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belnovio.KoreanMemoUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(context);
        Alarm alarm = new Alarm(context);
        alarm.loadFromPreferences(prefs);
        alarm.scheduleAlarm();
    }
}
