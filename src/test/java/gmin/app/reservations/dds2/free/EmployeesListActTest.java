/*
 * Checks the employee list screen: its rows, their text, the list area's height, and the menu a
 * row opens. The menu offers one entry to edit the employee and one to search its reservations.
 * Menu buttons are found in the application's latest popup window. The activities they start are
 * read from the list activity's shadow.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;

/** The employee list: one row per employee (label, else surname and name; the phone after a slash); a row's menu edits it or searches its reservations. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesListActTest {

    /**
     * Inserts one employee with all four text columns and returns its id. The helper is closed in
     * finally, even when the insert throws.
     */
    private static long employee(Activity a, String label, String surname, String name, String tel) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_emp_label), label);
        cv.put(a.getString(R.string.tc_emp_surname), surname);
        cv.put(a.getString(R.string.tc_emp_name), name);
        cv.put(a.getString(R.string.tc_emp_tel_no), tel);
        DatabaseHelper db = new DatabaseHelper(a);
        try {
            return EmployeeDb.insert(cv, a, db);
        } finally {
            db.close();
        }
    }

    /**
     * Looks up the button in the most recent popup window, which is the row menu opened by the
     * last click.
     */
    private static View menuButton(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void listsEmployeesAndOpensTheirEditAndSearch() {
        // This first activity is only created, to give a context for inserting rows. The list is
        // then built again with setup and visible so it loads those rows and gets laid out.
        Activity a = Robolectric.buildActivity(EmployeesListAct.class).create().get();
        long lee = employee(a, "", "Lee", "Ann", "555 0101");
        employee(a, "Desk 2", "Ray", "Bob", "");
        a = Robolectric.buildActivity(EmployeesListAct.class).setup().visible().get();
        ViewGroup rows = a.findViewById(R.id.employeeRows_layout);
        assertEquals(2, rows.getChildCount());
        // the list gets the room that the banner below it leaves
        assertTrue(((View) rows.getParent()).getHeight() > rows.getChildAt(1).getBottom());
        ViewGroup first = (ViewGroup) rows.getChildAt(0);
        // With an empty label, the text is surname and name joined by a space, then "  /  " and
        // the phone. The second employee has a label and no phone, so only "Desk 2" shows.
        assertEquals("Lee Ann  /  555 0101", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Desk 2", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());

        first.performClick();
        menuButton(R.id.edit_btn).performClick();
        // Idling lets the menu's click run any posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditEmployeeAct_dds2.class.getName(), edit.getComponent().getClassName());
        assertEquals(lee, edit.getLongExtra("e", -1));

        first.performClick();
        menuButton(R.id.search_btn).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchResourceReservationAct.class.getName(), search.getComponent().getClassName());
        // The search screen gets 2 under "m" and the employee's id under "cid".
        assertEquals(2, search.getIntExtra("m", -1));
        assertEquals(lee, search.getLongExtra("cid", -1));
    }
}
