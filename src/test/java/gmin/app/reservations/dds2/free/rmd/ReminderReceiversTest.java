/*
 * Writes users, resources, employees, reservations and reminder rows straight to the database,
 * sends broadcasts to ReminderReceiver2 and BootCompleteReceiver, and checks the notifications,
 * started services and scheduled alarms. deliver blocks until each matching receiver's
 * asynchronous work has finished, so the checks see its finished results. A due notification
 * reminder posts one notification, and a due SMS reminder starts the SMS app's service with the
 * filled template. Without that app, the SMS reminder posts an error notice instead. A boot
 * broadcast re-arms the alarms for both reminders, together with two alarms aimed at AlarmReceiver
 * and one daily alarm.
 */
package gmin.app.reservations.dds2.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.ReminderDb;
import app.reminder.AlarmReceiver;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {

    Application app;
    DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
    }

    /**
     * pairs alternates a column-name string resource id with its value, and every value is stored
     * as a String. For example, insert(R.string.db_tbl_user, R.string.tc_user_surname, "Lee")
     * writes "Lee" to the surname column of the user table, and the call returns the new row id.
     */
    long insert(int table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            cv.put(app.getString((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return db.getWritableDatabase().insert(app.getString(table), null, cv);
    }

    /** Starts in 20 minutes, for Ann Lee, Blue room, Tom Hill; reminder 15 min before, SMS 5 min before. */
    long reservationInTwentyMinutes() {
        long user = insert(R.string.db_tbl_user, R.string.tc_user_surname, "Lee", R.string.tc_user_name, "Ann",
                R.string.tc_user_tel_no, "555 0101");
        long res = insert(R.string.db_tbl_resource, R.string.tc_res_shortName, "Blue", R.string.tc_res_note, "Blue room");
        long emp = insert(R.string.tbl_employee, R.string.tc_emp_surname, "Hill", R.string.tc_emp_name, "Tom");
        // The start lies 20 minutes ahead and the duration is one hour; the user id goes into the
        // persons list, and the resource and employee ids fill their columns.
        return insert(R.string.db_tbl_reservation,
                R.string.tc_reservFromTs, System.currentTimeMillis() + 20 * 60000, R.string.tc_reservDurMs, 3600000,
                R.string.tc_reservation_state, app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                R.string.tc_reservation_title, "Haircut", R.string.tc_rsv_persons_list, user,
                R.string.tc_reservation_srvc_id, res, R.string.tc_rsv_emp_id, emp,
                R.string.tc_reminder_mode, 2, R.string.tc_sms_reminder_mode, 1);
    }

    /** A reminder row of the given type that came due a second ago, as processReminders left it. */
    void dueReminder(long reservation, int type) {
        // The reminder time is one second in the past so it counts as due, and a last-fired time
        // of 0 means it has not fired yet.
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_rmd_parent_id), reservation);
        cv.put(app.getString(R.string.tc_rmd_type), type);
        cv.put(app.getString(R.string.tc_rmd_ts), System.currentTimeMillis() - 1000);
        cv.put(app.getString(R.string.tc_rmd_lastfired_ts), 0L);
        ReminderDb.insertReminder(cv, app, db);
    }

    /** Delivers the broadcast and waits until the receiver's background work has finished. */
    void deliver(Intent intent, Class<?> receiver) throws Exception {
        // The main looper is idled so the receiver runs. Then each registered receiver of the
        // given class has its original PendingResult awaited for up to 20 s, which ends when the
        // receiver's asynchronous work completes; a slower receiver makes the call throw.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (receiver.isInstance(w.broadcastReceiver)) {
                ShadowBroadcastReceiver shadow = Shadow.extract(w.broadcastReceiver);
                ShadowBroadcastPendingResult result = Shadow.extract(shadow.getOriginalPendingResult());
                result.getFuture().get(20, TimeUnit.SECONDS);
            }
    }

    void installSmsApp() {
        // Installs a package under the SMS app's name with the SMS service component, so the
        // receiver finds an app to send the text.
        PackageInfo sms = new PackageInfo();
        sms.packageName = app.getString(R.string.libsms_pkg);
        shadowOf(app.getPackageManager()).installPackage(sms);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(
                new ComponentName(sms.packageName, app.getString(R.string.libsms_sms_srvcR)));
    }

    List<Intent> startedServices() {
        List<Intent> list = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the queue, so this drains it and
        // a second call returns an empty list.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) list.add(i);
        return list;
    }

    @Test
    public void alarmPostsNotificationAndSendsFilledReminderSms() throws Exception {
        installSmsApp();
        // The template uses every placeholder, so any placeholder left unreplaced would show up as
        // "[" in the text.
        DatabaseInitializer.updateConfigValue(app, app.getString(R.string.appCfg_msgRmdTemplate),
                "[name] [fname]: [date], [duration], [resource], [employee]. [signature]");
        DatabaseInitializer.updateConfigValue(app, app.getString(R.string.app_cfg_param_sms_sign), "Salon");
        long rsv = reservationInTwentyMinutes();
        dueReminder(rsv, 0);
        dueReminder(rsv, 1);

        // Both reminder types are due, so this one "AT" broadcast handles the notification and the
        // SMS together.
        deliver(new Intent(app, ReminderReceiver2.class).setAction("AT"), ReminderReceiver2.class);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // Exactly one notification is posted, for the type-0 reminder, and its text ends with two
        // spaces and the reservation title.
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().endsWith("  Haircut"));
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("alen", false));

        Intent sms = null;
        // The last "RUN" service intent is the one taken as the SMS request.
        for (Intent i : startedServices())
            if ("RUN".equals(i.getAction())) sms = i;
        assertEquals(app.getString(R.string.libsms_sms_srvcR), sms.getComponent().getClassName());
        // "tn" carries the phone numbers and "ts" the texts.
        assertEquals("555 0101", sms.getStringArrayListExtra("tn").get(0));
        String text = sms.getStringArrayListExtra("ts").get(0);
        // In the SMS, [name] [fname] becomes "Ann Lee", the resource is shown by its note "Blue
        // room" instead of its short name, and the employee appears surname first as "Hill Tom",
        // followed by the "Salon" signature.
        assertTrue(text, text.startsWith("Ann Lee: "));
        assertTrue(text, text.endsWith(", Blue room, Hill Tom. Salon"));
        assertFalse(text, text.contains("["));
        // Listing the reminders with the argument 0 returns nothing after both have fired.
        assertTrue(ReminderDb.listReminders(app, db, 0).isEmpty());
    }

    @Test
    public void withoutSmsAppReminderSmsGivesErrorNoticeInstead() throws Exception {
        long rsv = reservationInTwentyMinutes();
        // Without installSmsApp, the type-1 reminder finds no SMS app.
        dueReminder(rsv, 1);

        deliver(new Intent(app, ReminderReceiver2.class).setAction("AT"), ReminderReceiver2.class);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        // The only notification is the missing-library error, and no "RUN" service is started.
        assertEquals(app.getString(R.string.text_Err_SmsLibNotInstalled), shadowOf(posted.get(0)).getContentText().toString());
        for (Intent i : startedServices())
            assertFalse("RUN".equals(i.getAction()));
    }

    @Test
    public void bootRearmsTheReminderAlarms() throws Exception {
        reservationInTwentyMinutes();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Before the boot broadcast, no alarm is scheduled.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), BootCompleteReceiver.class);

        // The current time in whole minutes; subtracting it from each trigger minute gives the
        // offset, for example 20 - 15 = 5 for the reminder set 15 minutes before the start.
        long minute = System.currentTimeMillis() / 60000;
        List<Long> reminders = new ArrayList<>();
        int service = 0, daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            String target = shadowOf(a.operation).getSavedIntent().getComponent().getClassName();
            if (target.equals(ReminderReceiver2.class.getName())) reminders.add(a.triggerAtTime / 60000 - minute);
            // Two alarms aimed at AlarmReceiver and one aimed at BootCompleteReceiver itself are
            // expected besides the two reminder alarms.
            if (target.equals(AlarmReceiver.class.getName())) service++;
            if (target.equals(BootCompleteReceiver.class.getName())) daily++;
        }
        // notification reminder in 5 minutes, SMS reminder in 15 (whole minutes, so 4-5 and 14-15)
        assertEquals(2, reminders.size());
        // Truncating to minutes can lower an offset by one, so 5 may show as 4 and 15 as 14.
        assertTrue(reminders.contains(4L) || reminders.contains(5L));
        assertTrue(reminders.contains(14L) || reminders.contains(15L));
        assertEquals(2, service);
        assertEquals(1, daily);
    }
}
