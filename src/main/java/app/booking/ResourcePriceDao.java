/*
 * Static data access for the resource price table; table and column names come from string
 * resources. getPriceValues reads one row by id into ContentValues holding name, price, resource
 * id and charge type. getPriceEntries and getPriceStrings first query the matching ids and then
 * call getPriceValues for each. getPriceStrings renders all rows as tagged export text, and
 * importPrices parses such lines back into one inserted row. getPriceSummary formats one
 * resource's prices as display lines, using a currency taken from the app configuration.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class ResourcePriceDao
{
    /**
     * Primary key column, used for all lookups by row id; unlike the other column names, it is a
     * literal rather than a string resource.
     */
    static String idColumn = "_id";


    /**
     * Returns true once the delete has run, whatever number of rows it removed.
     */
    public static boolean deleteAllPrices(Activity activity, DatabaseHelper dbHelper)
    {
        String dbTable = activity.getResources().getString(R.string.db_tbl_resourceprice);
        long res = dbHelper.getWritableDatabase().delete(dbTable, null, null);
        return res  >= 0;
    }

    /**
     * Removes every price row whose resource id column matches, and returns true however many rows
     * were removed.
     */
    public static boolean deletePricesForResource( long resourceId, Activity activity, DatabaseHelper dbHelper)
    {
        String dbTable = activity.getResources().getString(R.string.db_tbl_resourceprice);
        String whereClause = activity.getResources().getString(R.string.tc_rp_resource_id) + " = ?";
        String [] whereArgs =
                {
                        ""+resourceId
                };
        dbHelper.getWritableDatabase().delete(dbTable, whereClause, whereArgs);
        return true;
    }

    /**
     * Deletes at most one row, matched on the primary key, and always returns true.
     */
    public static boolean deletePrice (long priceId, Activity activity, DatabaseHelper dbHelper)
    {
        String dbTable = activity.getResources().getString(R.string.db_tbl_resourceprice);
        String whereClause = idColumn + " = ?";
        String [] whereArgs =
                {
                        ""+priceId
                };
        dbHelper.getWritableDatabase().delete(dbTable, whereClause, whereArgs);

        return true;
    }

    /**
     * Returns one export record per row, or null when the table is empty or no cursor comes back.
     * A record is the row marker, row id and gt, then four fields tagged 0 to 3 (name, price,
     * resource id, charge type). Each field is StringCodec-encoded between an opening and a
     * closing tag, and the record ends with ndr.
     */
    public static ArrayList<String> getPriceStrings( Context context, DatabaseHelper dbHelper  )
    {
        ArrayList<String> priceList = new ArrayList<String>();

        String dbTable = context.getResources().getString(R.string.db_tbl_resourceprice);

        String[] dbColumns = { idColumn };
        String sortOrder = null;

        // Only ids are fetched here; each full row is reread by id, so n rows take n + 1 queries.
        Cursor cursor = dbHelper.getReadableDatabase().query(dbTable,  dbColumns, null, null, null, null, sortOrder, null);

        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        String ltt = context.getResources().getString(R.string.ltt);
        String a22f = context.getResources().getString(R.string.a22f);
        String nltt = context.getResources().getString(R.string.nltt);

        String priceStr = "";

        int iter = 0;
        if (cursor != null && cursor.moveToFirst())
        {

            // The three header strings go only on the first record, because listStr is reset to
            // empty after each row is added.
            String listStr =  ltt + a22f + nltt;
            do {
                Long rowID = new Long ( cursor.getLong( cursor.getColumnIndex(idColumn ) ));

                listStr = listStr + dr + rowID + gt;

                ContentValues values = getPriceValues( rowID,  context, dbHelper);

                IdValuePair priceItem = new IdValuePair ( rowID, values );

                // The "" + prefix turns each value into text before encoding; a price of 12.5
                // becomes "12.5" and a missing name becomes "null".
                priceStr = lt + "0" + gt + StringCodec.encode(""+priceItem.getValues().getAsString(context.getResources().getString(R.string.tc_rp_name))) + nlt + "0" + gt;
                listStr = listStr + priceStr;
                priceStr = lt + "1" + gt + StringCodec.encode(""+priceItem.getValues().getAsDouble(context.getResources().getString(R.string.tc_rp_price))	) + nlt + "1" + gt;
                listStr = listStr + priceStr;
                priceStr = lt + "2" + gt + StringCodec.encode(""+priceItem.getValues().getAsLong(context.getResources().getString(R.string.tc_rp_resource_id))	) + nlt + "2" + gt;
                listStr = listStr + priceStr;
                priceStr = lt + "3" + gt + StringCodec.encode(""+priceItem.getValues().getAsInteger(context.getResources().getString(R.string.tc_rp_charge_type))) + nlt + "3" + gt;
                listStr = listStr + priceStr;
                listStr = listStr +  ndr;

                // iter always equals the list size at this point, so this appends.
                priceList.add(iter ++, listStr);
                listStr = "";
            }
            while (cursor.moveToNext());

        }
        else
        {
            // empty table - nothing to export
            priceList = null;
        }

        if (cursor != null)
            cursor.close();

        return priceList;
    }


    /**
     * Reads the four price columns of the first row with this id into ContentValues keyed by the
     * same column names, or returns null if no row matches.
     */
    public static ContentValues getPriceValues(long rowID, Context context, DatabaseHelper dbHelper)
    {
        ContentValues resValues = new ContentValues();

        String dbTable = context.getResources().getString(R.string.db_tbl_resourceprice);
        String[] dbColumns = { "*" };
        String selection = idColumn + " = ?";

        String [] selectionArgs =
                {
                        ""+rowID
                };

        Cursor cursor = dbHelper.getReadableDatabase().query(dbTable, dbColumns,  selection, selectionArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst())
        {
            resValues.put	( context.getResources().getString(R.string.tc_rp_name), 	cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rp_name)))	);
            resValues.put	( context.getResources().getString(R.string.tc_rp_price), 	cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rp_price)))	);
            resValues.put	( context.getResources().getString(R.string.tc_rp_resource_id), 	cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rp_resource_id)))	);
            resValues.put	( context.getResources().getString(R.string.tc_rp_charge_type), 	cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rp_charge_type)))	);
        }

        else
        {
            resValues = null;
        }

        if (cursor != null)
            cursor.close();

        return resValues;
    }

    /**
     * Returns the full rows of one resource's prices; if none match it returns an empty list, not
     * null.
     */
    public static ArrayList<IdValuePair> getPriceEntries( long resourceId, Context context, DatabaseHelper dbHelper )
    {
        ArrayList<IdValuePair> priceList = new ArrayList<IdValuePair>();

        String dbTable = context.getResources().getString(R.string.db_tbl_resourceprice);

        String[] dbColumns = { idColumn };
        String selection = context.getResources().getString(R.string.tc_rp_resource_id) + " = ?";
        String [] selectionArgs =
                {
                        ""+resourceId
                };

        // The charge type column name is used as the ORDER BY clause, which sorts ascending by
        // default, so -9998 comes before -9995.
        String sortOrder = context.getResources().getString(R.string.tc_rp_charge_type);

        Cursor cursor = dbHelper.getReadableDatabase().query(dbTable,  dbColumns, selection, selectionArgs, null, null, sortOrder, null);

        int iter = 0;

        if (cursor != null && cursor.moveToFirst())
        {

            do {
                Long rowID = new Long ( cursor.getLong( cursor.getColumnIndex(idColumn ) ));

                ContentValues values = getPriceValues(rowID, context, dbHelper);

                IdValuePair priceItem = new IdValuePair ( rowID, values );

                priceList.add(iter ++, priceItem);

            }
            while (cursor.moveToNext());

        }

        if (cursor != null)
            cursor.close();

        return priceList;
    }


    /**
     * Builds one line per price of the resource from its name, price, currency and, for the four
     * known charge codes, a unit label, with lines joined by newlines; returns an empty string
     * when there are no prices.
     */
    public static String getPriceSummary( long resourceId, Context context, DatabaseHelper dbHelper)
    {
        DatabaseInitializer dbInitializer =new DatabaseInitializer(context);
        // The currency is the first token of the trimmed payment-units setting, split at commas or
        // spaces; for "EUR, USD" this gives "EUR".
        String currency = dbInitializer.getConfigValue(context.getResources().getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        // With this leading space plus the " " added at the join below, two spaces separate price
        // from currency, as in "Court  /  12.5  EUR".
        currency = " " + currency;

        ArrayList<IdValuePair> priceRows = getPriceEntries(resourceId, context, dbHelper);

        String priceStr = "";
        for (int i=0; i< priceRows.size(); i++)
        {
            // A newline goes only between entries, so the result has no trailing line break.
            if (!priceStr.isEmpty())
                priceStr = priceStr  + "\n";


            priceStr = priceStr + priceRows.get(i).getValues().getAsString(context.getResources().getString(R.string.tc_rp_name));

            priceStr = priceStr + "  /  " + priceRows.get(i).getValues().getAsString(context.getResources().getString(R.string.tc_rp_price)) + " " + currency;

            // charge type codes
            switch (priceRows.get(i).getValues().getAsInteger(context.getResources().getString(R.string.tc_rp_charge_type)))
            {
                // Each case appends the label from its named string resource; charge codes other
                // than these four add no label to the line.
                case -9998:
                    priceStr = priceStr + "  /  " + context.getResources().getString(R.string.text_chargePerHour);
                    break;
                case -9997:
                    priceStr = priceStr + "  /  " + context.getResources().getString(R.string.text_chargePerDay);
                    break;
                case -9995:
                    priceStr = priceStr + "  /  " + context.getResources().getString(R.string.text_chargePerHourPerson);
                    break;
                case -9996:
                    priceStr = priceStr + "  /  " + context.getResources().getString(R.string.text_chargePerDayPerson);
                    break;
            }
        }

        return priceStr;
    }

    /**
     * insertOrThrow raises an SQLException on failure instead of returning -1, so callers get
     * either the new row id or an exception.
     */
    public static long insertPrice(ContentValues values, Activity activity, DatabaseHelper dbHelper)
    {
        String dbTable = activity.getResources().getString(R.string.db_tbl_resourceprice);
        long rowID = dbHelper.getWritableDatabase().insertOrThrow(dbTable, null, values);

        return rowID;
    }

    /**
     * Parses the lines of one exported price record and inserts them as a new row. A line is
     * matched by its opening tag, 0 to 3. Its value is everything after the first '>' character,
     * decoded with StringCodec. Lines tagged 4, and any other lines, are ignored.
     */
    public static void importPrices(Activity activity, DatabaseHelper dbHelper, long resourceId, String[] lines, boolean safe)
    {
        ContentValues priceValues = new ContentValues();

        try {

            String lt = activity.getResources().getString(R.string.lt);

            String gt = activity.getResources().getString(R.string.gt);


            priceValues.put(idColumn, resourceId);


            for (String line : lines) {
                if (line.startsWith(lt + "0" + gt))
                    priceValues.put(activity.getResources().getString(R.string.tc_rp_name), StringCodec.decode(line.substring(line.indexOf(">") + 1, line.length())));
                else if (line.startsWith(lt + "1" + gt))
                    priceValues.put(activity.getResources().getString(R.string.tc_rp_price), new Double(StringCodec.decode(line.substring(line.indexOf(">") + 1, line.length()))));
                else if (line.startsWith(lt + "2" + gt))
                    priceValues.put(activity.getResources().getString(R.string.tc_rp_resource_id), new Long(StringCodec.decode(line.substring(line.indexOf(">") + 1, line.length()))));
                else if (line.startsWith(lt + "3" + gt))
                    priceValues.put(activity.getResources().getString(R.string.tc_rp_charge_type), new Integer(StringCodec.decode(line.substring(line.indexOf(">") + 1, line.length()))));
                else if (line.startsWith(lt + "4" + gt)) {
                }
            }

        }
        catch (Exception ex) {
            // Any parse failure, such as non-numeric price text, drops the whole record, so no
            // partial row is inserted.
            priceValues = null;
        }


        // An exception from the insert is outside the try block above and reaches the caller.
        if (priceValues != null)
            insertPrice( priceValues, activity, dbHelper);



    }



    /**
     * Overwrites the given columns of the row with this id, and returns true whether or not a row
     * matched.
     */
    public static boolean updatePrice(long rowID, ContentValues values, Activity activity, DatabaseHelper dbHelper)
    {
        String dbTable = activity.getResources().getString(R.string.db_tbl_resourceprice);
        String where =  idColumn + " = ?";
        String [] whereArgs =
                {
                        ""+rowID
                };

        dbHelper.getWritableDatabase().update(dbTable, values, where, whereArgs);

        return true;
    }





}
