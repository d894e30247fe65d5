/*
 * Reads and writes rows of the absence table through the given DatabaseHelper, taking table and
 * column names from string resources of the given Activity. load and both getAbsences overloads go
 * through the private query, which runs one equality filter with a single long argument and orders
 * rows by start time. The range overload then turns each absence into one entry per calendar day.
 * Writes go straight to the writable database; the values are not checked here.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Employee absences: employee id, from/to times (ms) and a description.
 */
public class AbsenceRepository {

    /** One absence (every column, as text), or null when there is none. */
    public static ContentValues load(long id, Activity activity, DatabaseHelper dbHelper) {
        // The filter is on the primary key, so the list holds at most one row. An unknown id gives
        // an empty list, and so null.
        ArrayList<ContentValues> rows = query(activity, dbHelper, "_id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static long insert(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        // Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert
        // does.
        return dbHelper.getWritableDatabase().insert(activity.getString(R.string.tbl_absence_cal), null, values);
    }

    public static void update(long id, ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        // An id with no row changes nothing. The count of changed rows is not returned.
        dbHelper.getWritableDatabase().update(activity.getString(R.string.tbl_absence_cal), values, "_id = ?", new String[]{"" + id});
    }

    public static void delete(long id, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.tbl_absence_cal), "_id = ?", new String[]{"" + id});
    }

    public static void deleteForEmployee(long employeeId, Activity activity, DatabaseHelper dbHelper) {
        // Removes every absence whose employee column equals employeeId in one statement. An
        // employee with no absences is fine.
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.tbl_absence_cal),
                activity.getString(R.string.tc_absence_employee_id) + " = ?", new String[]{"" + employeeId});
    }

    /** The absences of one employee, earliest first. */
    public static ArrayList<ContentValues> getAbsences(long employeeId, Activity activity, DatabaseHelper dbHelper) {
        return query(activity, dbHelper, activity.getString(R.string.tc_absence_employee_id) + " = ?", employeeId);
    }

    /**
     * One entry per day of fromTs..toTs on which the employee is absent, with the day as Integer
     * "y", "m" (0-based, as Calendar) and "d".
     */
    public static ArrayList<ContentValues> getAbsences(long employeeId, long fromTs, long toTs, Activity activity, DatabaseHelper dbHelper) {
        ArrayList<ContentValues> days = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        for (ContentValues absence : getAbsences(employeeId, activity, dbHelper)) {
            long start = absence.getAsLong(activity.getString(R.string.tc_absence_from_ts));
            long end = absence.getAsLong(activity.getString(R.string.tc_absence_to_ts));
            // Skips absences that do not overlap the range. One ending exactly at fromTs, or
            // starting exactly at toTs, counts as outside.
            if (end <= fromTs || start >= toTs)
                continue;
            // Clips the end to the range, so no day at or after toTs is listed.
            end = Math.min(end, toTs);
            day.setTimeInMillis(Math.max(fromTs, start));
            // Truncating to local midnight makes the start day count even when the absence begins
            // later that day. Example: an absence from 10:00 on the 3rd to 12:00 on the 5th, with
            // the range set to the whole month. day steps through the 3rd at 00:00, the 4th, then
            // the 5th at 00:00 (still before 12:00); the 6th stops the loop, giving three entries.
            // With the end at 00:00 on the 5th, only two.
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // day is reused for every absence and is reset above each time. A day covered by two
            // absences is listed once per absence.
            for (; day.getTimeInMillis() < end; day.add(Calendar.DATE, 1)) {
                ContentValues cv = new ContentValues();
                cv.put("y", day.get(Calendar.YEAR));
                cv.put("m", day.get(Calendar.MONTH));
                cv.put("d", day.get(Calendar.DAY_OF_MONTH));
                days.add(cv);
            }
        }
        return days;
    }

    private static ArrayList<ContentValues> query(Activity activity, DatabaseHelper dbHelper, String where, long arg) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // The long argument is bound as its decimal text. Rows come back ordered by the from-time
        // column, ascending.
        Cursor c = dbHelper.getReadableDatabase().query(activity.getString(R.string.tbl_absence_cal), null,
                where, new String[]{"" + arg}, null, null, activity.getString(R.string.tc_absence_from_ts));
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            rows.add(cv);
        }
        // Closed once every row is copied; the helper's database itself stays open.
        c.close();
        return rows;
    }
}
