/*
 * Alerts the user to an alarm: each start command shows an AlarmOverlayView, plays the default
 * notification sound unless the ringer is silent, and vibrates in vibrate mode. After a
 * preference-controlled number of seconds, stopAlerts silences everything and posts a notification
 * that opens learningProgress. The overlay listener ties user actions to the service: minimizing
 * silences the alerts and posts the same notification, while dismissing stops the service.
 * onDestroy then releases the sound, vibration, overlay and pending timeout.
 */
package com.lorvirio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.jaldaren.learningProgress;
import com.service.OverlayService;
import com.words.koreans.R;

public class OverlayNoticeService extends OverlayService {

    private AlarmOverlayView overlayView = null;
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;
    /**
     * Wait 0 ms, vibrate 500 ms, pause 500 ms; with repeat index 0 the pattern loops until
     * cancelled.
     */
    private final long[] vibrationPattern = new long[]{0, 500, 500};
    private Handler handler = null;
    /**
     * Alert length in milliseconds, read once in onCreate.
     */
    private long duration = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The preference holds seconds as a string, so the default "15" becomes 15000 ms; a
        // non-numeric value throws NumberFormatException here.
        duration = Integer.parseInt(
                prefs.getString("alarm_play_time_pref", "15")
        ) * 1000L;
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Bound to the main looper, so stopAlerts runs on the UI thread where the overlay view may
        // be changed.
        handler = new Handler(Looper.getMainLooper());
        overlayView = new AlarmOverlayView(this);
        overlayView.setAfterHideListener(new AlarmOverlayView.AfterHideListener() {
            @Override
            public void onStopRequested() {
                showNotification(getApplicationContext());
                if (overlayView != null) {
                    overlayView.setVisibility(View.GONE);
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.cancel();
                }

                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }

            @Override
            public void onDismissed() {
                // Stopping the service leads to onDestroy, which does the cleanup.
                stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        overlayView.show();
        // Clearing earlier callbacks means a repeated start restarts the timeout instead of
        // letting an older one cut the new alert short.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopAlerts, duration);
        // Sound plays in normal and vibrate modes, while vibration is added only in vibrate mode;
        // any failure here is ignored so the overlay stays up.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (ringtone != null) {
                    ringtone.play();
                }
            }
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(vibrationPattern, 0);
                }
            }
        } catch (Exception ignored) {
        }
        // Lets the system recreate the service after it is killed, without guaranteeing another
        // onStartCommand.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        // Fields are nulled after release so a later listener or timeout call finds null and skips
        // its work.
        vibrator = null;

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
        if (overlayView != null) {
            overlayView.destroy();
            overlayView = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        super.onDestroy();
    }

    static void showNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;
        // The channel id and notification id 0 are fixed, so each call replaces the previous
        // notification instead of adding another.
        String channelId = "54568";
        Intent main_intent = new Intent(context, learningProgress.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent pending = PendingIntent.getActivity(context, 0, main_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        // From Android O a channel must exist before posting; older versions use the compat
        // builder, which ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.bookplan_page), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, channelId)
                    .setContentTitle(context.getString(R.string.bookplan_page))
                    .setContentText(context.getString(R.string.learningProgress))
                    .setContentIntent(pending)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle((CharSequence) context.getString(R.string.bookplan_page))
                    .setContentText(context.getString(R.string.learningProgress))
                    .setContentIntent(pending)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .build();
        }

        mNotificationManager.notify(0, notification);
    }

    /**
     * Runs after the alert duration: hides the overlay and silences the alerts but leaves the
     * service running, and only an exception here stops it.
     */
    private void stopAlerts() {
        try {
            showNotification(getApplicationContext());
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.cancel();
            }

            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Exception e) {
            stopSelf();
        }
    }
}
