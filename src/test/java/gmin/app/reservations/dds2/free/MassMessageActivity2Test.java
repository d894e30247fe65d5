/*
 * Tests the mass-message screen, opened with an ACTION_PICK intent after customers are inserted
 * straight into the user table with a group id. Ticking a group updates the recipient count.
 * Pressing send must then start exactly one ACTION_SENDTO intent. Its data lists the group's
 * numbers joined by commas, and its "sms_body" holds the trimmed text. With no group ticked,
 * nothing is started and a toast asks for a message and targets. setUp makes the device report SMS
 * messaging before each test opens the screen.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.booking.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MassMessageActivity2Test {

    @Before
    public void setUp() {
        // Runs before each test, so the package manager reports the messaging feature before the
        // screen is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    void customer(String name, String tel, long group) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_name), name);
        cv.put(app.getString(R.string.tc_user_tel_no), tel);
        cv.put(app.getString(R.string.tc_user_group_id), group);
        new DatabaseHelper(app).getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, cv);
    }

    Activity open() {
        Activity a = Robolectric.buildActivity(MassMessageActivity2.class, new Intent(Intent.ACTION_PICK)).setup().get();
        // Idling lets anything posted during setup run before the group rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Ticks the row of the group with this database id. */
    void tickGroup(Activity a, long groupId) {
        LinearLayout rows = a.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row holds a SelectableCheckBox as its first child, and its record id is the
            // group id. Rows are therefore matched by id, not by position.
            SelectableCheckBox box = (SelectableCheckBox) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
            if (box.getRecordId() == groupId) box.setChecked(true);
        }
    }

    @Test
    public void groupCustomersGetOneSmsWithTheText() {
        customer("Ann", "555 0101", 2);
        customer("Bob", "555 0202", 2);
        customer("Cid", "555 0303", 3);
        // Dan is in group 2 but has the two-character number "12". The count of "2" and the
        // recipient list both leave him out. Cid's group 3 is never ticked.
        customer("Dan", "12", 2);
        Activity a = open();

        tickGroup(a, 2);
        assertEquals("2", ((TextView) a.findViewById(R.id.msgsnum_tv)).getText().toString());
        ((EditText) a.findViewById(R.id.msg_text)).setText("Closed on Monday ");
        a.findViewById(R.id.send_btn).performClick();

        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Only Ann's and Bob's numbers are sent, in insertion order, joined by a comma with no
        // space.
        assertEquals("555 0101,555 0202", sms.getData().getSchemeSpecificPart());
        // The trailing space typed after "Monday" is trimmed from the body.
        assertEquals("Closed on Monday", sms.getStringExtra("sms_body"));
        // A second read giving null shows only one intent was started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noRecipientSendsNothing() {
        customer("Ann", "555 0101", 2);
        Activity a = open();
        ((EditText) a.findViewById(R.id.msg_text)).setText("Hello");

        a.findViewById(R.id.send_btn).performClick();

        assertNull(shadowOf(a).getNextStartedActivity());
        // With no group ticked the screen shows the text_setMsgAndTargets toast instead of
        // sending.
        assertEquals(a.getString(R.string.text_setMsgAndTargets), ShadowToast.getTextOfLatestToast());
    }

    /** The count takes numbers of 4 characters; such a lone number is sent too. */
    @Test
    public void loneShortNumberIsSent() {
        // "1234" has exactly 4 characters, and Eve is alone in group 4.
        customer("Eve", "1234", 4);
        Activity a = open();
        tickGroup(a, 4);
        ((EditText) a.findViewById(R.id.msg_text)).setText("Hi");

        a.findViewById(R.id.send_btn).performClick();

        // The single number goes out alone, with no comma.
        assertEquals("1234", shadowOf(a).getNextStartedActivity().getData().getSchemeSpecificPart());
    }
}
