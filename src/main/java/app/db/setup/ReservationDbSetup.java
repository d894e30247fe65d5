/*
 * Brings an existing reservations database up to the current schema and defaults in place. It
 * creates missing tables, adds missing columns, inserts config rows that have no value yet and
 * rewrites message templates that still use the old duration placeholder. createDatabase is the
 * single entry point and runs these steps in a fixed sequence between disabling and re-enabling
 * triggers through DbTriggers. Each helper checks the current state before changing it, so running
 * the sequence again keeps existing tables, columns and stored config values. All table and column
 * names come from string resources resolved through the given Context.
 */
package app.db.setup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import app.booking.DatabaseHelper;
import app.booking.DbTriggers;
import app.booking.DatabaseInitializer;

public class ReservationDbSetup {

	/**
	 * Reads the parameter through DatabaseInitializer first, so an existing value, even an empty
	 * one, is kept and only a null result leads to an insert. Returns true on every path; a failed
	 * insert surfaces as the exception from insertOrThrow rather than as false.
	 */
	private boolean insertConfigParam(final Context context, final DatabaseHelper dbHelper, final String paramName, final String paramValue )
	{
		if ( DatabaseInitializer.readConfigValue(context, paramName) == null )
			// insert default values for template if not found
		{
			String tblConfig = context.getString(R.string.db_tbl_config);
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put(context.getString(R.string.tc_cfg_param_name), paramName);
			cv.put( context.getString(R.string.tc_cfg_param_value), paramValue);
			dbHelper.getWritableDatabase()
			.insertOrThrow(
					tblConfig,
					null,
					cv);
		}
		return true;
	}

	/**
	 * Returns false only when the table was judged missing and its CREATE statement then threw; an
	 * existing table or a successful create gives true.
	 */
	private boolean createTableIfMissing(final Context context,
										 final DatabaseHelper dbHelper,
										 final String tableName,
										 final String createSql) {
		boolean tableExists = false;
		try {
			// Existence probe: a one-row query on _id throws when the table is absent, leaving
			// tableExists false, and any other failure of this query is treated the same way.
			Cursor c = dbHelper.getWritableDatabase().query(tableName, new String[]{"_id"}, "", new String[]{}, "", "", "", "1");
			try {
				c.close();
			} catch (Exception ce) {}
			tableExists = true;
		} catch (Exception e) {}
		if (!tableExists) {
			try {
				dbHelper.getWritableDatabase().execSQL(createSql);
			} catch (Exception ce) {
				return false;
			}
		}
		return true;
	}

	private boolean addColumnIfMissing(final Context context,
									   final DatabaseHelper dbHelper,
									   final String tableName,
									   final String columnName,
									   final String columnType,
									   final String defaultValue) {
		Cursor cExists = dbHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
		// the column is only added when the table info lists columns and none of them matches
		boolean columnExists = true;
		if (cExists != null && cExists.moveToFirst()) {
			columnExists = false;
			do {
				if (cExists.getString(1).equals(columnName)) {
					columnExists = true;
					break;
				}
			} while (cExists.moveToNext());
		}
		if (!columnExists) {
			dbHelper.getWritableDatabase().execSQL(
					"ALTER TABLE " + tableName + " ADD COLUMN "
							+ columnName + " " + columnType + " DEFAULT " + defaultValue);
		}
		if (cExists != null) cExists.close();
		return true;
	}

