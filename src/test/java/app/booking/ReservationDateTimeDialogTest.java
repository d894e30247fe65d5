/*
 * Checks the duration step of the reservation date-time dialog, starting from a 90-minute
 * duration. The hour-up button is pressed once in the first round and not at all in the second. OK
 * must report the new duration in obj, and in arg1 1 after the change and 0 without it. The dialog
 * is shown again for each round, and its popup is read as the latest one.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservationDateTimeDialogTest {

    @Test
    public void durationPopupReportsTheNewOffsetAndWhetherItChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Message[] answer = new Message[1];
        Handler.Callback cb = new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) { answer[0] = Message.obtain(msg); return true; }
        };
        // The start is cut to a whole hour: 1_700_000_000_000 % 3_600_000 is 800_000, so start is
        // 1_699_999_200_000.
        long start = 1_700_000_000_000L - 1_700_000_000_000L % 3_600_000L;
        long ninetyMinutes = TimeFormat.toMillisOffset(0, 1, 30);
        // Round one adds one hour, giving 2 h 30 min; round two adds none and keeps 1 h 30 min.
        for (int hoursAdded = 1; hoursAdded >= 0; hoursAdded--) {
            ReservationDateTimeDialog.showReservationDialog(activity, activity.findViewById(android.R.id.content),
                    new DatabaseHelper(activity), true, 3, -1, -1, -1, start, ninetyMinutes, cb);
            View dialog = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < hoursAdded; i++) dialog.findViewById(R.id.dhrUp).performClick();
            dialog.findViewById(R.id.dlg_ok_btn).performClick();
            // The answer is posted, so the main looper runs before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TimeFormat.toMillisOffset(0, 1 + hoursAdded, 30), answer[0].obj);
            // arg1 is 1 when the duration changed and 0 when it did not.
            assertEquals(hoursAdded, answer[0].arg1);
        }
    }
}
