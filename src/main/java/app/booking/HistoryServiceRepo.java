/*
 * Writes and removes service rows of the history. insertService stores the caller's values as
 * given, and deleteByHistoryId removes every row whose history id column equals the given id.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

/**
 * Services of a closed reservation kept in the history (one row per service).
 */
public class HistoryServiceRepo {

    public static void insertService(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        // insert returns the new row id or -1; that value is not passed on.
        dbHelper.getWritableDatabase().insert(activity.getString(R.string.tbl_history_rsv_service), null, values);
    }

    public static void deleteByHistoryId(long historyId, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.tbl_history_rsv_service),
                activity.getString(R.string.tc_hrs_hist_id) + " = ?", new String[]{"" + historyId});
    }
}
