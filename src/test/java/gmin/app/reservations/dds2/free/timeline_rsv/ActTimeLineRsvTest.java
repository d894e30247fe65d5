/*
 * Adds completed-task history records and drives the history timeline. The test checks that the
 * timeline loads every record, narrows the list when a from date comes back from the date picker,
 * expands a row to show its closing comment, and opens the editor for that row. Edits made in the
 * editor reach the list only after the timeline receives the editor's result and the main looper
 * is idled so the reload finishes.
 */
package gmin.app.reservations.dds2.free.timeline_rsv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActEditHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActTimeLineRsvTest {

    /**
     * Records a task completed now, due at noon the given number of days ago, with a closing
     * comment built from the title, and returns the record id the DAO gives back.
     */
    private static long doneTask(Activity a, DatabaseHelper db, int daysAgo, String title) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, -daysAgo);
        due.set(Calendar.HOUR_OF_DAY, 12);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        cv.put(a.getString(R.string.tc_hist_td_due_ts), due.getTimeInMillis());
        cv.put(a.getString(R.string.tc_hist_title), title);
        cv.put(a.getString(R.string.tc_hist_closing_comment), "done by " + title);
        return HistoryDao.insertRecord(cv, a, db);
    }

    @Test
    public void theRangeNarrowsTheListAndAnEntryIsExpandedAndEdited() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        long recent = doneTask(host, db, 2, "Invoice");
        doneTask(host, db, 10, "Order");

        ActTimeLineRsv tl = Robolectric.buildActivity(ActTimeLineRsv.class).setup().get();
        RecyclerView rows = tl.findViewById(R.id.rows_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        // With no range chosen, both records are listed.
        assertEquals(2, rows.getChildCount());

        tl.findViewById(R.id.hdr_from_date_btn).performClick();
        Intent picker = shadowOf(tl).getNextStartedActivityForResult().intent;
        // The from-date button starts DatePickerAct for a result.
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -5);
        // The reply names the button it answers in "svi", along with the year, zero-based month
        // and day five days back. The record due 2 days ago stays, while the one due 10 days ago
        // drops out.
        shadowOf(tl).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.hdr_from_date_btn)
                .putExtra("y", from.get(Calendar.YEAR)).putExtra("m", from.get(Calendar.MONTH)).putExtra("d", from.get(Calendar.DATE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Invoice", ((TextView) row.findViewById(R.id.row_title_tv)).getText().toString());

        row.findViewById(R.id.row_hdr_ll).performClick();
        // Expanding rebinds the row, so it is fetched again before the closing comment is read.
        shadowOf(Looper.getMainLooper()).idle();
        row = rows.getChildAt(0);
        assertEquals("done by Invoice", ((TextView) row.findViewById(R.id.row2_closing_comment_tv)).getText().toString());
        row.findViewById(R.id.row_edit_ico).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(tl).getNextStartedActivityForResult();
        assertEquals(recent, edit.intent.getLongExtra("id", -1));
        // The editor receives the record's id in "id" and is started with request code 9301.
        assertEquals(9301, edit.requestCode);

        Activity ed = Robolectric.buildActivity(ActEditHistoryEntry.class, edit.intent).setup().get();
        assertEquals("Invoice", ((EditText) ed.findViewById(R.id.hist_title_etv)).getText().toString());
        ((EditText) ed.findViewById(R.id.hist_title_etv)).setText("Invoice 12");
        ed.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        // OK in the editor saves the new title straight to the database, before the timeline hears
        // of it.
        assertEquals("Invoice 12", HistoryDao.getRecordValues(recent, host, db).getAsString(host.getString(R.string.tc_hist_title)));

        shadowOf(tl).receiveResult(edit.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the result arrives, the list shows the new title.
        assertEquals("Invoice 12", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title_tv)).getText().toString());
    }
}
