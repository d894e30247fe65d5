/*
 * Seeds a resource, two employees and four reservations with the static helpers, then opens the
 * reservation search for one employee. AsyncTask work is forced onto the calling thread, and
 * idling the main looper delivers the results to the screen. The test checks that only that
 * employee's reservations within the searched range are listed. It also checks that a row opens
 * the main screen on that reservation's day, and that delete mode removes just the checked
 * reservation and rebuilds the list.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SearchResourceReservationActTest {

    /** A reservation at 11:00, days from today, for the employee, in resource and group 1 rows. */
    public static long reservation(Activity a, DatabaseHelper db, long resource, int days, long emp, String title, String note, String persons) {
        // Starts from the current time plus the given days and sets the hour to 11; the minutes
        // and seconds keep their current values. The duration is one hour (3600000 ms), the state
        // is APPOINTMENT_STATE_OK, and the id returned by insertReservation is passed back.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 11);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_reservFromTs), c.getTimeInMillis());
        cv.put(a.getString(R.string.tc_reservDurMs), 3600000L);
        cv.put(a.getString(R.string.tc_reservation_srvc_id), resource);
        cv.put(a.getString(R.string.tc_rsv_group_dbId), 1L);
        cv.put(a.getString(R.string.tc_rsv_emp_id), emp);
        cv.put(a.getString(R.string.tc_reservation_state), a.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(a.getString(R.string.tc_reservation_title), title);
        cv.put(a.getString(R.string.tc_reservation_note), note);
        cv.put(a.getString(R.string.tc_rsv_persons_list), persons);
        return ReservationQueries.insertReservation(cv, a, db);
    }

    /**
     * Every call stores a resource with the same short name, "Room 1".
     */
    public static long resource(Activity a, DatabaseHelper db) {
        ContentValues res = new ContentValues();
        res.put(a.getString(R.string.tc_res_shortName), "Room 1");
        return ResourceDao.insertResource(res, a, db);
    }

    /**
     * Only the surname varies; every employee gets the first name "Lee".
     */
    public static long employee(Activity a, DatabaseHelper db, String surname) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_emp_surname), surname);
        cv.put(a.getString(R.string.tc_emp_name), "Lee");
        return EmployeeDb.insert(cv, a, db);
    }

    @Test
    public void theEmployeesReservationsInTheRangeAreListedAndTheCheckedOnesDeleted() {
        // Runs AsyncTask background work inline, so the search result is ready once the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The plain Activity serves only as the Context for the database helpers.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        long room = resource(host, db), ann = employee(host, db, "Ann"), bob = employee(host, db, "Bob");
        long first = reservation(host, db, room, 1, ann, "Yoga", "", "");
        long second = reservation(host, db, room, 2, ann, "Pilates", "", "");
        reservation(host, db, room, 2, bob, "Boxing", "", "");
        // Ann's reservation 60 days ahead is expected to fall outside the search, and Bob's on day
        // 2 belongs to another employee, so only two of the four rows match.
        reservation(host, db, room, 60, ann, "Later", "", "");

        // the employee list's search: mode 2 with the employee's id
        Intent in = new Intent().putExtra("m", 2).putExtra("cid", ann);
        Activity search = Robolectric.buildActivity(SearchResourceReservationAct.class, in).setup().get();
        // Idling delivers the posted search result to the row list.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = search.findViewById(R.id.text_rows_ll);
        assertEquals(2, rows.getChildCount());

        // a row opens the main screen on that day
        rows.getChildAt(0).performClick();
        // Row 0 is the day-1 reservation, so the rows run from the earliest start. The "d" extra
        // carries the day of the month, which is compared with tomorrow's day of the month.
        Intent day = shadowOf(search).getNextStartedActivity();
        assertEquals(CsAppMl22Activity.class.getName(), day.getComponent().getClassName());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        assertEquals(c.get(Calendar.DATE), day.getIntExtra("d", -1));

        search.findViewById(R.id.menu_btn).performClick();
        // The popup's delete option switches to the checkbox rows in cb_rows_ll, with one row for
        // each listed reservation.
        shadowOf(search.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.srch_opt_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout checks = search.findViewById(R.id.cb_rows_ll);
        assertEquals(2, checks.getChildCount());
        ((SelectableCheckBox) ((LinearLayout) checks.getChildAt(1)).getChildAt(0)).setChecked(true);
        // Child 1, the day-2 reservation "Pilates", is checked; the delete button then opens a
        // confirmation popup whose OK performs the delete.
        search.findViewById(R.id.delBtn_btn).performClick();
        shadowOf(search.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the checked reservation is gone, the unchecked one remains, and the text list is
        // rebuilt with one row.
        assertEquals(0, ReservationQueries.getReservationValues(second, host, db).size());
        assertTrue(ReservationQueries.getReservationValues(first, host, db).size() > 0);
        assertEquals(1, rows.getChildCount());
    }
}
