/*
 * Reads and updates the servant table, where each group row carries a colour slot id (const id), a
 * surname, a name, an availability flag and a default flag. Every read goes through query, which
 * copies each row into ContentValues keyed by the column names from resources, ordered by _id. The
 * map builders each make one full read and key their results by group _id. Colour lookups turn a
 * row's const id into a drawable by matching it against the slot values held in resources. Many
 * public methods are other names that return exactly another method's result.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reservation/customer groups (the servant table), each tied to one of 15 colour slots by its
 * const id.
 */
public class GroupColorRepository {

    /**
     * These are resource ids of integers, not the slot values; getColorResource reads each value
     * at lookup time. Position i here pairs with position i of BACKGROUNDS, so both arrays must
     * keep the same length and order.
     */
    private static final int[] CONST_IDS = {R.integer.SERVANT1_CONST_ID, R.integer.SERVANT2_CONST_ID,
            R.integer.SERVANT3_CONST_ID, R.integer.SERVANT4_CONST_ID, R.integer.SERVANT5_CONST_ID,
            R.integer.SERVANT6_CONST_ID, R.integer.SERVANT7_CONST_ID, R.integer.SERVANT8_CONST_ID,
            R.integer.SERVANT9_CONST_ID, R.integer.SERVANT10_CONST_ID, R.integer.SERVANT11_CONST_ID,
            R.integer.SERVANT12_CONST_ID, R.integer.SERVANT13_CONST_ID, R.integer.SERVANT14_CONST_ID,
            R.integer.SERVANT15_CONST_ID};
    /**
     * Selector drawables of the 15 slots, in the order of CONST_IDS.
     */
    private static final int[] BACKGROUNDS = {R.drawable.service1_selector, R.drawable.service2_selector,
            R.drawable.service3_selector, R.drawable.service4_selector, R.drawable.service5_selector,
            R.drawable.service6_selector, R.drawable.service7_selector, R.drawable.service8_selector,
            R.drawable.service9_selector, R.drawable.service10_selector, R.drawable.service11_selector,
            R.drawable.service12_selector, R.drawable.service13_selector, R.drawable.service14_selector,
            R.drawable.service15_selector};

    /** One group: _id, const_id, surname, name, available, is_default; null when there is none. */
    public static ContentValues getGroupValues(long id, Context context, DatabaseHelper dbHelper) {
        // The id is bound as a string argument, and _id is unique, so the list holds zero or one
        // row.
        ArrayList<IdValuePair> rows = query(context, dbHelper, "_id = ?", new String[]{"" + id});
        return rows.isEmpty() ? null : rows.get(0).getValues();
    }

    /**
     * Other names for getGroupValues.
     */
    public static ContentValues getGroup(long id, Context context, DatabaseHelper dbHelper) { return getGroupValues(id, context, dbHelper); }
    public static ContentValues findGroup(long id, Context context, DatabaseHelper dbHelper) { return getGroupValues(id, context, dbHelper); }
    public static ContentValues loadRow(long id, Context context, DatabaseHelper dbHelper) { return getGroupValues(id, context, dbHelper); }

    /** Background drawable of a colour slot (SERVANTn_CONST_ID); 0 for an unknown slot. */
    public static int getColorResource(Context context, int constId) {
        // Scans the 15 slots, comparing each resource integer to constId. For example, if
        // SERVANT3_CONST_ID resolves to constId, index 2 matches and service3_selector is
        // returned. If two resources share a value, the first slot wins.
        for (int i = 0; i < CONST_IDS.length; i++)
            if (context.getResources().getInteger(CONST_IDS[i]) == constId)
                return BACKGROUNDS[i];
        // 0 is not a valid resource id, so callers can test the result against it.
        return 0;
    }

    /**
     * Other names for getColorResource.
     */
    public static int getServantColorRes(Context context, int constId) { return getColorResource(context, constId); }
    public static int getBackgroundResource(Context context, int constId) { return getColorResource(context, constId); }
    public static int getGroupBackground(Context context, int constId) { return getColorResource(context, constId); }
    public static int groupBackground(Context context, int constId) { return getColorResource(context, constId); }
    public static int getColorForId(Context context, int constId) { return getColorResource(context, constId); }

    /** Group _id to its background drawable, for every group. */
    public static HashMap<Long, Integer> getGroupBackgrounds(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, Integer> map = new HashMap<>();
        // A group whose const id matches no slot maps to 0.
        for (IdValuePair g : listGroups(context, dbHelper))
            map.put(g.getId(), getColorResource(context, g.getValues().getAsInteger(context.getString(R.string.tc_servant_const_id))));
        return map;
    }

