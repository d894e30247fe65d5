/*
 * Checks that a reminder alarm plays its tone at the configured volume and that its notification's
 * stop action ends it. It also checks that the background worker can raise the same alarm. setUp
 * stores the tone URI and volume 5 in the app config, registers the tone with ShadowMediaPlayer
 * and sets the "alen" preference to true. The first test starts the service directly, and the
 * second runs BgWorkerAudio through WorkManager.
 */
package gmin.app.reservations.dds2.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.booking.DatabaseInitializer;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmAudioServiceTest {

    Application app;
    NotificationManager notifications;
    /**
     * The same URI string is stored as the configured tone and registered with ShadowMediaPlayer,
     * so the player finds media info for it.
     */
    static final String TONE = "content://media/internal/audio/media/7";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        DatabaseInitializer.updateConfigValue(app, app.getString(R.string.appCfg_rmdToneUriStr), TONE);
        DatabaseInitializer.updateConfigValue(app, app.getString(R.string.appCfg_rmdVolume), "5");
        // ShadowMediaPlayer rejects data sources that have no media info; this one gets a 3000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // "alen" starts as true so the stop action can be seen clearing it.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("alen", true).commit();
    }

    /**
     * Reads the music stream volume, where the configured volume 5 is expected.
     */
    int musicVolume() {
        return app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void alarmPlaysToneUntilStopIsPressed() throws Exception {
        // prepare is called before the service starts, as the service expects.
        AlarmAudioService.prepare(app);
        // startCommand is called with flags 0 and start id 1.
        Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);

        assertEquals(5, musicVolume());
        Notification alarm = shadowOf(notifications).getNotification(AlarmAudioService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.text_NC_ID_Alarm), alarm.getChannelId());

        // The notification's first action is the stop button; sending its PendingIntent and idling
        // then clears "alen", removes every notification and stops the service.
        alarm.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", true));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void workerSoundsTheAlarmWhenTheServiceCannotStart() throws Exception {
        // Registers the androidx startup provider under the package's authority so that
        // WorkManager can initialize before getInstance is called.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BgWorkerAudio.class)
                .setInputData(new Data.Builder().putString("act", "BB").build()).build();
        WorkManager.getInstance(app).enqueue(work);

        WorkInfo info = null;
        // WorkManager runs the worker on its own threads, so this polls every 20 ms for up to 20 s
        // and idles the main looper each time until the work reaches a finished state.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            info = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get();
            if (info.getState().isFinished()) break;
        }
        // A last idle flushes anything the worker posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // The worker posted the alarm notification and set the volume to 5, as a direct start
        // does.
        assertTrue(shadowOf(notifications).getNotification(AlarmAudioService.NOTIFICATION_ID) != null);
        assertEquals(5, musicVolume());
    }
}
