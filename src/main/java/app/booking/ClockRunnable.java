/*
 * Background loop for the timer dialog. Once a second, while the dialog's timer is running, it
 * rereads the reservation row and posts a ClockUpdate to the given handler, so the time display is
 * redrawn on the handler's thread.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

class  ClockRunnable implements Runnable {

    final TimerDialog timerDialog;
    final long reservationId;
    final Activity activity;
    final DatabaseHelper dbHelper;
    final Handler handler;

    ClockRunnable(TimerDialog timerDialog, long reservationId, Activity activity, DatabaseHelper dbHelper, Handler handler)
    {
        this.timerDialog = timerDialog;
        this.reservationId = reservationId;
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.handler = handler;
    }

    public void run()
    {
        // The loop ends when the dismiss listener sets stopped, when the timer or popup is null,
        // or when the view is no longer visible; pausing only skips the database reads.
        while ( (timerDialog.timer != null) && !timerDialog.timer.stopped && (timerDialog.popup != null) &&
                (timerDialog.dialogView.getVisibility() == View.VISIBLE) )
        {

            if ( timerDialog.timer.isRunning() )
            {
                ContentValues timerValues = ReservationQueries.getReservationValues(reservationId, activity, dbHelper);
                // A missing row skips the redraw but not the sleep below.
                if (timerValues != null && timerValues.size() > 0 )
                    handler.post( new ClockUpdate(  this, timerValues  ));

            }

            // Interruption is swallowed, so the loop can exit only through the condition above.
            try { Thread.sleep(1000); } catch (Exception ex) {};
        }
    }

}
