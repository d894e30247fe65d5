/*
 * Keeps a one-row change log in the timestamp table (row _id 0) recording when booking data last
 * changed and what upload value was last stored, so callers can tell whether an upload is pending.
 * createTimestampTable builds the table and seeds row 0. createTriggers then installs SQLite
 * triggers on the listed tables that stamp that row after every insert, update or delete while the
 * enabled flag is 1. The remaining static methods read or write row 0 through a DatabaseHelper the
 * caller passes in. Write errors there are caught and ignored, and reads fall back to a default
 * value.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.dds2.free.R;

/**
 * The Range lint check is silenced because getColumnIndex results go straight into getLong; each
 * column read is named in the same query's SQL.
 */
@SuppressLint("Range")
public class DbTriggers {

    //********************************************************************************************
    // Main helpers
    //********************************************************************************************
    static class TableInfo {
        /**
         * String resource id whose text is the table name used in the trigger SQL.
         */
        int labelRes = 0;
        /**
         * Suffix for the three trigger names of this table, so it must differ between entries. A
         * repeated id makes CREATE TRIGGER IF NOT EXISTS silently skip the second table.
         */
        int tableId = 0;
        /**
         * When true, the table's triggers also stamp the webcal update column, not only the ntbcp
         * one.
         */
        boolean hasWebcal = false;
        public TableInfo(int labelRes, int tableId, boolean hasWebcal) {
            this.labelRes = labelRes;
            this.tableId = tableId;
            this.hasWebcal = hasWebcal;
        }
    }

    /**
     * Tables watched by createTriggers. Each entry yields triggers agt_, agt2_ and agt3_ plus its
     * id; for example, 305 gives agt_305, agt2_305 and agt3_305.
     */
    static private TableInfo[] triggerTables = new TableInfo[] {
             new TableInfo(R.string.db_tbl_config, 301, true)
            ,new TableInfo(R.string.db_tbl_servant, 302, false)
            ,new TableInfo(R.string.db_tbl_user, 303, false)
            ,new TableInfo(R.string.db_tbl_cuphoto, 304, false)
            ,new TableInfo(R.string.db_tbl_reservation, 305, true)
            ,new TableInfo(R.string.db_tbl_history, 307, false)
            ,new TableInfo(R.string.tbl_history_rsv_service, 308, false)
            ,new TableInfo(R.string.tbl_history_cu_rsv, 309, false)
            ,new TableInfo(R.string.db_tbl_service, 310, false)
            ,new TableInfo(R.string.tbl_timeline, 313, false)
            ,new TableInfo(R.string.db_tbl_resource, 315, false)
            ,new TableInfo(R.string.db_tbl_resourceprice, 316, false)
            ,new TableInfo(R.string.tbl_employee, 317, false)
            ,new TableInfo(R.string.tbl_absence_cal, 318, false)
    };

