/*
 * Reads and writes the resource table, taking the table and column names from string resources of
 * the Context. Every read goes through query, which sorts rows by list position and then _id. It
 * copies two text columns as Strings and six columns as Integers into a ContentValues paired with
 * the row's _id. The single-row, short-name map and label methods all build on that read, and the
 * one-line aliases forward to them unchanged. Deleting a resource removes its prices through
 * ResourcePriceDao first, then the resource row itself.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bookable resources (rooms, courts...) and the separator rows of their list. Also known to
 * callers as ServiceRepository.
 */
public class ResourceDao {

    /**
     * String resource ids of the columns query copies as text; INT_COLUMNS below are read with
     * getInt. A column listed here must exist in the table, or getColumnIndexOrThrow throws and
     * the whole read fails.
     */
    private static final int[] TEXT_COLUMNS = {R.string.tc_res_shortName, R.string.tc_res_note};
    private static final int[] INT_COLUMNS = {R.string.tc_res_color, R.string.tc_res_textcolor, R.string.tc_res_available,
            R.string.tc_res_isGroupSeparator, R.string.tc_res_child_discount, R.string.tc_res_list_position};

    /** One resource (texts and Integers), or null when there is none. */
    public static ContentValues getResource(long id, Context context, DatabaseHelper dbHelper) {
        // The id goes in as a bind argument built by "" + id; the first row of the sorted result
        // is taken.
        ArrayList<IdValuePair> rows = query(context, dbHelper, "_id = ?", new String[]{"" + id});
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    /**
     * Aliases of getResource with the same null-when-missing result.
     */
    public static ContentValues getResourceValues(long id, Context context, DatabaseHelper dbHelper) { return getResource(id, context, dbHelper); }
    public static ContentValues loadResourceRow(long id, Context context, DatabaseHelper dbHelper) { return getResource(id, context, dbHelper); }
    public static ContentValues getServiceRow(long id, Context context, DatabaseHelper dbHelper) { return getResource(id, context, dbHelper); }
    public static ContentValues getService(long id, Context context, DatabaseHelper dbHelper) { return getResource(id, context, dbHelper); }

    /** All rows in list order. */
    public static ArrayList<IdValuePair> getResources(Context context, DatabaseHelper dbHelper) {
        // Null selection and arguments: every row comes back, separator rows included.
        return query(context, dbHelper, null, null);
    }

    /**
     * Aliases of getResources, same order and rows.
     */
    public static ArrayList<IdValuePair> getAllResources(Context context, DatabaseHelper dbHelper) { return getResources(context, dbHelper); }
    public static ArrayList<IdValuePair> listResources(Context context, DatabaseHelper dbHelper) { return getResources(context, dbHelper); }

    /** Resource _id to short name. */
    public static HashMap<Long, String> getShortNameMap(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, String> names = new HashMap<>();
        // A row whose short name is null maps its id to null; ids are unique keys, so each row
        // gives one entry.
        for (IdValuePair r : getResources(context, dbHelper))
            names.put(r.getId(), r.getValues().getAsString(context.getString(R.string.tc_res_shortName)));
        return names;
    }

    public static HashMap<Long, String> nameMap(Context context, DatabaseHelper dbHelper) { return getShortNameMap(context, dbHelper); }
    public static HashMap<Long, String> getServiceNames(Context context, DatabaseHelper dbHelper) { return getShortNameMap(context, dbHelper); }

    /** (id, short name) per row in list order, for the calendar's left bar. */
    public static ArrayList<Pair<Long, String>> getResourceLabels(Context context, DatabaseHelper dbHelper) {
        // Unlike the map above, this list keeps query's order, which is what positions the labels.
        ArrayList<Pair<Long, String>> labels = new ArrayList<>();
        for (IdValuePair r : getResources(context, dbHelper))
            labels.add(new Pair<>(r.getId(), r.getValues().getAsString(context.getString(R.string.tc_res_shortName))));
        return labels;
    }

    /** The new row's id, -1 on error. */
    public static long insertResource(ContentValues values, Context context, DatabaseHelper dbHelper) {
        // values must use the table's column names; SQLiteDatabase.insert reports failure as -1
        // instead of throwing.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.db_tbl_resource), null, values);
    }

    public static void updateResource(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        // An unknown id matches no row and changes nothing; the count of changed rows is not
        // returned.
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_resource), values, "_id = ?", new String[]{"" + id});
    }

    /** Deletes the resource and its prices. */
    public static void deleteResource(long id, Activity activity, DatabaseHelper dbHelper) {
        // Prices go first, then the resource; these are two separate statements.
        ResourcePriceDao.deletePricesForResource(id, activity, dbHelper);
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.db_tbl_resource), "_id = ?", new String[]{"" + id});
    }

    private static ArrayList<IdValuePair> query(Context context, DatabaseHelper dbHelper, String where, String[] args) {
        ArrayList<IdValuePair> rows = new ArrayList<>();
        // Null columns selects every column. Ties in list position fall back to _id: positions 2,
        // 1, 1 for ids 5, 7, 3 come out as 3, 7, 5.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_resource), null,
                where, args, null, null, context.getString(R.string.tc_res_list_position) + ", _id");
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            for (int res : TEXT_COLUMNS)
                cv.put(context.getString(res), c.getString(c.getColumnIndexOrThrow(context.getString(res))));
            for (int res : INT_COLUMNS)
                cv.put(context.getString(res), c.getInt(c.getColumnIndexOrThrow(context.getString(res))));
            rows.add(new IdValuePair(c.getLong(c.getColumnIndexOrThrow("_id")), cv));
        }
        // Closed once every row has been copied, so the returned rows no longer need the cursor.
        c.close();
        return rows;
    }
}
