/*
 * Checks that the persons dialog of a reservation starts the expected mail or SMS intent. Each
 * test stores customers in the user table and saves a reservation whose persons list holds their
 * row ids joined by commas. It then opens the dialog through showPersonsDialog with an action code
 * and reads the popup Robolectric reports as latest. Clicks on that popup start an activity, and
 * the test inspects the intent it was given; in these tests action 3 ends in a mail intent and
 * action 4 in an SMS.
 */
package app.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerDialogTest {

    /**
     * The activity is set up, not only created, so its content view exists and can anchor the
     * popup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DatabaseHelper db = new DatabaseHelper(activity);
    private final DatabaseInitializer config = new DatabaseInitializer(activity);

    /**
     * Inserts one customer row with a fixed surname and returns its row id, which the
     * reservation's persons list refers to.
     */
    private long customer(String name, String tel, String email) {
        ContentValues cv = new ContentValues();
        cv.put(activity.getString(R.string.tc_user_name), name);
        cv.put(activity.getString(R.string.tc_user_surname), "Lee");
        cv.put(activity.getString(R.string.tc_user_tel_no), tel);
        cv.put(activity.getString(R.string.tc_user_email), email);
        return db.getWritableDatabase().insert(activity.getString(R.string.db_tbl_user), null, cv);
    }

    /**
     * The template and an empty signature are stored before showing, so the message text is known:
     * "Hello [name][signature]" becomes "Hello Ann" for Ann. The reservation is saved first
     * because the dialog is given only its id.
     */
    private ViewGroup showFor(String persons, int action) {
        config.setConfigValue(activity.getString(R.string.appCfg_msgExtTemplate), "Hello [name][signature]");
        config.setConfigValue(activity.getString(R.string.app_cfg_param_sms_sign), "");
        ContentValues rsv = new ContentValues();
        rsv.put(activity.getString(R.string.tc_reservFromTs), 1_700_000_000_000L);
        rsv.put(activity.getString(R.string.tc_rsv_persons_list), persons);
        long rsvId = ReservationQueries.insertReservation(rsv, activity, db);
        ContactPickerDialog.showPersonsDialog(activity, db, config, 2, action, rsvId, null, 0,
                activity.findViewById(android.R.id.content));
        // The dialog is a popup window, so its views are reached through the latest popup rather
        // than through the activity.
        return (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aSinglePersonIsMailedAtTheirOwnAddress() {
        // With one person on the list, clicking the list child at index 1 starts the mail at once,
        // with no checkbox step.
        ViewGroup dialog = showFor("" + customer("Ann", "", "ann@example.com"), 3);
        ((ViewGroup) dialog.findViewById(R.id.items_list_ll)).getChildAt(1).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, so the assertions look
        // inside that one.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello Ann", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void checkedPersonsGetOneSmsToTheirJoinedNumbers() {
        // Two customer ids joined by a comma, Ann first.
        ViewGroup dialog = showFor(customer("Ann", "600100200", "") + "," + customer("Bob", "600100300", ""), 4);
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.items_list_ll);
        for (int i = 3; i < rows.getChildCount(); i += 2)   // select-all row first, then a separator per row
            ((CheckBox) ((LinearLayout) rows.getChildAt(i)).getChildAt(0)).setChecked(true);
        dialog.findViewById(R.id.ok_btn).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Both numbers arrive in one SMS, comma-joined in persons-list order: 600100200, then
        // 600100300.
        assertEquals("600100200,600100300", sms.getData().getSchemeSpecificPart());
    }
}
