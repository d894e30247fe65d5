/*
 * Click listener for the timer dialog's reset button. It opens a confirmation anchored on that
 * button, and its ResetCallback reads this object's dialog, activity, reservation id and database
 * helper when the answer comes back.
 */
package app.booking;

import android.app.Activity;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

class ResetClickListener  implements View.OnClickListener {

    final TimerDialog timerDialog;
    final Activity activity;
    final long reservationId;
    final DatabaseHelper dbHelper;

    ResetClickListener( TimerDialog timerDialog, Activity activity, long reservationId, DatabaseHelper dbHelper) {
        this.timerDialog = timerDialog;
        this.activity = activity;
        this.reservationId = reservationId;
        this.dbHelper = dbHelper;
    }

    public void onClick( View view ) {
            ConfirmDialog.show(timerDialog.dialogView.findViewById(R.id.reset_btn), "?", "", new ResetCallback(this), false);
    }

}
