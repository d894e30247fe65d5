/*
 * Reads and writes rows of the history table through a DatabaseHelper passed into each static
 * method, with table and column names taken mostly from string resources. A row counts as a
 * reservation when its reservation start is not -1 and as a task otherwise; both getEntriesBetween
 * and getRecentRecords depend on that rule, one to pick a timestamp and the other to filter.
 * getRecordValues copies the 25 data columns of one row into ContentValues, and exportRecords
 * calls it for each id to write every row as fields tagged 0 to 24. importRecord maps those same
 * tags back to columns and types, then hands the result to insertRecord. The synchronized methods
 * all lock the HistoryDao class, so they never run at the same time as one another.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.timeline.HistoryEntry;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * Access to the history table.
 */
@SuppressLint("Range")
public class HistoryDao {

    /**
     * Delete record in current database that match the given ITEM_ID.
     */
    public synchronized static boolean deleteById(long itemId, Activity activity, DatabaseHelper databaseHelper) {

        // The method returns true in every case, even when no row had this id, because the count
        // from delete is discarded. A failure shows up only as an exception from one of the
        // database calls.
        String table = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        // The id is bound through the placeholder as text rather than joined into the where
        // clause.
        String[] whereArgs = new String[]{"" + itemId};
        // The service and participant rows for this history id are deleted first and the history
        // row last. These are three separate calls with no transaction around them, so a failure
        // part-way leaves the earlier deletes in place.
        HistoryServiceRepo.deleteByHistoryId(itemId, activity, databaseHelper);
        HistoryParticipantRepo.deleteByHistoryId(itemId, activity, databaseHelper);
        databaseHelper.getWritableDatabase().delete(table, whereClause, whereArgs);

        return true;
    }

    /**
     * Delete all current DB records.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper databaseHelper) {

        // A null where clause removes every row, but only from the history table; unlike
        // deleteById, this leaves service and participant rows untouched. The method returns true
        // only when delete reports at least one removed row, so an already empty table gives
        // false.
        String table = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = null;
        String[] whereArgs = null;
        int delRecordsResult = databaseHelper.getWritableDatabase().delete(table, whereClause, whereArgs);

        //if delRecordsResult returns 0 then no records are deleted.
        return delRecordsResult > 0;
    }

    /**
     * Insert/add record
     */
    public synchronized static long insertRecord(ContentValues item, Context context, DatabaseHelper databaseHelper) {

        // insertOrThrow returns the new row id and throws SQLException on failure instead of
        // returning -1. Because nullColumnHack is null, the caller has to supply at least one
        // column, since an empty ContentValues leaves nothing to insert.
        String table = context.getResources().getString(R.string.db_tbl_history);
        String nullColumnHack = null;
        return databaseHelper.getWritableDatabase().insertOrThrow(table, nullColumnHack, item);
    }

    /**
     * Writes only the columns present in values onto the row whose _id equals itemId; columns not
     * in values keep their stored content. The method returns true even when no row matched,
     * because the count from update is discarded.
     */
    public synchronized static boolean updateRecord(long itemId, ContentValues values, Activity activity, DatabaseHelper databaseHelper) {

        String table = activity.getResources().getString(R.string.db_tbl_history);
        String whereClause = "_id = ?";
        String[] whereArgs = new String[]{"" + itemId};
        databaseHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);

