/*
 * Keeps to-do tasks, and the tasks that point at a reservation through rsv_id (any value other
 * than -1). The reservation sync has to call three things in order: clearTaskLinks sets tc_rdb_id
 * to 0 on every link, the caller marks the links it keeps with LINK_MARK, and cleanupTaskLinks
 * deletes the unmarked ones. listPendingTasks turns open tasks with a reminder mode into reminder
 * rows, timed by ReminderCalculator. Row access goes through the DatabaseHelper's readable or
 * writable database, with names taken from string resources.
 */
package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.dds2.free.R;

import todolist.TaskLink;

import java.util.ArrayList;

/**
 * To-do tasks. A task with a reservation id stands for that reservation's start or end (a link);
 * the to-do list's sync marks the links it keeps with tc_rdb_id = 9.
 */
public class TaskRepository {

    /**
     * The tc_rdb_id value that lets a link survive cleanupTaskLinks; clearTaskLinks resets it to
     * 0.
     */
    private static final String LINK_MARK = "9";

    /** All tasks by due time: rsv_id, due_ts, subitem_id (Long) and done (Integer). */
    public static ArrayList<IdValuePair> loadTaskRows(Context context, DatabaseHelper dbHelper) {
        ArrayList<IdValuePair> rows = new ArrayList<>();
        String rsv = context.getString(R.string.tc_todotask_rsv_id);
        String due = context.getString(R.string.tc_todotask_due_ts);
        String sub = context.getString(R.string.tc_todotask_subitem_id);
        String done = context.getString(R.string.tc_todotask_done);
        // The projection order fixes the cursor indexes 0 to 4 read below, so the two must change
        // together. Rows are sorted by due time, earliest first.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_todotask),
                new String[]{"_id", rsv, due, sub, done}, null, null, null, null, due);
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Index 1 is rsv_id, 2 due_ts, 3 subitem_id and 4 done, as listed in the projection.
            cv.put(rsv, c.getLong(1));
            cv.put(due, c.getLong(2));
            cv.put(sub, c.getLong(3));
            cv.put(done, c.getInt(4));
            rows.add(new IdValuePair(c.getLong(0), cv));
        }
        c.close();
        return rows;
    }

    /** Every column of one task (as text), or null when there is none. */
    public static ContentValues getTask(long id, Context context, DatabaseHelper dbHelper) {
        // Null projection: every column of the row is copied.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_todotask), null,
                "_id = ?", new String[]{"" + id}, null, null, null);
        ContentValues cv = null;
        // No matching row leaves cv null, which is what callers get back.
        if (c.moveToFirst()) {
            cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
        }
        c.close();
        return cv;
    }

    public static ContentValues getTaskValues(long id, Context context, DatabaseHelper dbHelper) { return getTask(id, context, dbHelper); }

    /**
     * Returns the new _id; SQLiteDatabase.insert reports failure as -1.
     */
    public static long insertTask(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.db_tbl_todotask), null, values);
    }

    public static void updateTask(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_todotask), values, "_id = ?", new String[]{"" + id});
    }

    public static void deleteTask(long id, Context context, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_todotask), "_id = ?", new String[]{"" + id});
    }

    /** Takes the sync mark off every link, before the sync marks the ones it keeps. */
    public static void clearTaskLinks(Context context, DatabaseHelper dbHelper) {
        ContentValues cv = new ContentValues();
        cv.put(context.getString(R.string.tc_rdb_id), 0);
        // rsv_id <> -1 selects only link rows; plain tasks keep their tc_rdb_id. A NULL rsv_id
        // does not satisfy <> in SQL, so such a row is left alone too.
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_todotask), cv,
                context.getString(R.string.tc_todotask_rsv_id) + " <> ?", new String[]{"-1"});
    }

    public static ArrayList<TaskLink> loadTaskLinks(Context context, DatabaseHelper dbHelper) {
        ArrayList<TaskLink> links = new ArrayList<>();
        // Same link filter as clearTaskLinks; each TaskLink gets _id, rsv_id and due_ts in that
        // order.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_todotask),
                new String[]{"_id", context.getString(R.string.tc_todotask_rsv_id), context.getString(R.string.tc_todotask_due_ts)},
                context.getString(R.string.tc_todotask_rsv_id) + " <> ?", new String[]{"-1"}, null, null, null);
        while (c.moveToNext())
            links.add(new TaskLink(c.getLong(0), c.getLong(1), c.getLong(2)));
        c.close();
        return links;
    }

    /** Deletes the links the sync did not mark. */
    public static void cleanupTaskLinks(Context context, DatabaseHelper dbHelper) {
        // Must run after the marking, because clearTaskLinks sets every link to 0. Example: three
        // links, two marked 9, so only the third is deleted. Run right after clearTaskLinks, it
        // would delete all three.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.db_tbl_todotask),
                context.getString(R.string.tc_todotask_rsv_id) + " <> ? AND " + context.getString(R.string.tc_rdb_id) + " <> ?",
                new String[]{"-1", LINK_MARK});
    }

    /** Reminder rows (type 3) for the open tasks whose reminder is still ahead. */
    public static ArrayList<ContentValues> listPendingTasks(Context context, DatabaseHelper dbHelper) {
        ArrayList<ContentValues> reminders = new ArrayList<>();
        // Only tasks with done = 0 and a reminder mode other than -1 are read.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_todotask),
                new String[]{"_id", context.getString(R.string.tc_todotask_reminder_mode), context.getString(R.string.tc_todotask_due_ts)},
                context.getString(R.string.tc_todotask_done) + " = ? AND " + context.getString(R.string.tc_todotask_reminder_mode) + " <> ?",
                new String[]{"0", "-1"}, null, null, null);
        // Read once, so every row is compared against the same instant.
        long now = System.currentTimeMillis();
        while (c.moveToNext()) {
            // A reminder time at or before now is skipped, so a reminder due exactly now is not
            // listed.
            long ts = ReminderCalculator.getReminderTime(c.getInt(1), c.getLong(2));
            if (ts <= now)
                continue;
            ContentValues cv = new ContentValues();
            // The reminder's parent is the task's _id, with type 3 and a last-fired time starting
            // at 0.
            cv.put(context.getString(R.string.tc_rmd_parent_id), c.getLong(0));
            cv.put(context.getString(R.string.tc_rmd_type), 3);
            cv.put(context.getString(R.string.tc_rmd_ts), ts);
            cv.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);
            reminders.add(cv);
        }
        c.close();
        return reminders;
    }
}
