/*
 * Reads and writes the reminder table. Each row carries a parent id, a type, a firing time in
 * milliseconds and a last-fired time, where 0 means not fired. listReminders splits the unfired
 * rows at the current clock into due and upcoming ones, earliest first. updateReminder writes the
 * given values to one row, and refreshReminders deletes the rows whose last-fired time is set.
 */
package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

/**
 * The reminder table: one row per reminder to fire (parent id, type, time, last firing time).
 */
public class ReminderDb {

    /** Drops the reminders that have fired; unfired ones, due or not, stay. */
    public static void refreshReminders(Context context, DatabaseHelper dbHelper) {
        // Any positive last-fired time counts as fired; rows holding 0 stay.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.tbl_reminder),
                context.getString(R.string.tc_rmd_lastfired_ts) + " > ?", new String[]{"0"});
    }

    /** which 0: unfired reminders already due; 1: unfired reminders still ahead. Earliest first. */
    public static ArrayList<IdValuePair> listReminders(Context context, DatabaseHelper dbHelper, int which) {
        ArrayList<IdValuePair> list = new ArrayList<>();
        String parent = context.getString(R.string.tc_rmd_parent_id);
        String type = context.getString(R.string.tc_rmd_type);
        String ts = context.getString(R.string.tc_rmd_ts);
        // The clock is read once for the query, and any which other than 0 acts like 1. A time
        // equal to now counts as due: with now = 1000, a time of 1000 is listed for which 0 and a
        // time of 1001 for which 1.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_reminder),
                new String[]{"_id", parent, type, ts},
                context.getString(R.string.tc_rmd_lastfired_ts) + " = 0 AND " + ts + (which == 0 ? " <= ?" : " > ?"),
                new String[]{"" + System.currentTimeMillis()}, null, null, ts);
        // The _id goes only into the pair. The ContentValues hold parent, type and time under
        // their resource column names.
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put(parent, c.getLong(1));
            cv.put(type, c.getInt(2));
            cv.put(ts, c.getLong(3));
            list.add(new IdValuePair(c.getLong(0), cv));
        }
        c.close();
        return list;
    }

    /**
     * Writes the given columns to the row with this _id; an unknown id changes nothing.
     */
    public static void updateReminder(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().update(context.getString(R.string.tbl_reminder), values, "_id = ?", new String[]{"" + id});
    }

    public static void clearReminders(Context context, DatabaseHelper dbHelper) {
        // A null where clause deletes every row, fired or not.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.tbl_reminder), null, null);
    }

    public static long insertReminder(ContentValues values, Context context, DatabaseHelper dbHelper) {
        // Returns the new row id, or -1 when the insert fails.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.tbl_reminder), null, values);
    }
}
