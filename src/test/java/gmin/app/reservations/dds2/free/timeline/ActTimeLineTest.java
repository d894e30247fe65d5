/*
 * Writes closed-reservation history straight into the database, then opens the customer timeline
 * with that customer's id in the "pi" extra. The closed() helper makes one history row and one
 * participant row tying it to a customer. This lets the test add a row for somebody else and check
 * that it is left out. The start times increase in plain steps, so the expected order is easy to
 * follow.
 */
package gmin.app.reservations.dds2.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import app.booking.HistoryParticipantRepo;
import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A customer's timeline lists the closed reservations that customer took part in, newest first, and no others. */
@RunWith(RobolectricTestRunner.class)
public class ActTimeLineTest {

    /**
     * The history row is inserted first because the participant row needs its id. The history row
     * is written directly, while the participant goes through HistoryParticipantRepo.
     */
    private void closed(Activity a, DatabaseHelper db, long from, String title, long customer) {
        ContentValues h = new ContentValues();
        h.put(a.getString(R.string.tc_hist_rsv_from_ts), from);
        h.put(a.getString(R.string.tc_hist_title), title);
        long id = db.getWritableDatabase().insert(a.getString(R.string.db_tbl_history), null, h);
        ContentValues p = new ContentValues();
        p.put(a.getString(R.string.tc_hcur_hist_id), id);
        p.put(a.getString(R.string.tc_hcur_cu_id), customer);
        HistoryParticipantRepo.insertParticipant(p, a, db);
    }

    @Test
    public void listsTheCustomersClosedReservations() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        ContentValues u = new ContentValues();
        u.put(host.getString(R.string.tc_user_surname), "Ann");
        long ann = db.getWritableDatabase().insert(host.getString(R.string.db_tbl_user), null, u);
        // 1000000000000 is the smallest of the three start times and 1100000000000 the next, so
        // newest first puts Colour before Haircut.
        closed(host, db, 1000000000000L, "Haircut", ann);
        closed(host, db, 1100000000000L, "Colour", ann);
        // ann + 1 is a different customer id, so this row must not be listed even though it is the
        // newest.
        closed(host, db, 1200000000000L, "Other's", ann + 1);

        Activity a = Robolectric.buildActivity(ActTimeLine.class, new Intent().putExtra("pi", ann)).setup().get();
        // The header shows the surname stored for the id passed in.
        assertTrue(((TextView) a.findViewById(R.id.hdr_label)).getText().toString().contains("Ann"));
        LinearLayout rows = a.findViewById(R.id.timeline_rows_ll);
        // Only Ann's two rows are listed.
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().contains("Colour"));
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().contains("Haircut"));
    }
}
