/*
 * Checks that saving a reservation with a reminder mode gives a reminder row and a reminder alarm,
 * and that deleting the reservation removes that alarm. saveReservation inserts the row, then runs
 * AlarmScheduler.schedule and ReminderScheduler.processReminders, in that order. alarmsOf filters
 * the alarms in Robolectric's alarm manager by the receiver class in each PendingIntent's saved
 * intent. All times fall tomorrow, so the reservations are in the future whenever the tests run.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.booking.AlarmScheduler;
import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ReminderDb;
import app.booking.ReservationQueries;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.ReminderReceiver2;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {

    Application app;
    Activity activity;
    DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The set-up activity is the context for insertReservation and AlarmScheduler; the helper
        // and ReminderScheduler use the application.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DatabaseHelper(app);
    }

    /** Saved as the reservation form saves it: insert, then AlarmScheduler and ReminderScheduler. */
    long saveReservation(Calendar start, int reminderMode, int smsMode) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservFromTs), start.getTimeInMillis());
        cv.put(app.getString(R.string.tc_reservDurMs), 3600000L);
        // The state is the APPOINTMENT_STATE_OK integer resource; both mode values are stored as
        // passed.
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(app.getString(R.string.tc_reminder_mode), reminderMode);
        cv.put(app.getString(R.string.tc_sms_reminder_mode), smsMode);
        long id = ReservationQueries.insertReservation(cv, activity, db);
        // The second argument, 2, is passed as is.
        new AlarmScheduler().schedule(activity, System.currentTimeMillis(), 2);
        new ReminderScheduler().processReminders(app, db);
        return id;
    }

    /**
     * The seconds are set to 42 and the milliseconds are left as they are now, so a time that
     * comes out on a whole minute shows that truncation took place.
     */
    static Calendar tomorrowAt(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 42);
        return c;
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                list.add(a);
        return list;
    }

    @Test
    public void reservationWithReminderGetsRowAndAlarmAtReminderTime() {
        // Mode 3 with a 10:07 start is expected to give 9:37, thirty minutes earlier, with the
        // seconds and milliseconds cleared; -1 is passed as the SMS mode.
        long id = saveReservation(tomorrowAt(10, 7), 3, -1);

        Calendar expected = tomorrowAt(9, 37);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        ArrayList<IdValuePair> rows = ReminderDb.listReminders(app, db, 1);
        assertEquals(1, rows.size());
        assertEquals(id, (long) rows.get(0).getValues().getAsLong(app.getString(R.string.tc_rmd_parent_id)));
        assertEquals(expected.getTimeInMillis(), (long) rows.get(0).getValues().getAsLong(app.getString(R.string.tc_rmd_ts)));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(ReminderReceiver2.class);
        assertEquals(1, alarms.size());
        assertEquals(expected.getTimeInMillis(), alarms.get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        // and the reservation alarm of the reminder service, at the same minute
        assertEquals(expected.getTimeInMillis(), alarmsOf(AlarmReceiver.class).get(0).triggerAtTime);
    }

    @Test
    public void deletingReservationRemovesItsAlarm() {
        // Mode 4 with a 12:00 start is expected at 11:00, sixty minutes earlier, so each
        // reservation gets its own alarm.
        long keep = saveReservation(tomorrowAt(12, 0), 4, -1);
        long gone = saveReservation(tomorrowAt(10, 7), 3, -1);
        assertEquals(2, alarmsOf(ReminderReceiver2.class).size());

        ReservationQueries.deleteReservation(gone, activity, db);
        // After the delete, processReminders is run again; it is expected to drop the alarm of the
        // reservation that is gone.
        new ReminderScheduler().processReminders(app, db);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(ReminderReceiver2.class);
        assertEquals(1, alarms.size());
        // Comparing in whole minutes drops the 42 seconds and the milliseconds that tomorrowAt
        // leaves in the expected time.
        assertEquals(tomorrowAt(11, 0).getTimeInMillis() / 60000, alarms.get(0).triggerAtTime / 60000);
    }
}
