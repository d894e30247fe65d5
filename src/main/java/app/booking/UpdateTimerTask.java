/*
 * Runnable posted to the UI handler with a freshly read reservation row; it passes that row's
 * start timestamp and accumulated duration to ReservationTimer.updateTimerText.
 */
package app.booking;

import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

class UpdateTimerTask implements Runnable {
    final TimerLoop timerLoop;
    final ContentValues v;

    UpdateTimerTask(TimerLoop timerLoop, ContentValues v) {
        this.timerLoop = timerLoop;
        this.v = v;
    }

    @Override
    public void run() {
        ReservationTimer r = timerLoop.timer;

        // Both values are unboxed from Long, so a row missing either column throws on the
        // handler's thread.
        r.updateTimerText(timerLoop.activity, timerLoop.textView,
                v.getAsLong(timerLoop.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                v.getAsLong(timerLoop.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }
}
