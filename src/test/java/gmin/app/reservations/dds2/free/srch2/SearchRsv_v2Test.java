/*
 * Inserts a customer and two reservations, then runs the search screen twice. The first run starts
 * in text mode, where typed text is matched against reservation notes. The second run starts with
 * no intent, where the text is matched against customer names. search() is the shared step: it
 * types, presses search, and drains the main looper so queued work finishes before the result rows
 * are counted. Picking a found row is expected to end the screen with RESULT_OK and the
 * reservation's day of month.
 */
package gmin.app.reservations.dds2.free.srch2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.SearchResourceReservationActTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SearchRsv_v2Test {

    /**
     * Idling the main looper is needed because the result rows may be filled by posted work;
     * reading text_rows_ll before that could give a stale count.
     */
    private static LinearLayout search(Activity a, String text) {
        ((TextView) a.findViewById(R.id.search_etv)).setText(text);
        a.findViewById(R.id.search_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.text_rows_ll);
    }

    @Test
    public void aReservationIsFoundByItsNoteOrItsCustomerAndItsDateReturned() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        ContentValues eve = new ContentValues();
        eve.put(host.getString(R.string.tc_user_surname), "Stone");
        eve.put(host.getString(R.string.tc_user_name), "Eve");
        // The customer is inserted straight into the user table, and the Golf reservation refers
        // to the id returned here.
        long eveId = db.getWritableDatabase().insert(host.getString(R.string.db_tbl_user), null, eve);
        long room = SearchResourceReservationActTest.resource(host, db);
        long ann = SearchResourceReservationActTest.employee(host, db, "Ann");
        SearchResourceReservationActTest.reservation(host, db, room, 3, ann, "Tennis", "bring a Racket", "");
        // The customer id is passed as a string; the Tennis reservation is given no customer.
        SearchResourceReservationActTest.reservation(host, db, room, 4, ann, "Golf", "clubs", "" + eveId);

        // the main menu's search by text: the mode under the blank key
        Intent byText = new Intent().putExtra("", SearchRsv_v2.SEARCH_MODE_TEXT);
        Activity a = Robolectric.buildActivity(SearchRsv_v2.class, byText).setup().get();
        // Lower-case "racket" is expected to match the note "bring a Racket", so the match ignores
        // case.
        LinearLayout rows = search(a, "racket");
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The returned "d" extra must equal the day of month three days from now, matching the
        // offset given to the Tennis reservation.
        assertEquals(day.get(Calendar.DATE), shadowOf(a).getResultIntent().getIntExtra("d", -1));

        Activity byName = Robolectric.buildActivity(SearchRsv_v2.class).setup().get();
        // The surname alone finds nothing, while surname plus first name in lower case finds the
        // Golf booking.
        assertEquals(0, search(byName, "Stone").getChildCount());
        assertEquals(1, search(byName, "stone eve").getChildCount());
    }
}