        return true;
    }

    /**
     * Select history entries whose reservation time or task due time
     * lies within the given range.
     *
     * @param context    context.
     * @param rangeStart range start time as long.
     * @param rangeEnd   range end time as long.
     * @return ArrayList of history entries.
     */
    public static ArrayList<HistoryEntry> getEntriesBetween(Context context, DatabaseHelper databaseHelper, long rangeStart, long rangeEnd) {

        // Entries are appended in the query's sort order, so the list runs from the largest sum of
        // reservation start and task due time downwards. It is empty, never null, when nothing
        // matches or the cursor is null.
        ArrayList<HistoryEntry> entries = new ArrayList<>();

        String table = context.getString(R.string.db_tbl_history);
        // which fields you need in the result. Specifying null will return all columns
        String[] columns = new String[]{"_id",
                // first index will be 0
                context.getString(R.string.tc_hist_complete_ts),        // 1
                context.getString(R.string.tc_hist_rsv_id),             // 2
                context.getString(R.string.tc_hist_td_due_ts),          // 3
                context.getString(R.string.tc_hist_rsv_from_ts),        // 4
                context.getString(R.string.tc_hist_closing_comment),    // 5
                context.getString(R.string.tc_hist_rsv_to_ts),          // 6
                context.getString(R.string.tc_hist_rsv_dur),            // 7
                context.getString(R.string.tc_hist_rsv_end_task)        // 8
        };
        // which _ids you need in the result
        String selection = "  (" + context.getString(R.string.tc_hist_rsv_from_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_rsv_from_ts) + " <= ?  ) |" +
                "   (" + context.getString(R.string.tc_hist_rsv_to_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_rsv_to_ts) + " <= ?  ) |" +
                " ( " + context.getString(R.string.tc_hist_td_due_ts) + " >= ?  AND " + context.getString(R.string.tc_hist_td_due_ts) + " <= ?  )";
        // There are six bindings, one start and end pair for each parenthesized group in the
        // selection, in the same order, and all bounds are inclusive. SQLite's bitwise | on the 0
        // or 1 results of the groups makes a row match when any of its three timestamps lies in
        // range.
        String[] selectionArgs = new String[]{"" + rangeStart, "" + rangeEnd, "" + rangeStart, "" + rangeEnd, "" + rangeStart, "" + rangeEnd};
        // in which order you want the result
        String sortOrder = context.getString(R.string.tc_hist_rsv_from_ts) + " + " + context.getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase dbWritable = databaseHelper.getWritableDatabase();
        Cursor cursor = dbWritable.query(table, columns, selection, selectionArgs, null, null, sortOrder, null);

        if (cursor != null) {

            // moveToFirst is false for an empty result, so the loop body never runs on a row that
            // does not exist.
            if (cursor.moveToFirst()) {
                int j = 0;
                do {
                    Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                    boolean isReservation = false;
                    // The value -1 is only a starting value; every branch below overwrites it
                    // before it is used.
                    long tsDueOrRangeStart = -1;

                    // A reservation start of -1 marks a task, which uses its due time. For a
                    // reservation, the end-task flag chooses the timestamp: 0 takes the start, and
                    // any other value takes the end.
                    if (cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts))) != -1) {
                        // this is a reservation not a task
                        if (cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_end_task))) == 0)
                            tsDueOrRangeStart = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));
                        else
                            tsDueOrRangeStart = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_rsv_to_ts)));

                        isReservation = true;
                    } else
                        tsDueOrRangeStart = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_hist_td_due_ts)));

                    // The SQL matches a row when any of its three timestamps is in range, but only
                    // the one picked above is tested here. Example: with range 1000 to 2000, a
                    // reservation from 900 to 1500 with end-task 0 matches the query through its
                    // end of 1500. Its picked start of 900 falls outside, so it is dropped. With
                    // end-task 1, the picked 1500 keeps it. Since j always equals the list size,
                    // add appends.
                    if (tsDueOrRangeStart >= rangeStart && tsDueOrRangeStart <= rangeEnd)
                        entries.add(j++, new HistoryEntry(id, tsDueOrRangeStart, isReservation));

                } while (cursor.moveToNext());
            }
        }

        if (cursor != null)
            cursor.close();

        return entries;
    }

    /**
     * Returns rows newer than a cutoff chosen by turnOverPeriod, narrowed by filterState to
     * reservations, tasks or both. Each row comes back as an IdValuePair holding the row id and
     * the same 25 columns that getRecordValues reads. The list is ordered by reservation start
     * plus task due time, largest first, and is empty, never null, when nothing passes.
     */
    public synchronized static ArrayList<IdValuePair> getRecentRecords(Context context, DatabaseHelper databaseHelper, int turnOverPeriod, int filterState) {
        ArrayList<IdValuePair> allValues = new ArrayList<>();
        String table = context.getResources().getString(R.string.db_tbl_history);
        // All columns are read because the copy below needs many that getEntriesBetween does not
        // select, such as title, description, payments and counts.
        String[] mSelectedColumns = new String[]{"*"};
        // Each comparison has its own parentheses because SQLite binds | tighter than >. With the
        // parentheses, both comparisons are evaluated first, and | then acts as OR on their 0 or 1
        // results.
        String selection = "(" + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? ) |  ( " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " > ? )";

        // The cutoff starts at 23:59:00 today in local time. Seconds are zeroed, but milliseconds
        // keep their current value, so the cutoff can fall up to 999 ms past that minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);

        // Each case moves the cutoff back by whole days from 23:59 tonight. Example: case 3 on the
        // 20th gives 23:59:00 on the 13th, so rows from the 14th onward pass, along with the last
        // minute of the 13th. Any value outside 1 to 5 leaves the cutoff at 23:59 tonight, which
        // admits only rows timed after it.
        switch (turnOverPeriod) {
            case 1: // Daily
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2: // 3-Days
                calendar.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3: // Weekly
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4: // Monthly
                // Monthly means a fixed 31 days here, not a calendar month.
                calendar.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 5: // All
                // Calendar months are zero based, so month 1 is February. The hour and minute set
                // above are kept, which makes the cutoff 1 February 1970 at 23:59:00 local time.
                calendar.set(1970, 1, 1);
                break;
        }

        // The same cutoff is bound to both placeholders, so a row passes when either its
        // reservation start or its task due time is strictly later than the cutoff.
        String[] bindingsList = new String[]{"" + calendar.getTimeInMillis(), "" + calendar.getTimeInMillis()};

        // Rows are ordered by the sum of reservation start and task due time, largest first. A
        // task has -1 as its reservation start, so its sort key is its due time minus one.
        String orderBy = context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " + " + context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";
        SQLiteDatabase dbWritable = databaseHelper.getWritableDatabase();
        Cursor cursor = dbWritable.query(table, mSelectedColumns, selection, bindingsList, null, null, orderBy, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int k = 0;
                do {
                    // The start column alone decides the kind of row: -1 means a task, and any
                    // other value means a reservation.
                    long mRangeBegin = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts)));
                    // 1 = reservations only, 2 = tasks only, any other value = both
                    if ((filterState != 1 || mRangeBegin != -1)
                            && (filterState != 2 || mRangeBegin == -1)) {
                        // Each kept row is copied field by field with the getter that fits the
                        // stored kind. Timestamps and the reservation id are read as long, counts
                        // and the end-task flag as int, payments and coordinates as double, and
                        // everything else as text.
                        Long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                        ContentValues mValues = new ContentValues();
                        mValues.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id))));
                        mValues.put(context.getResources().getString(R.string.tc_hist_rsv_end_task), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_end_task))));

                        // k always equals the list size at this point, so add appends and the rows
                        // keep the cursor's sort order.
                        allValues.add(k++, new IdValuePair(id, mValues));
                    }
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null)
            cursor.close();

        return allValues;
    }


    /**
     * Looks up one row by id and copies its 25 data columns into ContentValues under their
     * resource column names; the id itself is not copied. Returns null when no row has that id.
     */
    public synchronized static ContentValues getRecordValues(long itemId, Context context, DatabaseHelper databaseHelper) {

        ContentValues values = new ContentValues();
        String table = context.getResources().getString(R.string.db_tbl_history);
        String[] mSelectedColumns = new String[]{"*"};
        // The row is found through the tc_id resource column, bound as text.
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = new String[]{"" + itemId};

        SQLiteDatabase dbWritable = databaseHelper.getWritableDatabase();
        Cursor cursor = dbWritable.query(table, mSelectedColumns, selection, selectionArgs, null, null, null, null);

        // A null return is the only sign to the caller that the id is missing. The cursor is still
        // closed below in that case.
        if (cursor != null && cursor.moveToFirst()) {

            // The getter types used here decide the value types that the export later reads back
            // with getAsLong, getAsString, getAsInteger and getAsDouble.
            values.put(context.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_complete_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_title))));
            values.put(context.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_td_due_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_grp_name))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_from_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_to_ts))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_dur))));
            values.put(context.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_desc))));
            values.put(context.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_progress))));
            values.put(context.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_closing_comment))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_participants_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_services_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_employee_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_resource_text))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_id))));
            values.put(context.getResources().getString(R.string.tc_hist_rsv_end_task), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_hist_rsv_end_task))));
        } else
            values = null;

        if (cursor != null)
            cursor.close();

        return values;
    }

    /**
     * Export history records as tagged text rows, or null if there are none.
     */
    public static ArrayList<String> exportRecords(Context context, DatabaseHelper databaseHelper) {

        // items stays null until the first row is seen, so an empty table makes the method return
        // null rather than an empty list.
        ArrayList<String> items = null;
        final String table = context.getResources().getString(R.string.db_tbl_history);
        final String sortOrder = null;
        // get the ids of all items
        String[] columns = new String[]{context.getResources().getString(R.string.tc_id)};
        String selection = null;
        String[] selectionArgs = null; // matches the ? w/ values in order
        String groupBy = null; // rows together that have same value in given col by calculating aggregate (e.g. count)
        String having = null; // use in conjuncture with GROUP BY to further constrain result
        SQLiteDatabase dbReadable = databaseHelper.getReadableDatabase();
        // Only ids are queried here. Each row's content is fetched again through getRecordValues,
        // one extra query per row, and each of those calls takes the class lock.
        Cursor cursor = dbReadable.query(table, columns, selection, selectionArgs, groupBy, having, sortOrder, null);
        // These resource strings frame the output: dr, the id and gt start a row; lt n gt and nlt
        // n gt surround field n; and ndr ends the row.
        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        // header, prepended to the first row only
        String rows = "";
        // The header is added to rows before the loop starts, so only the first row string carries
        // it.
        rows += context.getResources().getString(R.string.ltt) + context.getResources().getString(R.string.a40f) + context.getResources().getString(R.string.nltt);
        // A null cursor and an empty table both fall through this single check and leave items
        // null.
        if (cursor != null && cursor.moveToFirst()) {
            items = new ArrayList<>();
            int mItemCount = 0;
            do {
                Long id = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
                // Example of one row's layout: dr, the id, gt, then fields 0 to 24 each as lt n
                // gt, the escaped value and nlt n gt, and finally ndr.
                rows += dr + id + gt;
                ContentValues mItemRecord = HistoryDao.getRecordValues(id, context, databaseHelper);
                IdValuePair idValuePair = new IdValuePair(id, mItemRecord);
                // Tag numbers must stay in step with the chain in importRecord, which maps the
                // same numbers back to columns and types. A missing value is joined in as the text
                // null, which escape then receives like any other text.
                rows += lt + "0" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_complete_ts)) + "") + nlt + "0" + gt;
                rows += lt + "1" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_title)) + "") + nlt + "1" + gt;
                rows += lt + "2" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_td_due_ts)) + "") + nlt + "2" + gt;
                rows += lt + "3" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_grp_name)) + "") + nlt + "3" + gt;
                rows += lt + "4" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_from_ts)) + "") + nlt + "4" + gt;
                rows += lt + "5" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_to_ts)) + "") + nlt + "5" + gt;
                rows += lt + "6" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_dur)) + "") + nlt + "6" + gt;
                rows += lt + "7" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_desc)) + "") + nlt + "7" + gt;
                rows += lt + "8" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_progress)) + "") + nlt + "8" + gt;
                rows += lt + "9" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_closing_comment)) + "") + nlt + "9" + gt;
                rows += lt + "10" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_participants_text)) + "") + nlt + "10" + gt;
                rows += lt + "11" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_services_text)) + "") + nlt + "11" + gt;
                // Payment values are stored as doubles, so getAsString gives Double.toString text
                // such as 12.5, which importRecord parses back with Double.valueOf.
                rows += lt + "12" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)) + "") + nlt + "12" + gt;
                rows += lt + "13" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)) + "") + nlt + "13" + gt;
                rows += lt + "14" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)) + "") + nlt + "14" + gt;
                rows += lt + "15" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)) + "") + nlt + "15" + gt;
                rows += lt + "16" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)) + "") + nlt + "16" + gt;
                rows += lt + "17" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_employee_text)) + "") + nlt + "17" + gt;
                rows += lt + "18" + gt + TextCodec.escape(idValuePair.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_resource_text)) + "") + nlt + "18" + gt;
                rows += lt + "19" + gt + TextCodec.escape(idValuePair.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)) + "") + nlt + "19" + gt;
                rows += lt + "20" + gt + TextCodec.escape(idValuePair.getValues().getAsInteger(context.getResources().getString(R.string.tc_hist_rsv_children_cnt)) + "") + nlt + "20" + gt;
                rows += lt + "21" + gt + TextCodec.escape(idValuePair.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lat)) + "") + nlt + "21" + gt;
                rows += lt + "22" + gt + TextCodec.escape(idValuePair.getValues().getAsDouble(context.getResources().getString(R.string.tc_hist_rsv_loc_lon)) + "") + nlt + "22" + gt;
                rows += lt + "23" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_id)) + "") + nlt + "23" + gt;
                // The end-task flag is stored as an int but read here with getAsLong. The digits
                // are the same either way, and import parses them back with Integer.valueOf.
                rows += lt + "24" + gt + TextCodec.escape(idValuePair.getValues().getAsLong(context.getResources().getString(R.string.tc_hist_rsv_end_task)) + "") + nlt + "24" + gt;
                rows += ndr;

                // mItemCount equals the list size, so each finished row string is appended in
                // cursor order.
                items.add(mItemCount++, rows);

                // Clearing the buffer here keeps the header out of every row after the first.
                rows = "";

            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return items;
    }

    /**
     * Import one history record from its tagged fields.
     */
    public static void importRecord(Activity activity, DatabaseHelper databaseHelper, long id, String[] aValues) {

        // values collects the id and every recognized field. It becomes null if any step throws,
        // and only a non-null result is inserted.
        ContentValues values = new ContentValues();
        // Only the opening tag lt n gt of a field is matched below; the closing part is never
        // checked.
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        String columnName;
        String columnValue;

        try {
            // add ID to content
            columnName = activity.getResources().getString(R.string.tc_id);
            // The exported id is written as the new row's id, so the imported row keeps that id
            // instead of receiving a fresh one.
            values.put(columnName, Long.valueOf(id));

            // add further content
            for (String rawColumnValue : aValues) {
                // match the field's index tag to its column and value type
                Class<?> columnType;
                // Each entry is recognized by the tag at its start, and an entry matching none of
                // 0 to 24 is skipped. The value is everything after the first '>' in the entry,
                // unescaped and then converted to the type chosen here. A repeated tag overwrites
                // the earlier value.
                if (rawColumnValue.startsWith(lt + "0" + gt)) {
                    // The tags and types below follow the export's field order 0 to 24, with each
                    // type matching the getter the export used.
                    columnName = activity.getResources().getString(R.string.tc_hist_complete_ts);
                    columnType = Long.class;
                } else if (rawColumnValue.startsWith(lt + "1" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_title);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "2" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_td_due_ts);
                    columnType = Long.class;
                } else if (rawColumnValue.startsWith(lt + "3" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_grp_name);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "4" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_from_ts);
                    columnType = Long.class;
                } else if (rawColumnValue.startsWith(lt + "5" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_to_ts);
                    columnType = Long.class;
                } else if (rawColumnValue.startsWith(lt + "6" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_dur);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "7" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_desc);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "8" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_progress);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "9" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_closing_comment);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "10" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_participants_text);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "11" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_services_text);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "12" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal);
                    // Payment fields are parsed as Double to match the doubles the export wrote.
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "13" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount);
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "14" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance);
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "15" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit);
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "16" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "17" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_employee_text);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "18" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_resource_text);
                    columnType = String.class;
                } else if (rawColumnValue.startsWith(lt + "19" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt);
                    // Counts are parsed with Integer.valueOf, so a value beyond int range throws
                    // and drops the record.
                    columnType = Integer.class;
                } else if (rawColumnValue.startsWith(lt + "20" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_children_cnt);
                    columnType = Integer.class;
                } else if (rawColumnValue.startsWith(lt + "21" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_loc_lat);
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "22" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_loc_lon);
                    columnType = Double.class;
                } else if (rawColumnValue.startsWith(lt + "23" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_id);
                    columnType = Long.class;
                } else if (rawColumnValue.startsWith(lt + "24" + gt)) {
                    columnName = activity.getResources().getString(R.string.tc_hist_rsv_end_task);
                    // The end-task flag is restored as an Integer even though the export read it
                    // as a long.
                    columnType = Integer.class;
                } else
                    continue;

                // decode the field content
                columnValue = TextCodec.unescape(rawColumnValue.substring(rawColumnValue.indexOf(">") + 1, rawColumnValue.length()));

                // put the decoded content, converted to the column's type, into the record
                if (columnType == Long.class)
                    values.put(columnName, Long.valueOf(columnValue));
                else if (columnType == Integer.class)
                    values.put(columnName, Integer.valueOf(columnValue));
                else if (columnType == Double.class)
                    values.put(columnName, Double.valueOf(columnValue));
                else
                    values.put(columnName, columnValue);
            }
        } catch (Exception e) {
            // Any exception in the loop drops the whole record, not just the one field. Examples
            // include Long.valueOf or Double.valueOf rejecting text such as null or a malformed
            // number, or a null entry in aValues. Nothing signals this to the caller.
            values = null;
        }

        if (values != null) {
            // insertOrThrow sits outside the try, so a failed insert raises SQLException to the
            // caller instead of being swallowed like a parse error.
            HistoryDao.insertRecord(values, activity, databaseHelper);
        }
    }
}
