/*
 * Puts three persons straight into the user table and opens the persons picker with Bob and Ann
 * preselected. The test checks the filtered row count, that OK returns the selected phone numbers
 * together with the unchanged "svi" value, and that a second picker started from the same intent
 * finishes with RESULT_CANCELED on cancel.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.booking.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The persons picker returns the phone numbers of the preselected persons; the filter narrows the rows; cancel returns nothing. */
@RunWith(RobolectricTestRunner.class)
public class SelPersonsActTest {

    /**
     * Inserts a user row with the SQLiteDatabase API, giving every person the first name "X", and
     * returns the new row id.
     */
    private long person(Activity a, DatabaseHelper db, String surname, String tel) {
        ContentValues u = new ContentValues();
        u.put(a.getString(R.string.tc_user_surname), surname);
        u.put(a.getString(R.string.tc_user_name), "X");
        u.put(a.getString(R.string.tc_user_tel_no), tel);
        return db.getWritableDatabase().insert(a.getString(R.string.db_tbl_user), null, u);
    }

    @Test
    public void pickPhoneNumbers() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        long ann = person(host, db, "Ann", "111");
        long bob = person(host, db, "Bob", "222");
        person(host, db, "Cid", "");
        // "idss" lists the preselected ids joined by a comma, Bob before Ann; the returned "iss"
        // keeps that order, giving "222,111".
        Intent in = new Intent().putExtra("ct", 1).putExtra("svi", 7).putExtra("idss", bob + "," + ann);
        Activity a = Robolectric.buildActivity(SelPersonsAct.class, in).setup().get();
        LinearLayout rows = a.findViewById(R.id.data_rows_ll);
        assertEquals(3, rows.getChildCount());
        ((EditText) a.findViewById(R.id.filter_edit)).setText("bo");
        // Typing "bo" cuts the row list from 3 to 2 children.
        assertEquals(2, rows.getChildCount());
        a.findViewById(R.id.ok_btn).performClick();
        // The filter does not drop a selection: Ann's "111" is still returned although "bo" was
        // typed.
        assertEquals("222,111", shadowOf(a).getResultIntent().getStringExtra("iss"));
        assertEquals(7, shadowOf(a).getResultIntent().getIntExtra("svi", -1));

        // The same intent is reused, so this second picker starts with the same preselection.
        Activity b = Robolectric.buildActivity(SelPersonsAct.class, in).setup().get();
        b.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertEquals(true, b.isFinishing());
    }
}
