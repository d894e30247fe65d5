/*
 * Runs on the handler's thread, posted by ClockRunnable, and redraws the dialog's elapsed time
 * from the row's stored start timestamp and accumulated duration in milliseconds.
 */
package app.booking;

import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

class ClockUpdate implements Runnable {

    final ClockRunnable clockRunnable;
    final ContentValues timerValues;

    ClockUpdate( ClockRunnable clockRunnable, ContentValues timerValues )
    {
        this.clockRunnable = clockRunnable;
        this.timerValues = timerValues;
    }

    public void run()
    {
        clockRunnable.timerDialog.updateTimeDisplay(clockRunnable.timerDialog.dialogView, timerValues.getAsLong(clockRunnable.activity.getString(R.string.tc_rsv_rtc_start_ts)), timerValues.getAsLong(clockRunnable.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }
}
