/*
 * Stores customer photo rows and reads them back. Both reads go through query, which binds one
 * numeric argument into the given where clause and selects every column ordered by _id. query
 * copies each row into ContentValues with DatabaseUtils.cursorRowToContentValues. The writes pass
 * the caller's values straight to insert, update or delete by _id.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

/**
 * Customer photos: the photo table holds the customer id, the file name, a title and a
 * description. Rows come back with every column, as text.
 */
public class PhotoDao {

    /** One photo row, or null when there is none. */
    public static ContentValues findPhoto(long id, Activity activity, DatabaseHelper dbHelper) {
        // _id is unique, so the list holds zero or one row.
        ArrayList<IdValuePair> rows = query(activity, dbHelper, "_id = ?", id);
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    public static ContentValues load(long id, Activity activity, DatabaseHelper dbHelper) { return findPhoto(id, activity, dbHelper); }

    /** The photos of one customer, oldest first. */
    public static ArrayList<IdValuePair> findPhotos(long customerId, Activity activity, DatabaseHelper dbHelper) {
        // Returns every photo whose customer id column equals customerId, in ascending _id.
        return query(activity, dbHelper, activity.getString(R.string.tc_cuphoto_cuId) + " = ?", customerId);
    }

    public static void insertPhoto(ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().insert(activity.getString(R.string.db_tbl_cuphoto), null, values);
    }

    public static void update(long id, ContentValues values, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_cuphoto), values, "_id = ?", new String[]{"" + id});
    }

    public static void deletePhoto(long id, Activity activity, DatabaseHelper dbHelper) {
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.db_tbl_cuphoto), "_id = ?", new String[]{"" + id});
    }

    private static ArrayList<IdValuePair> query(Activity activity, DatabaseHelper dbHelper, String where, long arg) {
        ArrayList<IdValuePair> rows = new ArrayList<>();
        // A null column list selects every column, so columns added to the table appear in the
        // values without changes here.
        Cursor c = dbHelper.getReadableDatabase().query(activity.getString(R.string.db_tbl_cuphoto), null,
                where, new String[]{"" + arg}, null, null, "_id");
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // cursorRowToContentValues keeps blob columns as byte arrays and stores the others as
            // strings. Numeric columns are then read back with getAsLong and similar getters,
            // which parse the text.
            DatabaseUtils.cursorRowToContentValues(c, cv);
            // The _id is looked up by name because its position among all the selected columns is
            // not fixed here.
            rows.add(new IdValuePair(c.getLong(c.getColumnIndexOrThrow("_id")), cv));
        }
        // The cursor is closed after all rows are copied; the returned values do not depend on it.
        c.close();
        return rows;
    }
}
