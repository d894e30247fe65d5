/*
 * Seeds employees and reservations through the app's database helpers, then drives the report
 * dialog end to end under Robolectric. The test launches the dialog with an intent, presses OK,
 * answers the folder picker the dialog starts, and reads the HTML file it writes. The helpers run
 * against a plain host activity first, so the dialog, created afterwards, finds the rows already
 * stored. The single test checks three things: only the chosen employee's reservations inside the
 * report range reach the file, and the dialog finishes only after the folder result arrives.
 */
package gmin.app.reservations.dds2.free.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.ReservationQueries;
import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SelRsvItems4rptDlgTest {

    /**
     * Stores an employee with the given surname and the fixed first name "Lee", and returns the
     * row id from the insert; the report file name is expected to start with these two names
     * joined.
     */
    static long employee(Activity a, String surname) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_emp_surname), surname);
        cv.put(a.getString(R.string.tc_emp_name), "Lee");
        return EmployeeDb.insert(cv, a, new DatabaseHelper(a));
    }

    /**
     * Books a one-hour (3600000 ms) reservation in the OK state at 11 o'clock, the given number of
     * days from today, for the employee. For example, days 2 gives the day after tomorrow from
     * 11:00 to 12:00.
     */
    static long reservation(Activity a, int days, long emp, String title, String note) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 11);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_reservFromTs), c.getTimeInMillis());
        cv.put(a.getString(R.string.tc_reservDurMs), 3600000L);
        cv.put(a.getString(R.string.tc_rsv_emp_id), emp);
        cv.put(a.getString(R.string.tc_reservation_state), a.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(a.getString(R.string.tc_reservation_title), title);
        cv.put(a.getString(R.string.tc_reservation_note), note);
        return ReservationQueries.insertReservation(cv, a, new DatabaseHelper(a));
    }

    @Test
    public void theReportOfTheMainScreensEmployeeIsWrittenIntoTheChosenFolder() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        long ann = employee(host, "Ann"), bob = employee(host, "Bob");
        // Ann gets one booking inside the range and one 40 days out. Bob's booking falls between
        // them in time, so only the employee filter can keep it out of the report.
        reservation(host, 2, ann, "Massage", "oil <warm>");
        reservation(host, 3, bob, "Sauna", "");
        reservation(host, 40, ann, "Later", "");

        // the main menu's intent: date and employee, all under the blank key
        Intent in = new Intent(Intent.ACTION_PICK).putExtra("", 2030).putExtra("", 5).putExtra("", 17).putExtra("", ann);
        Activity dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, in).setup().get();
        // The employee button shows the chosen employee's name, which proves the dialog read the
        // employee from its start intent.
        assertTrue(((android.widget.Button) dlg.findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText().toString().startsWith("Ann"));

        dlg.findViewById(R.id.ok_btn).performClick();
        // OK does not write at once but asks for a destination folder; the dialog stays open while
        // the picker is pending.
        Intent picker = shadowOf(dlg).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertFalse(dlg.isFinishing());
        // A tree URI on the primary external storage; the test expects the file to land in the
        // matching Reports directory under Robolectric's external storage root.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Reports");
        shadowOf(dlg).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        File[] written = new File(Environment.getExternalStorageDirectory(), "Reports").listFiles();
        // Exactly one file is expected, and its name starts with the employee's surname and first
        // name.
        assertEquals(1, written.length);
        assertTrue(written[0].getName().startsWith("Ann_Lee-"));
        String html = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Massage"));
        // The angle brackets in the note must reach the file HTML-escaped; otherwise they would be
        // read as a tag.
        assertTrue(html.contains("oil &lt;warm&gt;"));
        assertFalse("another employee's", html.contains("Sauna"));
        assertFalse("after the range", html.contains("Later"));
        // The dialog closes only once the file has been written.
        assertTrue(dlg.isFinishing());
    }
}
