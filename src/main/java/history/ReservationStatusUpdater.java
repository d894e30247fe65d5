package history;

import android.content.ContentValues;
import android.content.Context;

import app.booking.DatabaseHelper;

import gmin.app.reservations.dds2.free.R;

/**
 * State changes the calendar makes on one reservation.
 */
public class ReservationStatusUpdater {

    private final Context context;
    private final DatabaseHelper dbHelper;

    public ReservationStatusUpdater(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /** Writes the reservation state (APPOINTMENT_STATE_OK / APPOINTMENT_STATE_IN_CACHE). */
    public void setStatus(long rsvId, int state) {
        ContentValues cv = new ContentValues();
        cv.put(context.getString(R.string.tc_reservation_state), state);
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_reservation), cv, "_id = ?", new String[]{"" + rsvId});
    }

    /**
     * The calendar's Delete: the reservation leaves the grid and the cache. The callers reschedule
     * the reminders and alarms themselves.
     */
    public void markCompleted(long rsvId) {
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_reservation), "_id = ?", new String[]{"" + rsvId});
    }
}