	/**
	 * For each of the six template parameters, String.replace swaps every occurrence of the old
	 * duration placeholder for the new one, and the result is written back with an UPDATE keyed on
	 * the parameter name. A template that is missing, empty or already free of the old placeholder
	 * is left untouched, so a second run changes nothing.
	 */
	private void migrateDurationTemplates(final Context context, final DatabaseHelper dbHelper) {
		String tblConfig = context.getString(R.string.db_tbl_config);
		ContentValues cv = new ContentValues();
		String whereUpdate = context.getString(R.string.tc_cfg_param_name) + " = ?";
		int[] templateParamIds = {
				R.string.appCfg_msgSimpleTemplate,
				R.string.appCfg_msgExtTemplate,
				R.string.appCfg_msgRmdTemplate,
				R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
				R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate,
				R.string.appCfg_msg2employeeOnRsvActionTemplate
		};
		for (int templateParamId : templateParamIds) {
			String paramName = context.getString(templateParamId);
			String templateValue = DatabaseInitializer.readConfigValue(context, paramName);
			if (templateValue != null && !templateValue.isEmpty()
					&& templateValue.contains(context.getString(R.string.smsPattern_duration_old))) {
				String migratedValue = templateValue.replace(
						context.getString(R.string.smsPattern_duration_old),
						context.getString(R.string.smsPattern_duration)
				);
				String[] whereArgs = new String[]{paramName};
				cv.clear();
				cv.put(context.getString(R.string.tc_cfg_param_value), migratedValue);
				dbHelper.getWritableDatabase().update(tblConfig, cv, whereUpdate, whereArgs);
			}
		}
	}

	public void createDatabase( final Context context, final DatabaseHelper dbHelper )
	{
		// Triggers are switched off with 0 while the schema is altered and switched back on with 1
		// as the final step.
		DbTriggers.setTriggersEnabled(context, dbHelper, 0);

		String sql = "";
		createTableIfMissing(context, dbHelper,
			context.getString(R.string.tbl_reminder),
			"CREATE TABLE " + context.getString(R.string.tbl_reminder)
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ context.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1,"
					+ context.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1,"
					+ context.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0,"
					+ context.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )");

		addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_todotask),
			context.getString(R.string.tc_todotask_reminder_mode),
			"INTEGER",
			"-1");
		addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_resource),
			context.getString(R.string.tc_res_isGroupSeparator),
			"INTEGER",
			"0");

			// insert default values for template 'msg2employeeOnRsvAction' if not found
			insertConfigParam(context, dbHelper, context.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate), context.getString(R.string.msgText_employeeMessage_default));
			// Stored as the string "0" only when the setting is absent; an existing value is not
			// overwritten.
			insertConfigParam(context, dbHelper, context.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction), "0");

			sql = "CREATE TABLE " + context.getString(R.string.tbl_timeline)
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ context.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0,"
					+ context.getString(R.string.tc_tmln_ts) + "  DATE DEFAULT 0,"
					+ context.getString(R.string.tc_tmln_title) + " TEXT DEFAULT '',"
					+ context.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";
		createTableIfMissing(context, dbHelper,
				context.getString(R.string.tbl_timeline), sql);

		addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_history),
				context.getString(R.string.tc_hist_rsv_id),
				"INTEGER",
				"0");

		sql = "CREATE TABLE " + context.getString(R.string.tbl_history_rsv_service)
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ context.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0,"
				+ context.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0,"
				+ context.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT '',"
				+ context.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0,"
				+ context.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";
		createTableIfMissing(context, dbHelper,
				context.getString(R.string.tbl_history_rsv_service), sql);

		sql = "CREATE TABLE " + context.getString(R.string.tbl_history_cu_rsv)
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ context.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0,"
				+ context.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0,"
				+ context.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )";
		createTableIfMissing(context, dbHelper,
				context.getString(R.string.tbl_history_cu_rsv), sql);

		// set label type = DEFAULT if not configured yet
		insertConfigParam(context, dbHelper, context.getString(R.string.appCfg_webCal_labelType),
							context.getString(R.string.text_labelType_DEFAULT)	);

		addColumnIfMissing(context, dbHelper, context.getString(R.string.db_tbl_history),
				context.getString(R.string.tc_hist_rsv_end_task),
				"INTEGER",
				"0");

		// Runs after the config inserts above, so the default employee-message template added at
		// first setup also passes through the placeholder migration.
		migrateDurationTemplates(context, dbHelper);

		// Backup directory relocation runs after all schema and config steps, while triggers are
		// still disabled.
		DatabaseInitializer.relocateBackupDirSilently(context, dbHelper);
		DbTriggers.setTriggersEnabled(context, dbHelper, 1);
	}
}
