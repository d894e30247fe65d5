/*
 * Drives the group separator editor through Robolectric and checks what it writes by reading the
 * rows back through ResourceDao. start builds and sets up the activity with an optional id, open
 * returns just the activity, type fills a form field and row loads one stored resource. Each test
 * first opens an empty form to create a separator, then reopens the form with the stored id to
 * edit or delete it. The count assertions expect the resource table to hold only the rows the test
 * itself added.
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

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ResourceDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** A group separator row of the resource list: add, edit, refuse an empty name, delete. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSeparatorActTest {

    /**
     * An id of -1 means a new separator, so no extra is added; any other id goes under the
     * empty-string key. setup() runs create, start and resume, so the views can be found right
     * away.
     */
    private ActivityController<ResourceSeparatorAct> start(long id) {
        Intent in = new Intent();
        if (id != -1) in.putExtra("", id);
        return Robolectric.buildActivity(ResourceSeparatorAct.class, in).setup();
    }

    private Activity open(long id) {
        return start(id).get();
    }

    private void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Loads the stored column values of one resource id through a new DatabaseHelper on the
     * activity's context.
     */
    private ContentValues row(Activity a, long id) {
        return ResourceDao.getResource(id, a, new DatabaseHelper(a));
    }

    @Test
    public void addAndEditAGroupSeparator() {
        Activity a = open(-1);
        type(a, R.id.res_group_name, "Courts");
        type(a, R.id.res_group_desc, "outdoor");
        type(a, R.id.listposition_value_et, "3");
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Exactly one resource exists after the save, and its id is used both for the reads and
        // for the reopened editor.
        ArrayList<IdValuePair> all = ResourceDao.getResources(a, new DatabaseHelper(a));
        assertEquals(1, all.size());
        long id = all.get(0).getId();
        ContentValues cv = row(a, id);
        assertEquals("Courts", cv.getAsString(a.getString(R.string.tc_res_shortName)));
        // Besides the typed name and the position "3", the save marks the row as a group separator
        // and as available, both stored as 1.
        assertEquals(1, (int) cv.getAsInteger(a.getString(R.string.tc_res_isGroupSeparator)));
        assertEquals(1, (int) cv.getAsInteger(a.getString(R.string.tc_res_available)));
        assertEquals(3, (int) cv.getAsInteger(a.getString(R.string.tc_res_list_position)));

        // Reopening with the stored id loads the row, so the description shows "outdoor" without
        // being typed again.
        ActivityController<ResourceSeparatorAct> c = start(id);
        Activity e = c.get();
        assertEquals("outdoor", ((EditText) e.findViewById(R.id.res_group_desc)).getText().toString());
        type(e, R.id.res_group_name, "Halls");
        // another app covers the form before OK; the typed name stays
        c.pause().stop().restart().start().resume();
        // The save after the lifecycle round trip updates the same row: its name becomes "Halls"
        // and the count stays 1, so an edit must not insert a second row.
        e.findViewById(R.id.ok_btn).performClick();
        assertEquals("Halls", row(e, id).getAsString(e.getString(R.string.tc_res_shortName)));
        assertEquals(1, ResourceDao.getResources(e, new DatabaseHelper(e)).size());
    }

    @Test
    public void anEmptyNameKeepsTheFormOpenAndSavesNothing() {
        Activity a = open(-1);
        a.findViewById(R.id.ok_btn).performClick();
        // With no name typed, OK neither finishes the activity nor writes a row.
        assertFalse(a.isFinishing());
        assertEquals(0, ResourceDao.getResources(a, new DatabaseHelper(a)).size());
    }

    @Test
    public void deleteAsksThenRemovesTheSeparator() {
        Activity a = open(-1);
        type(a, R.id.res_group_name, "Courts");
        a.findViewById(R.id.ok_btn).performClick();
        long id = ResourceDao.getResources(a, new DatabaseHelper(a)).get(0).getId();

        Activity e = open(id);
        e.findViewById(R.id.delete_btn).performClick();
        // Delete shows a confirmation popup, and only its OK button removes the row; idling the
        // main looper runs the work that button posts before the finish and the row count are
        // checked.
        shadowOf(e.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals(0, ResourceDao.getResources(e, new DatabaseHelper(e)).size());
    }
}
