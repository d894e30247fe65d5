/*
 * Reads servant rows from the database: the default servant's id, one servant's values by id, and
 * a list of names. Each method opens its own DatabaseHelper and takes table and column names from
 * string resources. Each closes the cursor and helper before returning, so no connection is held
 * between calls.
 */
package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.dds2.free.R;

public class ServantDao {

	/**
	 * Returns the _id of the first row whose default column equals "1", or -1 when there is none.
	 * With several default rows, the first one the cursor returns wins, since no order is
	 * requested.
	 */
	public static long getDefaultServantId(Context context) {
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		final String table = context.getResources().getString(R.string.db_tbl_servant);
		final String id = context.getResources().getString(R.string.tc_servant_is_default);
		final String[] columns = new String[] {
				"_id",
				context.getResources().getString(R.string.tc_servant_is_default),
				context.getResources().getString(R.string.tc_servant_const_id)
		};
		final String filter = context.getResources().getString(R.string.tc_servant_is_default)
				+ " = ?";
		final String[] filterParams = new String[] {
				"1"
		};
		SQLiteDatabase db   = mDbHelper.getReadableDatabase();
		Cursor c = db.query(table, columns, filter, filterParams, null, null, null, null);
		
		long result = -1;
		if (c.moveToFirst()) {
			// The id is read with getInt and widened to long.
			result = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		mDbHelper.close();

		return result;
	}

	/**
	 * Returns an empty ContentValues, not null, when no row has this id, so callers should check
	 * its size. Every value except _id is stored as a string, including the default flag.
	 */
	public static ContentValues getServantValues(Context context, long id) {
		ContentValues servantValues = new ContentValues();

		final String table = context.getResources().getString(R.string.db_tbl_servant);
		final String[] columns = new String[] {
				"_id",
				context.getResources().getString(R.string.tc_servant_const_id),
				context.getResources().getString(R.string.tc_servant_surname),
				context.getResources().getString(R.string.tc_servant_name),
				context.getResources().getString(R.string.tc_servant_is_default)
		};
		final String[] filterParams = new String[] {
			id + ""
		};
		
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		SQLiteDatabase db   = mDbHelper.getReadableDatabase();		
		Cursor c = db.query(table, columns, "_id = ?", filterParams, null, null, null, null);
		
		if (c.moveToFirst()) {
			servantValues.put("_id", c.getInt(c.getColumnIndex("_id")));
			servantValues.put(context.getResources().getString(R.string.tc_servant_const_id),
					c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_surname),
					c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_name),
					c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			servantValues.put(context.getResources().getString(R.string.tc_servant_is_default),
					c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
		} 
		c.close();
		mDbHelper.close();
		
		return servantValues;
	}

	/**
	 * Maps each _id to "surname name" and marks as selected the name of a row with a positive
	 * default flag. If several rows qualify, the last one read wins. selectedId stays at -1 here.
	 */
	public static ServantMap<Long, String> getServantNames(Context context) {
		ServantMap<Long, String> sNames = new ServantMap<Long, String>();

		final String table = context.getResources().getString(R.string.db_tbl_servant);
		final String[] columns = new String[] {
			"_id", 
			context.getResources().getString(R.string.tc_servant_name),
			context.getResources().getString(R.string.tc_servant_surname),
			context.getResources().getString(R.string.tc_servant_is_default),
			context.getResources().getString(R.string.tc_servant_available),
			context.getResources().getString(R.string.tc_servant_const_id)
		};
				
		DatabaseHelper mDbHelper = new DatabaseHelper(context);
		SQLiteDatabase db   = mDbHelper.getReadableDatabase();		
		Cursor c = db.query(table, columns, null, null, null, null, null, null);

		if (c.moveToFirst()){
			Long defSid = new Long(0);
			do {
				String sName = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname)))
								+ " "
								+ c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_name)));
				sNames.put(c.getLong(c.getColumnIndex("_id")),
						sName);
				if( c.getInt(c.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))) > 0 )
					sNames.setSelectedName(sName);
			} while(c.moveToNext());
		} 
		c.close();
		mDbHelper.close();
			
		return sNames;
	}


}
