/*
 * Reads customers from the user table through one private query, which turns each cursor row into
 * an IdValuePair of its _id and a ContentValues keyed by the column names held in string
 * resources. getUser takes the first row that matches an id. getContactName formats a name from
 * that row, and getParticipantNames calls both for each id of a comma-separated list. The one-line
 * wrappers pass their arguments on unchanged. The list methods return rows sorted by surname, then
 * name, ignoring case.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

/**
 * Customers (the user table). Also known to callers as ContactRepository.
 */
public class UserRepository {

    /** One customer: surname, name, tel_no, email, group_id; null when there is no such row. */
    public static ContentValues getUser(long id, Context context, DatabaseHelper dbHelper) {
        // The id is bound as a string argument to "_id = ?", and the first row of the sorted
        // result is used.
        ArrayList<IdValuePair> rows = query(context, dbHelper, "_id = ?", new String[]{"" + id});
        // An empty list means that no row matched, so callers get null instead of an empty
        // ContentValues.
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    /**
     * These six wrappers and getUser behave the same, including the null result for a missing row.
     */
    public static ContentValues getUserValues(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }
    public static ContentValues getUserDetails(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }
    public static ContentValues getUserRecord(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }
    public static ContentValues findUserRecord(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }
    public static ContentValues findUser(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }
    public static ContentValues getContact(long id, Context context, DatabaseHelper dbHelper) { return getUser(id, context, dbHelper); }

    /**
     * Style 0: surname (the [fname] text), 1: name (the [name] text), 2: "surname name" (the
     * space only after a non-empty surname), as EmployeeDb.formatName. "" for a missing customer.
     */
    public static String getContactName(Context context, DatabaseHelper dbHelper, long id, int style) {
        // Each call runs a fresh query and caches nothing, so a caller formatting several styles
        // for one id queries once per call.
        ContentValues user = getUser(id, context, dbHelper);
        if (user == null)
            return "";
        String surname = user.getAsString(context.getString(R.string.tc_user_surname));
        String name = user.getAsString(context.getString(R.string.tc_user_name));
        if (style == 0)
            return surname;
        if (style == 1)
            return name;
        // Style 2 example: surname "Smith" and name "Ann" give "Smith Ann", and surname "" gives
        // "Ann". Any style other than 0 or 1 takes this path.
        return surname.isEmpty() ? name : surname + " " + name;
    }

    /**
     * Each of these wrappers returns exactly what getContactName returns for the same arguments.
     */
    public static String getUserName(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }
    public static String formatUserName(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }
    public static String getNameVariant(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }
    public static String getUserDisplayName(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }
    public static String getUserNamePart(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }
    public static String formatContactName(Context context, DatabaseHelper dbHelper, long id, int style) { return getContactName(context, dbHelper, id, style); }

    /** "4,9" gives "Name A, Name B"; unknown or unparsable ids are left out. */
    public static String getParticipantNames(Context context, DatabaseHelper dbHelper, String idList) {
        // A null list gives "", the same as a list in which no id resolves.
        String names = "";
        if (idList == null)
            return names;
        // Parts are trimmed before parsing, so "4, x ,,9" tries "4", skips "x" and "", and then
        // tries "9". Duplicate ids are not merged, so "4,4" lists that name twice.
        for (String part : idList.split(",")) {
            long id;
            try {
                id = Long.parseLong(part.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // The existence check and the name lookup query separately, so each known id costs two
            // queries. The ", " separator goes only before the second and later names.
            if (getUser(id, context, dbHelper) != null)
                names += (names.isEmpty() ? "" : ", ") + getContactName(context, dbHelper, id, 2);
        }
        return names;
    }

    /**
     * These wrappers return exactly what getParticipantNames returns.
     */
    public static String getPersonNames(Context context, DatabaseHelper dbHelper, String idList) { return getParticipantNames(context, dbHelper, idList); }
    public static String resolveNames(Context context, DatabaseHelper dbHelper, String idList) { return getParticipantNames(context, dbHelper, idList); }
    public static String resolveContactIds(Context context, DatabaseHelper dbHelper, String idList) { return getParticipantNames(context, dbHelper, idList); }

    /** All customers, by surname and name. */
    public static ArrayList<IdValuePair> listUsers(Context context, DatabaseHelper dbHelper) {
        // A null selection with null arguments selects the whole table.
        return query(context, dbHelper, null, null);
    }

    /**
     * This wrapper returns the same list as listUsers(context, dbHelper).
     */
    public static ArrayList<IdValuePair> loadUsers(Context context, DatabaseHelper dbHelper) { return listUsers(context, dbHelper); }

    /** Customers of one group; -9999 = all. */
    public static ArrayList<IdValuePair> listUsers(long groupId, Context context, DatabaseHelper dbHelper) {
        // Only the exact value -9999 means all customers. Every other value, including other
        // negatives, filters on group_id equality.
        if (groupId == -9999)
            return listUsers(context, dbHelper);
        return query(context, dbHelper, context.getString(R.string.tc_user_group_id) + " = ?", new String[]{"" + groupId});
    }

    /** Called before a reservation's menu action; customers live only in this table, so nothing to do. */
    public static void syncUser(Long userId, Activity activity, DatabaseHelper dbHelper) {
    }

    /** Called when the calendar starts; nothing to do, as for syncUser. */
    public static void refreshUsers(Activity activity, DatabaseHelper dbHelper) {
    }

    /**
     * The projection order fixes the cursor indexes 0 to 5 that are read below. The column names
     * are read from resources on each call.
     */
    private static ArrayList<IdValuePair> query(Context context, DatabaseHelper dbHelper, String where, String[] args) {
        ArrayList<IdValuePair> users = new ArrayList<>();
        String surname = context.getString(R.string.tc_user_surname);
        String name = context.getString(R.string.tc_user_name);
        String tel = context.getString(R.string.tc_user_tel_no);
        String email = context.getString(R.string.tc_user_email);
        String group = context.getString(R.string.tc_user_group_id);
        // With COLLATE NOCASE on both keys, "adams" sorts before "Baker", and rows with the same
        // surname are ordered by name.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_user),
                new String[]{"_id", surname, name, tel, email, group}, where, args, null, null,
                surname + " COLLATE NOCASE, " + name + " COLLATE NOCASE");
        // The cursor starts before the first row, so an empty result skips the loop and returns an
        // empty list.
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put(surname, c.getString(1));
            cv.put(name, c.getString(2));
            cv.put(tel, c.getString(3));
            cv.put(email, c.getString(4));
            cv.put(group, c.getLong(5));
            users.add(new IdValuePair(c.getLong(0), cv));
        }
        // The cursor is closed before returning. The list holds only values copied out of it.
        c.close();
        return users;
    }
}
