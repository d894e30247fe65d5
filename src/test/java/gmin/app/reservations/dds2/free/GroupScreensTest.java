/*
 * Works with groups through the position screen and the group menu screen. Results are read back
 * through GroupColorRepository and UserRepository on one DatabaseHelper per test instance. The
 * first test moves group 1 down and back up. It checks that the labels, a customer's group id and
 * the first group follow the swap. The second unticks a group and checks its stored available
 * flag. Groups with ids 1 and 2 and labels "Group 1" and "Group 2" are not inserted here; the
 * tests expect a fresh database to hold them.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.UserRepository;

@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * A group's label is stored in the tc_servant_surname column.
     */
    private String label(long id) {
        return GroupColorRepository.findGroup(id, RuntimeEnvironment.getApplication(), db)
                .getAsString(RuntimeEnvironment.getApplication().getString(R.string.tc_servant_surname));
    }

    @Test
    public void movingAGroupDownSwapsItWithTheNextAndItsCustomersFollow() {
        ContentValues user = new ContentValues();
        user.put(RuntimeEnvironment.getApplication().getString(R.string.tc_user_group_id), 1L);
        // A customer of group 1 is inserted straight into the user table, so the test can see
        // whether its group id follows the move.
        long userId = db.getWritableDatabase().insert(RuntimeEnvironment.getApplication().getString(R.string.db_tbl_user), null, user);

        Activity act = Robolectric.buildActivity(SetGrpListPositionAct.class,
                new Intent().putExtra("id", 1L)).setup().get();
        // The screen was opened on group 1 through the "id" extra, so this moves group 1 one place
        // down.
        act.findViewById(R.id.down_btn).performClick();

        // The labels of ids 1 and 2 have traded places.
        assertEquals("Group 2", label(1));
        assertEquals("Group 1", label(2));
        // The customer now points at id 2, the row that holds "Group 1", so customers move with
        // their group's content.
        assertEquals(2L, (long) UserRepository.getUser(userId, act, db)
                .getAsLong(act.getString(R.string.tc_user_group_id)));
        // Id 2 is now returned as the first group, so the group order follows the swapped rows.
        assertEquals(2L, (long) GroupColorRepository.getFirstGroup(act, db).getAsLong("_id"));
        act.findViewById(R.id.up_btn).performClick();
        act.findViewById(R.id.up_btn).performClick();
        // After two presses up, id 1 reads "Group 1" again.
        assertEquals("Group 1", label(1));
    }

    @Test
    public void untickingAGroupTakesItOutOfTheMenus() {
        Activity act = Robolectric.buildActivity(ActGroupMenuItems.class).setup().get();
        CheckBox first = (CheckBox) ((LinearLayout) act.findViewById(R.id.grp_rows_ll)).getChildAt(0);
        // Each child of grp_rows_ll is a group's checkbox, which starts ticked.
        first.performClick();
        assertFalse(first.isChecked());
        // The untick is written at once as 0 in tc_servant_available, without any save button.
        assertEquals(0, (int) GroupColorRepository.findGroup(1, act, db)
                .getAsInteger(act.getString(R.string.tc_servant_available)));
    }
}
