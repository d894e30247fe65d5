/*
 * Handles a tap on one header date button. It flips the stored view mode between day columns (1)
 * and hour columns (0) and hands the tapped date to the activity. It then posts a
 * DayModeReloadRunnable that rebuilds the screen with these captured values.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;

class DayModeClickListener implements View.OnClickListener {
    final int year, month, day;
    final DatabaseInitializer appConfig;
    final Activity activity;
    final Handler handler;
    final DatabaseHelper dbAppoint;
    /**
     * Row-start map handed unchanged to refreshCalendar when the reload runs.
     */
    final HashMap resource;
    final int mode;
    /**
     * Passed to both rebuild calls: as forFilter to buildResourceButtons and as the reservation id
     * to refreshCalendar.
     */
    final long reservationId;

    DayModeClickListener(int mode, DatabaseInitializer appConfig, Activity activity, int year, int month, int day,
                         Handler handler,
                         DatabaseHelper dbAppoint,
                         final long reservationId,
                         final HashMap resource)
    {
        this.mode = mode;
        this.appConfig = appConfig;
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.dbAppoint = dbAppoint;
        this.reservationId = reservationId;
        this.resource = resource;
    }

    @Override
    public void onClick(View v) {
        {

            // Day mode (1) switches to hour mode for the tapped date, and hour mode (0) switches
            // back to day mode. Any other stored mode is left as it is.
            if ( mode == 1)
            {
                appConfig.setConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode), "0");
                ((CsAppMl22Activity)activity).setSelectedDate(year, month, day);
            } else
            if ( mode == 0)
            {
                appConfig.setConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode), "1");
                ((CsAppMl22Activity)activity).setSelectedDate(year, month, day);
            }

        }
        // The rebuild is posted unconditionally, so it runs on the handler's thread 50 ms later
        // even when neither branch matched.
        handler.postDelayed(new DayModeReloadRunnable(this), 50);

    }

}
