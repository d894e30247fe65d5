/*
 * Inserts history records through HistoryDao, one for a finished reservation and one for a to-do,
 * and checks how ActHistoryLog lists them in its RecyclerView. The row touches are timed: a short
 * press fills the footer info bar with the record's details, while a long press selects the row
 * for the top-right delete button. The search field narrows the list, and clearing it brings all
 * rows back.
 */
package gmin.app.reservations.dds2.free.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActHistoryLogTest {

    private static long record(Activity a, DatabaseHelper db, boolean reservation, String title, String comment) {
        // One timestamp is shared by all fields: a reservation record runs from an hour before it
        // to it, and a to-do record was due a minute before it.
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_hist_complete_ts), now);
        cv.put(a.getString(R.string.tc_hist_title), title);
        cv.put(a.getString(R.string.tc_hist_closing_comment), comment);
        if (reservation) {
            cv.put(a.getString(R.string.tc_hist_rsv_from_ts), now - 3600000L);
            cv.put(a.getString(R.string.tc_hist_rsv_to_ts), now);
            // The reservation id is a fixed constant; the test never reads it back.
            cv.put(a.getString(R.string.tc_hist_rsv_id), 7L);
            // the to-do list stores names here, not ids
            cv.put(a.getString(R.string.tc_hist_rsv_employee_text), "Ann Lee");
            cv.put(a.getString(R.string.tc_hist_rsv_participants_text), "Eve Stone, Max Roe");
        } else {
            cv.put(a.getString(R.string.tc_hist_td_due_ts), now - 60000L);
        }
        return HistoryDao.insertRecord(cv, a, db);
    }

    /** The row times the press with the wall clock. */
    private static void touch(View row, long pressMs) throws InterruptedException {
        // Down and up events are stamped with time 0, so the press length comes only from the
        // sleep between the two dispatches.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(pressMs);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void recentRecordsAreListedShownAndTheSelectedOnesDeleted() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        long rsv = record(host, db, true, "Massage", "paid in cash");
        long task = record(host, db, false, "Call back", "");

        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class).setup().get();
        RecyclerView rows = log.findViewById(R.id.rows_recycler_view);
        // Idling runs the posted loading and layout before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getChildCount());
        View rsvRow = rows.getChildAt(1); // newest first: the task is due later than the reservation began
        assertEquals("Ann Lee", ((TextView) rsvRow.findViewById(R.id.rsv_employee_tv)).getText().toString());
        assertEquals("Eve Stone, Max Roe", ((TextView) rsvRow.findViewById(R.id.rsv_participants_tv)).getText().toString());
        // The participants line is shown because the record has participant text.
        assertEquals(View.VISIBLE, rsvRow.findViewById(R.id.rsv_participants_tv).getVisibility());
        assertEquals("paid in cash", ((TextView) rsvRow.findViewById(R.id.updt_comment_tv)).getText().toString());

        // A 0 ms press acts as a tap and shows the footer bar with the title and the employee name
        // framed by asterisks.
        touch(rsvRow, 0);
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar_rl).getVisibility());
        assertEquals("Massage", ((TextView) log.findViewById(R.id.fotter_rsv_title_tv)).getText().toString());
        assertEquals("* Ann Lee *", ((TextView) log.findViewById(R.id.fotter_rsv_employee_tv)).getText().toString());

        ((TextView) log.findViewById(R.id.search_etv)).setText("call");
        // "call" matches only "Call back" although the case differs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        ((TextView) log.findViewById(R.id.search_etv)).setText("");
        // Clearing the search brings both rows back.
        shadowOf(Looper.getMainLooper()).idle();

        // The 800 ms press selects row 0, the to-do, for the top-right delete button.
        touch(rows.getChildAt(0), 800);
        log.findViewById(R.id.top_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted record reads back as null, and the unselected reservation record remains.
        assertNull(HistoryDao.getRecordValues(task, log, db));
        assertNotNull(HistoryDao.getRecordValues(rsv, log, db));
        assertEquals(1, rows.getChildCount());
    }
}
