/*
 * Robolectric test of the study reminder from start to end: a saved alarm is scheduled by
 * BootCompletedReceiver, and sending its pending intent reaches AlarmReceiver, which starts
 * OverlayNoticeService. fire builds that service from the intent AlarmReceiver started, and
 * overlay takes the newest view in the window manager. The test then checks three runs: the user
 * taps the overlay, the reminder is left alone until it goes quiet and leaves a notification, and
 * the alarm fires again while the service still runs. The sound player is caught as it is created,
 * so its state can be checked after the service ends.
 */
package com.lorvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.jaldaren.learningProgress;
import com.words.koreans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The study reminder: the plan's alarm, its overlay over other apps and the notification after it. */
@RunWith(RobolectricTestRunner.class)
public class OverlayNoticeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm goes off: AlarmReceiver starts the service, which shows the overlay. */
    private ServiceController<OverlayNoticeService> fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's pending intent; idling the looper delivers the broadcast.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayNoticeService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1; a later start in the same service uses id 2.
        return Robolectric.buildService(OverlayNoticeService.class, start).create().startCommand(0, 1);
    }

    private AlarmOverlayView overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The newest view added to any window, which must be the overlay this service just showed.
        return (AlarmOverlayView) views.get(views.size() - 1);
    }

    @Test
    public void theAlarmRingsWithItsOverlayWhichOpensProgressAndANotificationFollows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the word book so the learning-progress screen has a known state to open from.
        WordBook.getInstance().reset(null, false);
        // the plan's reminder, in an hour; after a reboot it is scheduled again
        long at = System.currentTimeMillis() + 3600000;
        Alarm reminder = new Alarm(app);
        reminder.setAlarmDate(at);
        reminder.setEnabled(true);
        reminder.saveToPreferences(KoreanMemoUtils.getEditor(app));
        // The reminder is only in preferences; the boot receiver is what puts it in the alarm
        // manager.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Scheduled for exactly the saved time.
        assertEquals(at, alarm.triggerAtTime);

        // in vibrate mode it rings (the phone's notification sound) and vibrates
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode with ring volume 5: the service must still play the sound as well as
        // vibrate.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Tells the shadow player that the default notification sound lasts 2000 ms and prepares
        // with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player created, so players.get(0) is the one the service made for this ring.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<OverlayNoticeService> service = fire(alarm);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(players.get(0).isPlaying());
        AlarmOverlayView shown = overlay();
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.findViewById(R.id.btOverlayAlarm).performClick();
        Intent progress = shadowOf(app).getNextStartedActivity();
        assertEquals(learningProgress.class.getName(), progress.getComponent().getClassName());
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((progress.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tap ends the reminder, so the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        // END is the state a MediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState()); // the sound is let go
        // Builds the progress screen from the started intent, to show it opens with it.
        Robolectric.buildActivity(learningProgress.class, progress).setup();

        // left alone, it goes quiet after 15 s and leaves a notification that opens progress
        service = fire(alarm);
        // Moves the main looper on by 15 s, the time the reminder rings before it goes quiet.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay().getVisibility());
        assertFalse(shadowOf(vibrator).isVibrating());
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notes.size());
        // The notification says learningProgress, and its content intent opens that screen.
        assertEquals(app.getString(R.string.learningProgress), shadowOf(notes.get(0)).getContentText().toString());
        assertEquals(learningProgress.class.getName(),
                shadowOf(notes.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // the alarm fires again while the service still runs: it goes quiet after 15 s again
        service.startCommand(0, 2);
        assertTrue(shadowOf(vibrator).isVibrating());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
