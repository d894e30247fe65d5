/*
 * Writes and removes participant rows of the history. insertParticipant stores the caller's values
 * as given, and deleteByHistoryId removes every row whose history id column equals the given id.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

/**
 * Participants of a closed reservation kept in the history (one row per customer).
 */
public class HistoryParticipantRepo {

    public static void insertParticipant(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        // insert returns the new row id or -1; that value is not passed on.
        dbHelper.getWritableDatabase().insert(activity.getString(R.string.tbl_history_cu_rsv), null, values);
    }

    public static void deleteByHistoryId(long historyId, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.tbl_history_cu_rsv),
                activity.getString(R.string.tc_hcur_hist_id) + " = ?", new String[]{"" + historyId});
    }
}