    /**
     * Other names for getGroupBackgrounds.
     */
    public static HashMap<Long, Integer> getGroupColors(Context context, DatabaseHelper dbHelper) { return getGroupBackgrounds(context, dbHelper); }
    public static HashMap<Long, Integer> getGroupBackgroundMap(Context context, DatabaseHelper dbHelper) { return getGroupBackgrounds(context, dbHelper); }
    public static HashMap<Long, Integer> loadColorByGroup(Context context, DatabaseHelper dbHelper) { return getGroupBackgrounds(context, dbHelper); }

    /** Group _id to its colour slot. */
    public static HashMap<Long, Integer> getGroupConstIds(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, Integer> map = new HashMap<>();
        // Values are the stored const ids, not drawables; pass one to getColorResource to get its
        // background.
        for (IdValuePair g : listGroups(context, dbHelper))
            map.put(g.getId(), g.getValues().getAsInteger(context.getString(R.string.tc_servant_const_id)));
        return map;
    }

    /** Group _id to its label, surname and name joined as the screens show them. */
    public static HashMap<Long, String> getGroupLabels(Context context, DatabaseHelper dbHelper) {
        HashMap<Long, String> map = new HashMap<>();
        // Surname and name are joined with no separator, so "Smith" and "Ann" give "SmithAnn". A
        // null column becomes the text "null".
        for (IdValuePair g : listGroups(context, dbHelper))
            map.put(g.getId(), g.getValues().getAsString(context.getString(R.string.tc_servant_surname))
                    + g.getValues().getAsString(context.getString(R.string.tc_servant_name)));
        return map;
    }

    public static HashMap<Long, String> loadGroupNames(Context context, DatabaseHelper dbHelper) { return getGroupLabels(context, dbHelper); }

    /** All groups in table order. */
    public static ArrayList<IdValuePair> listGroups(Context context, DatabaseHelper dbHelper) {
        // No filter, so every row comes back in the _id order set by query.
        return query(context, dbHelper, null, null);
    }

    public static ArrayList<IdValuePair> getServantEntries(Context context, DatabaseHelper dbHelper) { return listGroups(context, dbHelper); }

    /** The default group (see saveSelectedGroup), else the first one; null without groups. */
    public static ContentValues getFirstGroup(Activity activity, DatabaseHelper dbHelper) {
        // Keeps the first row seen, to return when no row carries the default flag.
        ContentValues first = null;
        for (IdValuePair g : listGroups(activity, dbHelper)) {
            // Any positive is_default counts. The scan stops at the first such row in _id order,
            // so if several rows are flagged, the lowest _id wins.
            if (g.getValues().getAsInteger(activity.getString(R.string.tc_servant_is_default)) > 0)
                return g.getValues();
            if (first == null)
                first = g.getValues();
        }
        return first;
    }

    /** Makes this group the default one. */
    public static void saveSelectedGroup(Activity activity, DatabaseHelper dbHelper, long id) {
        String isDefault = activity.getString(R.string.tc_servant_is_default);
        ContentValues cv = new ContentValues();
        // Clears the flag on every row that has one, so that at most one row holds it after the
        // next update. If no row has the given id, no group is left flagged, and getFirstGroup
        // then falls back to the first group.
        cv.put(isDefault, 0);
        dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_servant), cv, isDefault + " <> ?", new String[]{"0"});
        // The same ContentValues is reused; put replaces the 0 with 1 under the same key.
        cv.put(isDefault, 1);
        dbHelper.getWritableDatabase().update(activity.getString(R.string.db_tbl_servant), cv, "_id = ?", new String[]{"" + id});
    }

    private static ArrayList<IdValuePair> query(Context context, DatabaseHelper dbHelper, String where, String[] args) {
        ArrayList<IdValuePair> groups = new ArrayList<>();
        String[] columns = {"_id", context.getString(R.string.tc_servant_const_id), context.getString(R.string.tc_servant_surname),
                context.getString(R.string.tc_servant_name), context.getString(R.string.tc_servant_available),
                context.getString(R.string.tc_servant_is_default)};
        // The _id order is why "first" in getFirstGroup means the lowest _id.
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_servant), columns,
                where, args, null, null, "_id");
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Values are copied by column position, which follows the order of the columns array.
            // Reordering that array means changing these getters with it.
            cv.put(columns[0], c.getLong(0));
            cv.put(columns[1], c.getInt(1));
            cv.put(columns[2], c.getString(2));
            cv.put(columns[3], c.getString(3));
            cv.put(columns[4], c.getInt(4));
            cv.put(columns[5], c.getInt(5));
            groups.add(new IdValuePair(c.getLong(0), cv));
        }
        // The cursor is closed once every row is copied; the returned list does not depend on it.
        c.close();
        return groups;
    }
}
