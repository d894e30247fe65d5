/*
 * Tests the absence screens: the absences list, its new-absence popup that picks an employee, and
 * the absence form with its two date buttons. pickDate stands in for the date picker. It catches
 * the intent a date button starts and answers it with the button id under "svi" and year, month
 * and day. The first test goes from the list to the form, saves, and checks the stored times and
 * the reloaded list. It then reopens the absence and edits it across a stop and restart. The
 * second test checks that an end earlier than the start is not saved.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.AbsenceRepository;
import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;

/** Absences: add one for an employee through the absences list and see it listed; an end before the start is refused. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeAbsencesActTest {

    /**
     * Inserts a bare employee through EmployeeDb and returns its id. "Ann" goes into the surname
     * column and "Smith" into the name column, which the form later shows as "Ann Smith".
     */
    private long employee(Activity a) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_emp_surname), "Ann");
        cv.put(a.getString(R.string.tc_emp_name), "Smith");
        return EmployeeDb.insert(cv, a, new DatabaseHelper(a));
    }

    /** Taps a date button and answers the date picker it opens. */
    private void pickDate(Activity a, int btn, int y, int m, int d) {
        a.findViewById(btn).performClick();
        // The picker must be started for a result, and its class is checked so the answer goes to
        // the screen that was really asked.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        // Months use the zero-based Calendar constants, as the callers pass Calendar.MARCH.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("svi", btn).putExtra("y", y).putExtra("m", m).putExtra("d", d));
    }

    @Test
    public void addAnAbsenceForAnEmployeeAndSeeItListed() {
        Activity list = Robolectric.buildActivity(EmployeeAbsencesAct_dds2.class).setup().get();
        long emp = employee(list);
        list.findViewById(R.id.new_btn).performClick();
        // The popup lists employees, and the one just inserted is the only one, so it is child 0.
        ViewGroup items = shadowOf(list.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        items.getChildAt(0).performClick();
        // Idling lets anything the click posted to the main thread, such as starting the form, run
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // A new absence gets its employee id under "ei". Editing an existing absence passes the
        // absence id under "ai" instead, as checked further down.
        assertEquals(emp, edit.intent.getLongExtra("ei", -1));

        // The intent captured from the list starts the form, as the system would.
        Activity a = Robolectric.buildActivity(EditAbsenceAct_dds2.class, edit.intent).setup().get();
        assertEquals("Ann Smith", ((TextView) a.findViewById(R.id.name)).getText().toString());
        pickDate(a, R.id.from_btn, 2030, Calendar.MARCH, 10);
        pickDate(a, R.id.to_btn, 2030, Calendar.MARCH, 12);
        ((EditText) a.findViewById(R.id.descr)).setText("Holiday ");
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        ArrayList<ContentValues> saved = AbsenceRepository.getAbsences(emp, a, new DatabaseHelper(a));
        assertEquals(1, saved.size());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(saved.get(0).getAsLong(a.getString(R.string.tc_absence_from_ts)));
        // The picked dates carry no time, yet the test expects the start at minute 1 of the 10th
        // and the end at hour 23 of the 12th.
        assertEquals(10, c.get(Calendar.DATE));
        assertEquals(1, c.get(Calendar.MINUTE));
        c.setTimeInMillis(saved.get(0).getAsLong(a.getString(R.string.tc_absence_to_ts)));
        assertEquals(12, c.get(Calendar.DATE));
        assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
        // The trailing space typed after "Holiday" is trimmed on save.
        assertEquals("Holiday", saved.get(0).getAsString(a.getString(R.string.tc_absence_descr)));

        // Sending RESULT_OK back makes the list reload. It then holds a row with the employee's
        // name followed by the absence row, whose text ends with the description.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, null);
        LinearLayout rows = list.findViewById(R.id.absenceRows_layout);
        assertEquals(2, rows.getChildCount());
        assertEquals("Ann Smith", ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().endsWith("Holiday"));
        rows.getChildAt(1).performClick();
        Intent again = shadowOf(list).getNextStartedActivityForResult().intent;
        // Tapping the absence row opens the form on that absence, whose _id is passed under "ai".
        assertEquals((long) saved.get(0).getAsLong("_id"), again.getLongExtra("ai", -1));

        // editing it: the typed text stays while the date picker covers the form
        ActivityController<EditAbsenceAct_dds2> form = Robolectric.buildActivity(EditAbsenceAct_dds2.class, again).setup();
        ((EditText) form.get().findViewById(R.id.descr)).setText("Sick");
        form.get().findViewById(R.id.to_btn).performClick();
        Intent picker = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        // The form is stopped and restarted while the picker's answer is pending. The result is
        // delivered before resume, the order Android uses for onActivityResult.
        form.pause().stop().restart().start();
        shadowOf(form.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("svi", R.id.to_btn).putExtra("y", 2030).putExtra("m", Calendar.MARCH).putExtra("d", 13));
        form.resume().get().findViewById(R.id.ok_btn).performClick();
        saved = AbsenceRepository.getAbsences(emp, a, new DatabaseHelper(a));
        // Both the typed "Sick" and the new end date of the 13th reached the database after the
        // restart.
        assertEquals("Sick", saved.get(0).getAsString(a.getString(R.string.tc_absence_descr)));
        c.setTimeInMillis(saved.get(0).getAsLong(a.getString(R.string.tc_absence_to_ts)));
        assertEquals(13, c.get(Calendar.DATE));

        list.findViewById(R.id.back_btn).performClick();
        // Leaving the list with its back button also reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        // A plain Activity serves only as a context for inserting the employee before the form is
        // built.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long emp = employee(host);
        Activity a = Robolectric.buildActivity(EditAbsenceAct_dds2.class, new Intent().putExtra("ei", emp)).setup().get();
        pickDate(a, R.id.from_btn, 2030, Calendar.MARCH, 12);
        // An end on 10 March against a start on 12 March.
        pickDate(a, R.id.to_btn, 2030, Calendar.MARCH, 10);
        a.findViewById(R.id.ok_btn).performClick();
        // The form stays open and nothing is stored, so the save was refused.
        assertFalse(a.isFinishing());
        assertTrue(AbsenceRepository.getAbsences(emp, a, new DatabaseHelper(a)).isEmpty());
    }
}
