/*
 * Static helpers for the service table: each one resolves table and column names from string
 * resources, opens the helper's writable database and runs one query, insert, update or delete.
 * getServices and getServiceValues turn rows into ContentValues keyed by those column names.
 * getServiceTexts serialises every row into tagged, StringCodec-encoded text records, and
 * insertServiceFromTexts parses a record's fields back into a row with a given id. Tag numbers 0
 * to 7 pair the same fields in both directions, so the writer and the parser must change together.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class ServiceTable {
    public static boolean deleteAllServices(Activity activity, DatabaseHelper dbh) {
        String tableName = activity.getResources().getString(R.string.db_tbl_service);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // A null where clause deletes every row; delete returns a row count, so this returns true
        // whenever it does not throw.
        int numRows = db.delete(tableName, null, null);
        if (numRows >= 0)
            return true;
        else
            return false;
    }

    public static boolean deleteService(
            long serviceId, Activity activity, DatabaseHelper dbh) {
        String tableName = activity.getResources().getString(R.string.db_tbl_service);

        // Matches on the literal _id column; the result is true even when no row had this id.
        String whereClause = "_id = ?";

        String []whereArgs = { "" + serviceId };

        SQLiteDatabase db = dbh.getWritableDatabase();

        db.delete(tableName,
                whereClause,
                whereArgs);

        return true;
    }

    /**
     * Returns one text record per service row, or null rather than an empty list when the table is
     * empty or the cursor is null, so callers must check for null.
     */
    public static ArrayList<String> getServiceTexts(
            Context context, DatabaseHelper dbh) {
        ArrayList<String> result = new ArrayList<String>();

        String tableName = context.getResources().getString(R.string.db_tbl_service);

        // dr is placed only inside the header, which goes in front of the first record alone.
        String dr = context.getResources().getString(R.string.a21f);

        String []columns = {
                context.getResources().getString(R.string.tc_id)
        };

        SQLiteDatabase db = dbh.getWritableDatabase();

        // Only ids are read here; each row's fields are fetched separately through
        // getServiceValues, one extra query per row.
        Cursor cur = db.query(tableName,
                columns,
                null,
                null,
                null,
                null,
                null,
                null);

        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String drs = context.getResources().getString(R.string.dr);
        String drf = context.getResources().getString(R.string.ndr);

        String header = context.getResources().getString(R.string.ltt) +
                dr + context.getResources().getString(R.string.nltt);

        String body = "";

        int i = 0;

        if (cur != null && cur.moveToFirst()) {
            do {
                Long id = new Long(cur.getLong(
                        cur.getColumnIndex(
                                context.getResources().getString(R.string.tc_id))));

                // Each record opens with drs, the row id and gt; the header is non-empty only on
                // the first pass.
                body = header + drs + id + gt;

                // If the id no longer matches a row, the values are empty and each field below
                // becomes the text "null" before encoding.
                ContentValues cv = getServiceValues(id, context, dbh);

                IdValuePair i_v = new IdValuePair(id, cv);

                // Field 0 is the name; every field is wrapped as lt+tag+gt, encoded value,
                // nlt+tag+gt, and the same tags are read back by insertServiceFromTexts.
                body += lt + "0" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsString(
                                        context.getResources().getString(R.string.tc_srvc_name)))
                        + nlt + "0" + gt;

                body += lt + "1" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsString(
                                        context.getResources().getString(R.string.tc_srvc_note)))
                        + nlt + "1" + gt;

                body += lt + "2" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsInteger(
                                        context.getResources().getString(R.string.tc_srvc_is_default)))
                        + nlt + "2" + gt;

                body += lt + "3" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsInteger(
                                        context.getResources().getString(R.string.tc_srvc_enabled)))
                        + nlt + "3" + gt;

                body += lt + "4" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsInteger(
                                        context.getResources().getString(R.string.tc_srvc_charge_type)))
                        + nlt + "4" + gt;

                // Field 5 holds the price as a double's string form, which the parser reads back
                // through new Double.
                body += lt + "5" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsDouble(
                                        context.getResources().getString(R.string.tc_srvc_price)))
                        + nlt + "5" + gt;

                body += lt + "6" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsInteger(
                                        context.getResources().getString(R.string.tc_srvc_charge_per)))
                        + nlt + "6" + gt;

                body += lt + "7" + gt + StringCodec.encode("" +
                                i_v.getValues().getAsInteger(
                                        context.getResources().getString(R.string.tc_srvc_child_discount)))
                        + nlt + "7" + gt;

                // drf closes the record.
                body += drf;

                result.add(i++, body);

                // Clearing the header ensures only the first record carries it.
                header = "";
            } while (cur.moveToNext());
        } else
            result = null;

        if (cur != null)
            cur.close();

        return result;
    }

    /**
     * Returns an empty ContentValues rather than null when no row has this id; the id itself is
     * not copied into the values.
     */
    public static ContentValues getServiceValues(
            long serviceId, Context context, DatabaseHelper dbh) {
        ContentValues v = new ContentValues();

        String tableName = context.getResources().getString(R.string.db_tbl_service);

        // Selects every column, but only the eight service fields listed below are copied out.
        String []columns = { "*" };

        String selection = context.getResources().getString(R.string.tc_id) + " = ?";

        String []selectionArgs = { "" + serviceId };

        SQLiteDatabase db = dbh.getWritableDatabase();

        Cursor cur = db.query(tableName,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null);

        if (cur != null && cur.moveToFirst()) {
            v.put(context.getResources().getString(R.string.tc_srvc_name),
                    cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_name))));

            v.put(context.getResources().getString(R.string.tc_srvc_note),
                    cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_note))));

            v.put(context.getResources().getString(R.string.tc_srvc_is_default),
                    cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_is_default))));

            v.put(context.getResources().getString(R.string.tc_srvc_enabled),
                    cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_enabled))));

            v.put(context.getResources().getString(R.string.tc_srvc_charge_type),
                    cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_charge_type))));

            v.put(context.getResources().getString(R.string.tc_srvc_price),
                    cur.getDouble(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_price))));

            v.put(context.getResources().getString(R.string.tc_srvc_charge_per),
                    cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_charge_per))));

            v.put(context.getResources().getString(R.string.tc_srvc_child_discount),
                    cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_child_discount))));
        }

        if (cur != null)
            cur.close();

        return v;
    }

    /**
     * Returns every service as id/values pairs, sorted by name without regard to case; the note
     * column is not read here, and the list is empty when there are no rows.
     */
    public static ArrayList<IdValuePair> getServices(
            Activity activity, DatabaseHelper dbh) {
        ArrayList<IdValuePair> result = new ArrayList<IdValuePair>();

        String tableName = activity.getResources().getString(R.string.db_tbl_service);

        String []columns = {
                activity.getResources().getString(R.string.tc_id),
                activity.getResources().getString(R.string.tc_srvc_name),
                activity.getResources().getString(R.string.tc_srvc_is_default),
                activity.getResources().getString(R.string.tc_srvc_enabled),
                activity.getResources().getString(R.string.tc_srvc_price),
                activity.getResources().getString(R.string.tc_srvc_charge_type),
                activity.getResources().getString(R.string.tc_srvc_charge_per),
                activity.getResources().getString(R.string.tc_srvc_child_discount)
        };

        // COLLATE NOCASE makes names that differ only in letter case sort together.
        String orderBy = activity.getResources().getString(R.string.tc_srvc_name)
                + " COLLATE NOCASE";

        SQLiteDatabase db = dbh.getWritableDatabase();

        Cursor cur = db.query(tableName,
                columns,
                null,
                null,
                null,
                null,
                orderBy,
                null);

        int i = 0;

        if (cur != null && cur.moveToFirst()) {
            do {
                Long id = new Long(cur.getLong(
                        cur.getColumnIndex(
                                activity.getResources().getString(R.string.tc_id))));

                ContentValues cv = new ContentValues();

                cv.put(activity.getResources().getString(R.string.tc_srvc_name),
                        cur.getString(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_name))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_is_default),
                        cur.getInt(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_is_default))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_enabled),
                        cur.getInt(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_enabled))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_price),
                        cur.getDouble(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_price))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_charge_type),
                        cur.getInt(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_charge_type))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_charge_per),
                        cur.getInt(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_charge_per))));

                cv.put(activity.getResources().getString(R.string.tc_srvc_child_discount),
                        cur.getInt(cur.getColumnIndex(activity.getResources().getString(
                                R.string.tc_srvc_child_discount))));

                IdValuePair i_v = new IdValuePair(id, cv);

                result.add(i++, i_v);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();

        return result;
    }

    public static long insertService(
            ContentValues v, Activity activity, DatabaseHelper dbh) {
        String tableName = activity.getResources().getString(R.string.db_tbl_service);

        SQLiteDatabase db = dbh.getWritableDatabase();

        // insertOrThrow raises an SQLException on failure, such as a duplicate explicit _id,
        // instead of returning -1; on success it returns the new row id.
        long id =  db.insertOrThrow(tableName, null, v);

        return id;
    }

    /**
     * Builds one row from a record's field texts and inserts it under the given id; the baltic
     * argument is not read here.
     */
    public static void insertServiceFromTexts(Activity activity,
                                               DatabaseHelper dbh, long _id, String []t_arr, boolean baltic) {
        ContentValues v = new ContentValues();
        v.clear();

        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        try {
            // The caller's id is stored explicitly, so an id already present in the table makes
            // insertService throw.
            v.put(activity.getResources().getString(R.string.tc_id),
                    _id);

            // Each text is matched by its opening tag, and unknown tags are ignored; the value is
            // everything after the first '>' character, decoded.
            for (String t : t_arr) {
                if (t.startsWith(lt + "0" + gt)) {
                    v.put(activity.getResources().getString(R.string.tc_srvc_name),
                            StringCodec.decode(t.substring(t.indexOf(">") + 1, t.length())));
                } else if (t.startsWith(lt + "1" + gt)) {
                    v.put(activity.getResources().getString(R.string.tc_srvc_note),
                            StringCodec.decode(t.substring(t.indexOf(">") + 1, t.length())));
                } else if (t.startsWith(lt + "2" + gt)) {
                    // A value that does not parse as an integer throws, which the catch turns into
                    // v = null.
                    Integer iv = new Integer(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));
                    v.put(activity.getResources().getString(R.string.tc_srvc_is_default),
                            iv);
                } else if (t.startsWith(lt + "3" + gt)) {
                    Integer iv = new Integer(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));
                    v.put(activity.getResources().getString(R.string.tc_srvc_enabled),
                            iv);
                } else if (t.startsWith(lt + "4" + gt)) {
                    Integer iv = new Integer(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));
                    v.put(activity.getResources().getString(R.string.tc_srvc_charge_type),
                            iv);
                } else if (t.startsWith(lt + "5" + gt)) {
                    // The price is parsed as a double, mirroring field 5 in getServiceTexts.
                    Double dv = new Double(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));

                    v.put(activity.getResources().getString(R.string.tc_srvc_price),
                            dv);
                } else if (t.startsWith(lt + "6" + gt)) {
                    Integer iv = new Integer(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));

                    v.put(activity.getResources().getString(R.string.tc_srvc_charge_per),
                            iv);
                } else if (t.startsWith(lt + "7" + gt)) {
                    Integer iv = new Integer(StringCodec.decode(
                            t.substring(t.indexOf(">") + 1, t.length())));

                    v.put(activity.getResources().getString(R.string.tc_srvc_child_discount),
                            iv);
                }
            }
        } catch (Exception e) { v = null; }

        // Any exception while parsing drops the whole record silently; exceptions from the insert
        // itself are not caught here.
        if (v != null) insertService(v, activity, dbh);
    }

    /**
     * Returns true regardless of how many rows matched; v may hold only the columns to change.
     */
    public static boolean updateService
            (long serviceId, ContentValues v, Activity activity, DatabaseHelper dbh) {
        String tableName = activity.getResources().getString(R.string.db_tbl_service);

        String whereClause = "_id = ?";

        String []whereArgs = { "" + serviceId };

        SQLiteDatabase db = dbh.getWritableDatabase();

        db.update(tableName, v, whereClause, whereArgs);

        return true;
    }
}
