/*
 * Checks ReservationQueries against a real database: storing, reading, updating and deleting a
 * reservation, the conflict check, and the purge of past reservations. Times come from at, which
 * fixes a local day and hour. reserve stores a reservation with a start, duration, resource,
 * employee and state. The conflict test books tomorrow 10:00 to 11:00 and probes slots around it,
 * then adds an employee absence. The purge test stores reservations 10 and 2 days back, one of
 * them in the cache, and purges with two keep periods.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReservationQueriesTest {

    /**
     * Millisecond units for building times: MIN is 60000, HOUR 3600000 and DAY 86400000.
     */
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    private final Activity act = Robolectric.buildActivity(Activity.class).get();
    private final DatabaseHelper db = new DatabaseHelper(act);
    /**
     * The state codes come from resources, so the test uses whatever values the app defines.
     */
    private final int ok = act.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
    private final int inCache = act.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE);

    /** Today (+days) at the hour, local time. */
    static long at(int days, int hour) {
        // Fields are set before the day is added, so at(1, 10) is tomorrow at exactly 10:00:00.000
        // local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /**
     * The resource id goes into the reservation's srvc_id column; every reservation gets the title
     * Tennis.
     */
    static long reserve(Activity act, DatabaseHelper db, long start, long dur, long resource, long employee, int state) {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_reservFromTs), start);
        cv.put(act.getString(R.string.tc_reservDurMs), dur);
        cv.put(act.getString(R.string.tc_reservation_srvc_id), resource);
        cv.put(act.getString(R.string.tc_rsv_emp_id), employee);
        cv.put(act.getString(R.string.tc_reservation_state), state);
        cv.put(act.getString(R.string.tc_reservation_title), "Tennis");
        return ReservationQueries.insertReservation(cv, act, db);
    }

    private boolean exists(long id) {
        // A missing reservation gives empty values, so size 0 means the id was not found.
        return ReservationQueries.getReservationValues(id, act, db).size() > 0;
    }

    private int check(long rsvId, long start, long end, long resource, long employee) {
        return ReservationQueries.checkReservationConflict(act, db, rsvId, start, end, resource, employee);
    }

    @Test
    public void aReservationIsInsertedReadUpdatedAndDeleted() {
        long start = at(1, 10);
        long id = reserve(act, db, start, HOUR, 5, -1, ok);

        ContentValues v = ReservationQueries.getReservationValues(id, act, db);
        assertEquals(start, (long) v.getAsLong(act.getString(R.string.tc_reservFromTs)));
        assertEquals(HOUR, (long) v.getAsLong(act.getString(R.string.tc_reservDurMs)));
        assertEquals("Tennis", v.getAsString(act.getString(R.string.tc_reservation_title)));
        // A new reservation stored without a reminder mode reads back -1.
        assertEquals("no reminder by default", -1, (int) v.getAsInteger(act.getString(R.string.tc_reminder_mode)));
        // Querying resource 5 for state ok between start and start + HOUR returns this reservation
        // first.
        assertEquals(id, ReservationQueries.queryReservations(-9999, 5, act, db, start, start + HOUR, ok).get(0).getId());

        ContentValues change = new ContentValues();
        change.put(act.getString(R.string.tc_reservation_title), "Squash");
        change.put(act.getString(R.string.tc_reservation_state), inCache);
        // Moving it to the cache state takes it out of calendar queries for state ok.
        ReservationQueries.updateReservation(id, change, act, db);
        assertEquals("Squash", ReservationQueries.getReservationValues(id, act, db).getAsString(act.getString(R.string.tc_reservation_title)));
        assertTrue("moved to the cache: off the calendar",
                ReservationQueries.queryReservations(-9999, 5, act, db, start, start + HOUR, ok).isEmpty());

        ReservationQueries.deleteReservation(id, act, db);
        // After the delete, reading the id returns empty values.
        assertEquals(0, ReservationQueries.getReservationValues(id, act, db).size());
    }

    @Test
    public void theConflictCheckFindsOverlapsAndAbsencesAndPassesAFreeSlot() {
        long ten = at(1, 10);
        // The existing booking runs tomorrow from 10:00 to 11:00 on resource 5 for employee 7.
        long existing = reserve(act, db, ten, HOUR, 5, 7, ok);
        String collision = act.getString(R.string.alert_reservations_colision);

        // same resource, another employee
        assertNotEquals(ReservationQueries.CONFLICT_NONE, check(-1, ten + 30 * MIN, ten + 90 * MIN, 5, 8));
        assertEquals(collision, ShadowToast.getTextOfLatestToast());
        // same employee (and resource), covering the existing one
        assertNotEquals(ReservationQueries.CONFLICT_NONE, check(-1, ten - 30 * MIN, ten + 90 * MIN, 5, 7));
        // the reservation being edited does not collide with itself
        assertEquals(ReservationQueries.CONFLICT_NONE, check(existing, ten, ten + HOUR, 5, 7));
        // an overlap of up to 3 minutes is tolerated
        assertEquals(ReservationQueries.CONFLICT_NONE, check(-1, ten + HOUR - 2 * MIN, ten + 2 * HOUR, 5, 8));

        // the employee's absence, on any resource
        ContentValues absence = new ContentValues();
        absence.put(act.getString(R.string.tc_absence_employee_id), 7);
        absence.put(act.getString(R.string.tc_absence_from_ts), ten + 3 * HOUR);
        absence.put(act.getString(R.string.tc_absence_to_ts), ten + 5 * HOUR);
        AbsenceRepository.insert(absence, act, db);
        // The absence runs 13:00 to 15:00, and 14:00 to 16:00 on resource 6 overlaps it.
        // CONFLICT_ABSENCE comes back although no booking uses that resource.
        assertEquals(ReservationQueries.CONFLICT_ABSENCE, check(-1, ten + 4 * HOUR, ten + 6 * HOUR, 6, 7));
        assertEquals(act.getString(R.string.text_employee_absence) + " !", ShadowToast.getTextOfLatestToast());

        // a free slot passes without a message
        ShadowToast.reset();
        // 16:00 to 17:00 starts after both the booking and the absence have ended.
        assertEquals(ReservationQueries.CONFLICT_NONE, check(-1, ten + 6 * HOUR, ten + 7 * HOUR, 5, 7));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void oldReservationsArePurgedByKeepPeriod() {
        // Two reservations 10 days back, one of them in the cache, and one 2 days back.
        long old = reserve(act, db, at(-10, 9), HOUR, 5, -1, ok);
        long recent = reserve(act, db, at(-2, 9), HOUR, 5, -1, ok);
        long oldInCache = reserve(act, db, at(-10, 9), HOUR, 5, -1, inCache);

        // A keep period of -1 keeps everything, so even the 10-day-old reservation survives.
        ReservationQueries.deleteOldReservations(act, db, -1); // keep always
        assertTrue(exists(old));

        // A keep period of 7 days removes the 10-day-old reservation in state ok but keeps the
        // 2-day-old one and the cached one.
        ReservationQueries.deleteOldReservations(act, db, 7); // keep a week
        assertFalse(exists(old));
        assertTrue(exists(recent));
        assertTrue("the cache is never purged", exists(oldInCache));
    }
}
