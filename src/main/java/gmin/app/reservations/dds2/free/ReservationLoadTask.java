package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.HashMap;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;

/**
 * Loads and draws the reservations of the shown days off the UI thread: runs
 * ReservationCalendar.drawReservations, which posts every view change through the handler.
 * The first constructor argument (3 at the one caller) has no visible meaning and is not used.
 */
class ReservationLoadTask extends AsyncTask<Void, Void, Void> {
    private final Activity activity;
    private final DatabaseHelper dbHelper;
    private final DatabaseInitializer appConfig;
    private final Handler handler;
    private final HashMap<Long, Integer> rowStarts;
    private final int y, m, d;
    private final long employeeId;

    ReservationLoadTask(int mode, Activity activity, DatabaseHelper dbHelper, DatabaseInitializer appConfig,
                        Handler handler, HashMap<Long, Integer> rowStarts, int y, int m, int d, long employeeId) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.appConfig = appConfig;
        this.handler = handler;
        this.rowStarts = rowStarts;
        this.y = y;
        this.m = m;
        this.d = d;
        this.employeeId = employeeId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ReservationCalendar.drawReservations(activity, dbHelper, appConfig, handler, rowStarts, y, m, d, employeeId);
        return null;
    }
}
