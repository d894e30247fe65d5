/*
 * Starts a reservation timer six minutes in the past and opens two views on it: the TimerDialog
 * popup and an inline ReservationTimer, which share one main-looper handler. Each test sets the
 * purchase flag before calling openTimers, because the views read it when they are built. Teardown
 * stops the inline timer, dismisses the popup, idles the looper and clears the flag.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The work timer of a reservation (clock popup and inline timer) running for six minutes: the
 * free version stops showing its time after five minutes; once bought it keeps counting.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTimerLimitTest {
    private Activity activity;
    private DatabaseHelper db;
    private long id;
    /**
     * popup and inline are set only by openTimers and used by stopTimers, so each test must call
     * openTimers.
     */
    private PopupWindow popup;
    private ReservationTimer inline;
    private TextView inlineText;

    @Before
    public void reservationTimedForSixMinutes() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DatabaseHelper(activity);
        ContentValues rsv = new ContentValues();
        rsv.put(activity.getString(R.string.tc_reservFromTs), System.currentTimeMillis());
        // The start lies 360000 ms before now and no total is stored, so the elapsed time is just
        // over six minutes.
        rsv.put(activity.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() - 6 * 60000);
        id = ReservationQueries.insertReservation(rsv, activity, db);
    }

    @After
    public void stopTimers() {
        // The inline timer is stopped before the looper is idled, so it posts no further updates.
        inline.stopTimer();
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase flag is static, so it is reset here to keep it from carrying into the next
        // test.
        AdFreeCheck.setPurchasedForTest(false);
        db.close();
    }

    private View openTimers() {
        Handler h = new Handler(Looper.getMainLooper());
        new TimerDialog().showDurationDialog(activity, activity.findViewById(android.R.id.content), db, h,
                new Handler.Callback() {
                    @Override public boolean handleMessage(Message msg) { return true; }
                }, id);
        popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        inlineText = new TextView(activity);
        // The inline timer writes into a standalone TextView and uses the same main-looper
        // handler; null and true are passed as given.
        inline = new ReservationTimer(activity, db, h, null, inlineText, id, true);
        return popup.getContentView();
    }

    @Test
    public void freeVersionStopsShowingTheTimeAfterFiveMinutes() {
        View dialog = openTimers();
        assertEquals(View.GONE, dialog.findViewById(R.id.time_tv).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_msg_tv).getVisibility());
        // In the limited state the start/pause button is disabled, as well as the time being
        // hidden.
        assertFalse(dialog.findViewById(R.id.startpause_btn).isEnabled());
        assertEquals(activity.getString(R.string.text_PurchaseRenewalRquiredEx), inlineText.getText().toString());
    }

    @Test
    public void purchasedVersionKeepsCounting() {
        AdFreeCheck.setPurchasedForTest(true);
        View dialog = openTimers();
        TextView time = dialog.findViewById(R.id.time_tv);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.purchase_msg_tv).getVisibility());
        // Six minutes are shown as " 6 : 0…"; the prefix check leaves open the seconds that pass
        // while the test runs.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith(" 6 : 0"));
        assertTrue(inlineText.getText().toString(), inlineText.getText().toString().startsWith(" 6 : 0"));
    }
}
