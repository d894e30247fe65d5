/*
 * Handles the answer from the reset confirmation. When arg1 is the OK button id, it marks the
 * timer as not running and writes zero for both the start timestamp and the accumulated duration.
 * It then redraws the play icon and shows a zero time. Any other arg1 leaves everything as it was.
 */
package app.booking;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.dds2.free.R;

class ResetCallback implements Handler.Callback {
    final ResetClickListener resetClickListener;

    ResetCallback( ResetClickListener resetClickListener )
    {
        this.resetClickListener = resetClickListener;
    }

    public boolean handleMessage(Message msg) {

        if (msg.arg1 == R.id.ok_btn) {

            // An exception here is ignored, so the database reset below still runs.
            try  { resetClickListener.timerDialog.timer.setRunning(false); } catch (Exception ex) {}

            ContentValues timerValues = new ContentValues();
            timerValues.put(resetClickListener.activity.getString(R.string.tc_rsv_rtc_start_ts), Integer.valueOf(0));
            timerValues.put(resetClickListener.activity.getString(R.string.tc_rsv_rtc_duration_ms), Integer.valueOf(0));
            ReservationQueries.updateReservation(resetClickListener.reservationId, timerValues, resetClickListener.activity, resetClickListener.dbHelper);
            resetClickListener.timerDialog.updateStartPauseIcon(resetClickListener.timerDialog.dialogView, resetClickListener.timerDialog.timer.isRunning());
            resetClickListener.timerDialog.updateTimeDisplay(resetClickListener.timerDialog.dialogView, 0, 0);
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
