/*
 * Background loop run on the TimerThread: roughly once per second it either re-reads the
 * reservation and posts an UpdateTimerTask, posts a HideViewTask when the row is gone, or posts a
 * ShowPlayIconTask while paused. All view work goes through the handler, so only that thread
 * touches views. The loop stops once ReservationTimer clears timerThread or sets stopRequested.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

class TimerLoop implements Runnable {
    final ReservationTimer timer;
    final Activity activity;
    final DatabaseHelper dbh;
    final Handler handler;
    final TextView textView;
    final ImageView ivPlayPause;

    TimerLoop(ReservationTimer timer,
              Activity activity, DatabaseHelper dbh,
              Handler handler, TextView textView, ImageView iv) {
        this.timer = timer;
        this.activity = activity;
        this.dbh = dbh;
        this.handler = handler;
        this.textView = textView;
        this.ivPlayPause = iv;
    }

    @Override
    public void run() {
        Calendar cal = Calendar.getInstance();

        // Both checks are needed: stopTimer sets the flag and then nulls the field, and either one
        // ends the loop.
        while (timer.timerThread != null && !timer.timerThread.stopRequested) {
            if (timer.timerThread.isRunning()) {
                ContentValues v = ReservationQueries.getReservationValues(timer.reservationId, activity, dbh);
                if (v == null || v.size() == 0) {
                    // Rows are read on this thread; only the resulting values are handed to the UI
                    // task.
                    handler.post(new HideViewTask(this));
                } else {
                    handler.post(new UpdateTimerTask(this, v));
                }
            }
        else
        {
                handler.post(new ShowPlayIconTask(this));
            }

            try {
                // One second between ticks; stopTimer's interrupt ends the sleep early, the empty
                // catch absorbs it, and the loop condition then exits.
                Thread.sleep(1000);
            } catch (Exception e) {}
        }
    }
}