    /**
     * Creates delete/update/insert triggers for each listed table.
     * The triggers only fire while tc_triggers_enabled is 1 (see setTriggersEnabled).
     * Each sets the ntbcp update timestamp to now; tables flagged hasWebcal also set the webcal timestamp.
     */
    public static void createTriggers(Context context) {
        // A helper is opened for this call only and closed once every trigger has been created.
        SQLiteOpenHelper sqlOpenHelper = new DatabaseHelper(context);
        String triggerStr = "";
        for (TableInfo tableInfo : triggerTables) {

            // Delete trigger name; the update and insert triggers below differ only in prefix and
            // event.
            triggerStr = "agt_"+tableInfo.tableId;
            // The WHEN subquery reads the enabled flag from the timestamp table. With any value
            // other than 1, the body is skipped and data changes leave the timestamps untouched.
            triggerStr = "CREATE TRIGGER IF NOT EXISTS "+triggerStr+" AFTER DELETE ON "+ context.getString(tableInfo.labelRes)
                    +" WHEN (SELECT "+context.getString(R.string.tc_triggers_enabled)+" FROM "+context.getString(R.string.tbl_timestamp)+") = 1 "
                    +" BEGIN  "
                    +" UPDATE "+context.getString(R.string.tbl_timestamp)+"     SET "+context.getString(R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
            // The webcal column gets fractional-second precision through %f, while the ntbcp
            // column above keeps whole seconds from datetime('now').
            triggerStr += (tableInfo.hasWebcal) ? ","+context.getString(R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')" : "";
            // Only the seeded row 0 is stamped; if createTimestampTable has not inserted it, the
            // trigger UPDATE matches nothing.
            triggerStr += "     WHERE _id = 0; "
                    +" END";
            // Each trigger is a separate execSQL, since the statement holds its own BEGIN ... END
            // body.
            sqlOpenHelper.getWritableDatabase().execSQL(triggerStr);

            triggerStr = "agt2_"+tableInfo.tableId;
            triggerStr = "CREATE TRIGGER IF NOT EXISTS "+triggerStr+" AFTER UPDATE ON "+ context.getString(tableInfo.labelRes)
                    +" WHEN (SELECT "+context.getString(R.string.tc_triggers_enabled)+" FROM "+context.getString(R.string.tbl_timestamp)+") = 1 "
                    +" BEGIN  "
                    +" UPDATE "+context.getString(R.string.tbl_timestamp)+"     SET "+context.getString(R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
            triggerStr += (tableInfo.hasWebcal) ? ","+context.getString(R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')" : "";
            triggerStr += "     WHERE _id = 0; "
                    +" END";
            sqlOpenHelper.getWritableDatabase().execSQL(triggerStr);

            triggerStr = "agt3_"+tableInfo.tableId;
            triggerStr = "CREATE TRIGGER IF NOT EXISTS "+triggerStr+" AFTER INSERT ON "+ context.getString(tableInfo.labelRes)
                    +" WHEN (SELECT "+context.getString(R.string.tc_triggers_enabled)+" FROM "+context.getString(R.string.tbl_timestamp)+") = 1 "
                    +" BEGIN  "
                    +" UPDATE "+context.getString(R.string.tbl_timestamp)+"     SET "+context.getString(R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
            triggerStr += (tableInfo.hasWebcal) ? ","+context.getString(R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')" : "";
            triggerStr += "     WHERE _id = 0; "
                    +" END";
            sqlOpenHelper.getWritableDatabase().execSQL(triggerStr);

        }
        // The single helper serves all three statements for every table and is released only after
        // the loop.
        sqlOpenHelper.close();
    }

    public static void createTimestampTable(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // The enabled flag defaults to 1 so triggers fire from the start, and every timestamp
        // column defaults to 0.
        String sql = "CREATE TABLE IF NOT EXISTS "+context.getString(R.string.tbl_timestamp)
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ","+context.getString(R.string.tc_triggers_enabled)+" INTEGER DEFAULT 1"
                + ","+context.getString(R.string.tc_db_updt_ts_ntbcp)+" DATETIME DEFAULT 0"
                +","+ context.getString(R.string.tc_upload_ts_ntbcp)+" DATETIME DEFAULT 0"
                +","+context.getString(R.string.tc_db_updt_ts_webcal)+" DATETIME DEFAULT 0"
                +","+context.getString(R.string.tc_upload_ts_webcal)+" DATETIME DEFAULT 0"
                +")";
        dbHelper.getWritableDatabase().execSQL(sql);
        // getNtbcpTimestamp returns -1 only when no row 0 was read or the query threw. Row 0 is
        // therefore inserted once, and repeat calls do not duplicate it.
        if (-1 == DbTriggers.getNtbcpTimestamp(context, dbHelper)) {
            sql = "INSERT INTO "+context.getString(R.string.tbl_timestamp)
                    +" VALUES (  0, 1, 0, 0, 0, 0)";
            dbHelper.getWritableDatabase().execSQL(sql);
        }
        dbHelper.close();
    }
    //********************************************************************************************
    // Helpers to access the timestamp table
    //********************************************************************************************

    /**
     * Sets the ntbcp update timestamp to the current time.
     */
    public static void touchNtbcpTimestamp(Context context, DatabaseHelper dbHelper) {
        // Same second-precision format the triggers write, so manual and trigger stamps compare
        // alike.
        String rawQuery = "UPDATE "+context.getString(R.string.tbl_timestamp)+" SET "+context.getString(R.string.tc_db_updt_ts_ntbcp)+"=datetime('now') WHERE _id = 0;";
        try {
            dbHelper.getWritableDatabase().execSQL(rawQuery);
        } catch (Exception e) {}
    }
    /**
     * Sets the webcal update timestamp to the current time.
     */
    public static void touchWebcalTimestamp(Context context, DatabaseHelper dbHelper) {
        // Unlike the trigger, this writes the webcal column with datetime('now'), without
        // fractional seconds.
        String rawQuery = "UPDATE "+context.getString(R.string.tbl_timestamp)+" SET "+context.getString(R.string.tc_db_updt_ts_webcal)+"=datetime('now') WHERE _id = 0;";
        try {
            dbHelper.getWritableDatabase().execSQL(rawQuery);
        } catch (Exception e) {}
    }

    /**
     * Returns the ntbcp change time in milliseconds since the epoch: STRFTIME('%s') gives seconds,
     * and the query multiplies by 1000. A stored time 60 seconds after the epoch comes back as
     * 60000.
     */
    public static long getNtbcpTimestamp(Context context, DatabaseHelper dbHelper) {
        long value = -1;
        String rawQuery = "SELECT _id, 1000*STRFTIME('%s', "+context.getString(R.string.tc_db_updt_ts_ntbcp)+") AS ts1 FROM "+context.getString(R.string.tbl_timestamp)+" WHERE _id = 0;";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().rawQuery(rawQuery, null);
        } catch (Exception e) {
            return value;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.getLong(cursor.getColumnIndex("_id"));
                // A NULL ts1, as when the column cannot be parsed as a date, reads back as 0
                // through getLong.
                value = cursor.getLong(cursor.getColumnIndex("ts1"));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Returns whether data have changed since the stored upload timestamp.
     */
    public static boolean hasPendingUpload(Context context, DatabaseHelper dbHelper) {
        boolean value = false;
        // The subtraction runs in SQL: change time in milliseconds minus the stored upload value.
        // With a change at 5000 and an upload value of 3000, ts1 is 2000.
        String rawQuery = "SELECT ( 1000*STRFTIME('%s', "+context.getString(R.string.tc_db_updt_ts_ntbcp)+")  - "+context.getString(R.string.tc_upload_ts_ntbcp)+") AS ts1"
                + " FROM "+context.getString(R.string.tbl_timestamp)+" WHERE _id = 0;";
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().rawQuery(rawQuery, null);
        } catch (Exception e) {
            return value;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long diff = cursor.getLong(cursor.getColumnIndex("ts1"));
                // Only a strictly positive difference counts as pending, so an equal value, an
                // earlier change or a NULL read as 0 all give false.
                value = diff > 0;
            }
            cursor.close();
        }
        return value;
    }
    /**
     * The value is written as given, and the triggers fire only when it equals 1, so 0 or any
     * other number pauses tracking.
     */
    public static void setTriggersEnabled(Context context, DatabaseHelper dbHelper, int value) {
        String rawQuery = "UPDATE "+context.getString(R.string.tbl_timestamp)
                + " SET "+ context.getString(R.string.tc_triggers_enabled)+ "="+value
                + " WHERE _id = 0;";
        try {
            dbHelper.getWritableDatabase().execSQL(rawQuery);
        } catch (Exception e) {}
    }

    /**
     * hasPendingUpload subtracts this value from the change time in milliseconds. Storing, for
     * example, getNtbcpTimestamp's result makes the next check false until another change is
     * stamped.
     */
    public static void setUploadTimestamp(Context context, DatabaseHelper dbHelper, long diff) {
        String tableName = context.getResources().getString(R.string.tbl_timestamp);
        String[] args = new String[] { "0" };
        ContentValues cv = new ContentValues();
        cv.put(context.getString(R.string.tc_upload_ts_ntbcp), diff);
        try {
            dbHelper.getWritableDatabase().update(tableName, cv, "_id = ?", args);
        } catch (Exception e) {}
    }
}
