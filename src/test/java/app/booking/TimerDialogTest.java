/*
 * Drives the reservation timer popup from TimerDialog through start, pause and reset, and checks
 * what each button writes to the reservation's start timestamp and total-duration columns. Pause
 * is tested by moving the stored start 90 seconds back, so the total is known without waiting.
 * Reset goes through a confirmation popup whose OK is clicked. Dismissing the timer popup must run
 * the callback that was passed in.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerDialogTest {

    @Test
    public void startPauseAndResetWriteTheReservationsClock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(activity);
        ContentValues rsv = new ContentValues();
        // Only the start time is set, so the timer columns begin with their defaults.
        rsv.put(activity.getString(R.string.tc_reservFromTs), System.currentTimeMillis());
        long id = ReservationQueries.insertReservation(rsv, activity, db);
        final boolean[] closed = {false};
        // The content view is the popup's anchor; the handler uses the main looper, so work it
        // posts runs only when the test idles that looper.
        new TimerDialog().showDurationDialog(activity, activity.findViewById(android.R.id.content), db,
                new Handler(Looper.getMainLooper()), new Handler.Callback() {
                    @Override public boolean handleMessage(Message msg) { closed[0] = true; return true; }
                }, id);
        // Held so this popup can be dismissed at the end, after the confirmation popup has become
        // the latest one.
        PopupWindow timerPopup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View dialog = timerPopup.getContentView();
        String start = activity.getString(R.string.tc_rsv_rtc_start_ts), total = activity.getString(R.string.tc_rsv_rtc_duration_ms);

        dialog.findViewById(R.id.startpause_btn).performClick();
        assertTrue(ReservationQueries.getReservationValues(id, activity, db).getAsLong(start) > 0);

        // Rewriting the start time makes the time counted at pause at least 90000 ms.
        ContentValues started90sAgo = new ContentValues();
        started90sAgo.put(start, System.currentTimeMillis() - 90000);
        ReservationQueries.updateReservation(id, started90sAgo, activity, db);
        dialog.findViewById(R.id.startpause_btn).performClick();
        ContentValues paused = ReservationQueries.getReservationValues(id, activity, db);
        // Pause is expected to clear the start to 0 and add the time elapsed since the start to
        // the total.
        assertEquals(0L, (long) paused.getAsLong(start));
        assertTrue(paused.getAsLong(total) >= 90000);

        dialog.findViewById(R.id.reset_btn).performClick();
        // The reset button opens a second popup, and clicking its OK confirms the reset.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        // The zeroed total is only checked after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, (long) ReservationQueries.getReservationValues(id, activity, db).getAsLong(total));

        timerPopup.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // closed is set by the callback given to showDurationDialog, which must run once the
        // dismissal has been processed.
        assertTrue(closed[0]);
        db.close();
    }
}
