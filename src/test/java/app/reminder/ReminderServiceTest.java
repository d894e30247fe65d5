/*
 * Drives one reminder from scheduling to delivery. A customer and a reservation starting twenty
 * minutes ahead are written straight into the database, and AlarmScheduler arms one alarm. Firing
 * that alarm starts ReminderService, and the test then checks the notification it posts and the
 * messaging request it starts. The service's work is awaited through its wake lock, so the steps
 * must run in order: schedule, fire, idle, start the service, wait.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import app.booking.AlarmScheduler;
import app.booking.DatabaseHelper;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    /** The reservation alarm of AlarmScheduler, through AlarmReceiver and the service; no employee set. */
    @Test
    public void serviceAlarmPostsNotificationAndSendsReminderSms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo sms = new PackageInfo();
        // The package and service names come from string resources, and the service is registered
        // under that package so that a lookup of that component finds an entry.
        sms.packageName = app.getString(R.string.libsms_pkg);
        shadowOf(app.getPackageManager()).installPackage(sms);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(sms.packageName, app.getString(R.string.libsms_sms_srvcR)));
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_name), "Ann");
        cv.put(app.getString(R.string.tc_user_tel_no), "555 0101");
        long user = db.getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, cv);
        cv.clear();
        // The start is 20 × 60000 ms after now, so the reservation still lies ahead when the alarm
        // fires.
        cv.put(app.getString(R.string.tc_reservFromTs), System.currentTimeMillis() + 20 * 60000);
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(app.getString(R.string.tc_reservation_title), "Haircut");
        cv.put(app.getString(R.string.tc_rsv_persons_list), "" + user);
        cv.put(app.getString(R.string.tc_reminder_mode), 2);
        cv.put(app.getString(R.string.tc_sms_reminder_mode), 2);
        long rsv = db.getWritableDatabase().insert(app.getString(R.string.db_tbl_reservation), null, cv);

        new AlarmScheduler().schedule(app, System.currentTimeMillis(), 2);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Exactly one alarm is expected, and firing index 0 relies on that.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        shadowOf(am).fireAlarm(shadowOf(am).getScheduledAlarms().get(0));
        // Idling lets the broadcast from the fired alarm run, and that broadcast queues the
        // service start read next.
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Polls every 20 ms, idling the main looper so posted callbacks run, until the latest wake
        // lock is released or 20 seconds pass; if the lock is still held by then, the later
        // assertions fail.
        for (long end = System.currentTimeMillis() + 20000; lock.isHeld() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();

        // The notification id is the reservation's row id cast to int.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) rsv);
        assertTrue(shadowOf(n).getContentText().toString().endsWith("  Haircut"));
        Intent send = null;
        // Drains every queued service start and keeps the last one whose action is "RUN"; if there
        // is none, send stays null and the next line throws.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if ("RUN".equals(i.getAction())) send = i;
        assertEquals("555 0101", send.getStringArrayListExtra("tn").get(0));
    }
}
