/*
 * Drives the employee form against the app database through one employee's life. A new employee is
 * saved from the form, then reloaded and edited. An absence and a reservation are then attached,
 * and the employee is deleted, with checks that those went too. The second test checks that a
 * first name made only of spaces blocks the save. Each form is started with the employee id under
 * "e", where -1 gives an empty form whose save inserts a new row. Results are read back through
 * EmployeeDb, AbsenceRepository and ReservationQueries on a DatabaseHelper built from the
 * activity.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.booking.AbsenceRepository;
import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** One employee: add, edit, delete (with its absences and reservations); a name is required. */
@RunWith(RobolectricTestRunner.class)
public class EditEmployeeActTest {

    /**
     * setup() runs the whole start sequence up to resume, so the views exist before the test types
     * into them.
     */
    private Activity open(long id) {
        return Robolectric.buildActivity(EditEmployeeAct_dds2.class, new Intent().putExtra("e", id)).setup().get();
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Column names are string resources, so the key is resolved through the activity before the
     * value is read.
     */
    private String col(Activity a, ContentValues cv, int col) {
        return cv.getAsString(a.getString(col));
    }

    @Test
    public void addEditAndDeleteAnEmployee() {
        Activity a = open(-1);
        // The spaces around "Ann" make the check on the stored value below show that the form
        // trims the first name.
        type(a, R.id.first_name, " Ann ");
        type(a, R.id.name, "Smith");
        type(a, R.id.tel_no, "600100200");
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        DatabaseHelper db = new DatabaseHelper(a);
        List<IdValuePair> all = EmployeeDb.listSorted(0, a, db);
        assertEquals(1, all.size());
        long id = all.get(0).getId();
        ContentValues row = EmployeeDb.loadRow(id, a, db);
        // The first-name field is stored under tc_emp_surname and the last-name field under
        // tc_emp_name, so the column names don't match the field names.
        assertEquals("Ann", col(a, row, R.string.tc_emp_surname));
        assertEquals("Smith", col(a, row, R.string.tc_emp_name));
        assertEquals("600100200", col(a, row, R.string.tc_emp_tel_no));

        // The controller is kept, not only the activity, so the test can drive the pause, stop,
        // restart cycle below.
        ActivityController<EditEmployeeAct_dds2> c = Robolectric.buildActivity(EditEmployeeAct_dds2.class, new Intent().putExtra("e", id)).setup();
        Activity e = c.get();
        assertEquals("Ann", ((EditText) e.findViewById(R.id.first_name)).getText().toString());
        type(e, R.id.tel_no, "600999999");
        // another screen (the e-mail chooser) covers the form, and the typed number stays
        c.pause().stop().restart().start().resume();
        e.findViewById(R.id.ok_btn).performClick();
        assertEquals("600999999", col(e, EmployeeDb.loadRow(id, e, db), R.string.tc_emp_tel_no));
        // The count is still one after the second save, so saving with an existing id updates that
        // row and adds none.
        assertEquals(1, EmployeeDb.listSorted(0, e, db).size());

        ContentValues absence = new ContentValues();
        absence.put(a.getString(R.string.tc_absence_employee_id), id);
        absence.put(a.getString(R.string.tc_absence_from_ts), 1000L);
        absence.put(a.getString(R.string.tc_absence_to_ts), 2000L);
        AbsenceRepository.insert(absence, a, db);
        ContentValues rsv = new ContentValues();
        // The reservation starts one hour (3600000 ms) after now, so it lies in the future when
        // the employee is deleted.
        rsv.put(a.getString(R.string.tc_reservFromTs), System.currentTimeMillis() + 3600000L);
        rsv.put(a.getString(R.string.tc_rsv_emp_id), id);
        long rsvId = ReservationQueries.insertReservation(rsv, a, db);

        Activity d = open(id);
        d.findViewById(R.id.delete_btn).performClick();
        // Delete opens a confirmation popup whose own ok button confirms. The looper is then idled
        // so work posted to the main thread runs before the checks.
        shadowOf(d.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // loadRow gives an empty ContentValues once the row is gone, hence the size check.
        assertEquals(0, EmployeeDb.loadRow(id, d, db).size());
        assertTrue(AbsenceRepository.getAbsences(id, d, db).isEmpty());
        assertEquals(0, ReservationQueries.getReservationValues(rsvId, d, db).size());
    }

    @Test
    public void savingWithABlankFirstNameDoesNothing() {
        Activity a = open(-1);
        // Only spaces, so the name is blank once trimmed.
        type(a, R.id.first_name, "   ");
        type(a, R.id.name, "Smith");
        a.findViewById(R.id.ok_btn).performClick();
        // Not finishing and no stored row together show that the click returned before any save.
        assertFalse(a.isFinishing());
        assertEquals(0, EmployeeDb.listSorted(0, a, new DatabaseHelper(a)).size());
    }
}
