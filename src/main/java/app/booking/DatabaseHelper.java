/*
 * Opens reservations.db and, on the first open of each file path in the process, runs the extra
 * setup steps once the open returns. getWritableDatabase and getReadableDatabase both call super
 * and then prepare, so whichever is called first triggers the steps. The static set preparedFiles
 * is shared by every instance, so the steps run once per path per process, however many helpers
 * are made. onCreate builds each table with create, which turns pairs of column resource and SQL
 * type into a CREATE TABLE statement, then seeds the settings rows and the groups.
 */
package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.setup.ReservationDbSetup;

import gmin.app.reservations.dds2.free.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's one database. onCreate makes the base tables and the settings and groups a fresh
 * install needs. The first open in a process also runs the change-tracking and upgrade steps
 * (DbTriggers, ReservationDbSetup): they open helpers of their own, so they run after the open
 * has finished, and their nested opens find the file already marked and skip this step.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Paths already prepared in this process. It is static so that separate helper instances,
     * including those the setup steps open, see the same marks. Access is guarded by synchronizing
     * on the set itself.
     */
    private static final Set<String> preparedFiles = new HashSet<>();
    /**
     * Used for string resources, and passed to the setup steps, which take a Context rather than
     * this helper's database.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        // Version 1: AppConfigActivity sets it on every save; upgrades are ReservationDbSetup's checks.
        super(context, "reservations.db", null, 1);
        this.context = context;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // prepare runs after super has opened the database (and created it, for a new file), so
        // the setup steps already see onCreate's tables.
        prepare(db);
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        prepare(db);
        return db;
    }

    private void prepare(SQLiteDatabase db) {
        synchronized (preparedFiles) {
            // The path is marked before the steps run, so the nested opens the steps make find it
            // marked and return at once instead of repeating the steps. Java monitors are
            // reentrant, so those nested calls on the same thread get through this synchronized
            // block, while other threads wait until the steps finish. If a step throws, the path
            // stays marked and the steps are not retried in this process.
            if (!preparedFiles.add(db.getPath()))
                return;
            // Order: the timestamp table first, then the table and upgrade checks, and the
            // triggers last, so the triggers are made on the tables as the setup leaves them.
            DbTriggers.createTimestampTable(context);
            new ReservationDbSetup().createDatabase(context, this);
            DbTriggers.createTriggers(context);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no stored version yet, that is, on a
     * fresh install, inside its own transaction. Later schema changes come from ReservationDbSetup
     * through prepare.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Settings table: one row per name/value pair, read and written by DatabaseInitializer.
        create(db, R.string.db_tbl_config, R.string.tc_cfg_param_name, "TEXT", R.string.tc_cfg_param_value, "TEXT");
        // Groups table; the loop at the end of onCreate seeds it with 15 rows whose const_id runs
        // from 1 to 15.
        create(db, R.string.db_tbl_servant, R.string.tc_servant_name, "TEXT DEFAULT ''",
                R.string.tc_servant_surname, "TEXT DEFAULT ''", R.string.tc_servant_is_default, "INTEGER DEFAULT 0",
                R.string.tc_servant_available, "INTEGER DEFAULT 1", R.string.tc_servant_const_id, "INTEGER");
        create(db, R.string.db_tbl_user, R.string.tc_user_name, "TEXT DEFAULT ''", R.string.tc_user_surname, "TEXT DEFAULT ''",
                R.string.tc_user_tel_no, "TEXT DEFAULT ''", R.string.tc_user_email, "TEXT DEFAULT ''",
                R.string.tc_user_group_id, "INTEGER DEFAULT -1");
        create(db, R.string.db_tbl_cuphoto, R.string.tc_cuphoto_cuId, "INTEGER", R.string.tc_cuphoto_fname, "TEXT",
                R.string.tc_cuphoto_title, "TEXT DEFAULT ''", R.string.tc_cuphoto_descr, "TEXT DEFAULT ''");
        create(db, R.string.db_tbl_reservation, R.string.tc_reservFromTs, "INTEGER DEFAULT 0",
                R.string.tc_reservDurMs, "INTEGER DEFAULT 0", R.string.tc_reservation_user_id, "INTEGER DEFAULT -1",
                R.string.tc_reservation_srvc_id, "INTEGER DEFAULT -1", R.string.tc_reservation_state, "INTEGER",
                R.string.tc_reservation_note, "TEXT DEFAULT ''", R.string.tc_reminder_minutes, "INTEGER DEFAULT 0",
                R.string.tc_reminder_mode, "INTEGER DEFAULT -1", R.string.tc_sms_reminder_mode, "INTEGER DEFAULT -1",
                R.string.tc_rsv_progress_note, "TEXT DEFAULT ''", R.string.tc_reservation_title, "TEXT DEFAULT ''",
                R.string.tc_rsv_persons_list, "TEXT DEFAULT ''", R.string.tc_rsv_group_dbId, "INTEGER DEFAULT -1",
                R.string.tc_rsv_paymentUnit, "TEXT DEFAULT ''", R.string.tc_rsv_price_editable, "INTEGER DEFAULT 0",
                R.string.tc_rsv_paymentTotal, "REAL DEFAULT 0", R.string.tc_rsv_paymentDiscount, "REAL DEFAULT 0",
                R.string.tc_rsv_paymentAdvance, "REAL DEFAULT 0", R.string.tc_rsv_paymentDeposit, "REAL DEFAULT 0",
                R.string.tc_rsv_srvcs, "TEXT DEFAULT ''", R.string.tc_rsv_res_price_id, "INTEGER DEFAULT -1",
                R.string.tc_rsv_emp_id, "INTEGER DEFAULT -1", R.string.tc_rsv_adults_cnt, "INTEGER DEFAULT 0",
                R.string.tc_rsv_children_cnt, "INTEGER DEFAULT 0", R.string.tc_rsv_rtc_start_ts, "INTEGER DEFAULT 0",
                R.string.tc_rsv_rtc_duration_ms, "INTEGER DEFAULT 0", R.string.tc_rdb_id, "INTEGER DEFAULT 0");
        create(db, R.string.db_tbl_history, R.string.tc_hist_complete_ts, "INTEGER DEFAULT 0",
                R.string.tc_hist_title, "TEXT DEFAULT ''", R.string.tc_hist_td_due_ts, "INTEGER DEFAULT -1",
                R.string.tc_hist_rsv_grp_name, "TEXT DEFAULT ''", R.string.tc_hist_rsv_from_ts, "INTEGER DEFAULT -1",
                R.string.tc_hist_rsv_to_ts, "INTEGER DEFAULT -1", R.string.tc_hist_rsv_dur, "TEXT DEFAULT ''",
                R.string.tc_hist_desc, "TEXT DEFAULT ''", R.string.tc_hist_progress, "TEXT DEFAULT ''",
                R.string.tc_hist_closing_comment, "TEXT DEFAULT ''", R.string.tc_hist_rsv_participants_text, "TEXT DEFAULT ''",
                R.string.tc_hist_rsv_services_text, "TEXT DEFAULT ''", R.string.tc_hist_rsv_paymentTotal, "REAL DEFAULT 0",
                R.string.tc_hist_rsv_paymentDiscount, "REAL DEFAULT 0", R.string.tc_hist_rsv_paymentAdvance, "REAL DEFAULT 0",
                R.string.tc_hist_rsv_paymentDeposit, "REAL DEFAULT 0", R.string.tc_hist_rsv_paymentUnit, "TEXT DEFAULT ''",
                R.string.tc_hist_rsv_employee_text, "TEXT DEFAULT ''", R.string.tc_hist_rsv_resource_text, "TEXT DEFAULT ''",
                R.string.tc_hist_rsv_adults_cnt, "INTEGER DEFAULT 0", R.string.tc_hist_rsv_children_cnt, "INTEGER DEFAULT 0",
                R.string.tc_hist_rsv_loc_lat, "REAL DEFAULT 0", R.string.tc_hist_rsv_loc_lon, "REAL DEFAULT 0",
                R.string.tc_hist_rsv_id, "INTEGER DEFAULT 0", R.string.tc_hist_rsv_end_task, "INTEGER DEFAULT 0");
        create(db, R.string.db_tbl_service, R.string.tc_srvc_name, "TEXT DEFAULT ''", R.string.tc_srvc_note, "TEXT DEFAULT ''",
                R.string.tc_srvc_is_default, "INTEGER DEFAULT 0", R.string.tc_srvc_enabled, "INTEGER DEFAULT 1",
                R.string.tc_srvc_charge_type, "INTEGER DEFAULT 0", R.string.tc_srvc_price, "REAL DEFAULT 0",
                R.string.tc_srvc_charge_per, "INTEGER DEFAULT 0", R.string.tc_srvc_child_discount, "INTEGER DEFAULT 0");
        create(db, R.string.db_tbl_resource, R.string.tc_res_shortName, "TEXT DEFAULT ''", R.string.tc_res_note, "TEXT DEFAULT ''",
                R.string.tc_res_color, "INTEGER", R.string.tc_res_textcolor, "INTEGER",
                R.string.tc_res_available, "INTEGER DEFAULT 1", R.string.tc_res_child_discount, "INTEGER DEFAULT 0",
                R.string.tc_res_list_position, "INTEGER DEFAULT 0", R.string.tc_res_isGroupSeparator, "INTEGER DEFAULT 0");
        create(db, R.string.db_tbl_resourceprice, R.string.tc_rp_name, "TEXT DEFAULT ''", R.string.tc_rp_price, "REAL DEFAULT 0",
                R.string.tc_rp_resource_id, "INTEGER", R.string.tc_rp_charge_type, "INTEGER");
        create(db, R.string.tbl_employee, R.string.tc_emp_surname, "TEXT DEFAULT ''", R.string.tc_emp_name, "TEXT DEFAULT ''",
                R.string.tc_emp_label, "TEXT DEFAULT ''", R.string.tc_emp_tel_no, "TEXT DEFAULT ''",
                R.string.tc_emp_email, "TEXT DEFAULT ''", R.string.tc_emp_note, "TEXT DEFAULT ''",
                R.string.tc_emp_phonebook_id, "INTEGER DEFAULT 0", R.string.tc_emp_enabled, "INTEGER DEFAULT 1",
                R.string.tc_rdb_id, "INTEGER DEFAULT 0");
        // The absence table that AbsenceRepository reads; the from and to columns hold times in
        // ms.
        create(db, R.string.tbl_absence_cal, R.string.tc_absence_employee_id, "INTEGER", R.string.tc_absence_from_ts, "INTEGER",
                R.string.tc_absence_to_ts, "INTEGER", R.string.tc_absence_descr, "TEXT DEFAULT ''");
        create(db, R.string.db_tbl_todotask, R.string.tc_todotask_title, "TEXT DEFAULT ''", R.string.tc_todotask_desc, "TEXT DEFAULT ''",
                R.string.tc_todotask_progress, "TEXT DEFAULT ''", R.string.tc_todotask_due_ts, "INTEGER DEFAULT 0",
                R.string.tc_todotask_done, "INTEGER DEFAULT 0", R.string.tc_todotask_done_ts, "INTEGER DEFAULT -1",
                R.string.tc_todotask_rsv_id, "INTEGER DEFAULT -1", R.string.tc_todotask_subitem_id, "INTEGER DEFAULT -1",
                R.string.tc_todotask_reminder_mode, "INTEGER DEFAULT -1", R.string.tc_rdb_id, "INTEGER DEFAULT 0");

        // Settings the screens parse without a fallback (hours, view mode, label mode, volume...).
        String[] config = {
                s(R.string.appParam_showFromHour), "8", s(R.string.appParam_showToHour), "18",
                s(R.string.appParam_dayOrWeeksMode), "1", s(R.string.app_cfg_param_numDaysOnMainView), "14",
                s(R.string.app_cfg_param_keep_days), "ALWAYS",
                s(R.string.app_cfg_param_use_as_label), "" + context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE),
                s(R.string.app_cfg_param_useGsm), "", s(R.string.app_cfg_param_sms_sign), "",
                s(R.string.app_cfg_param_bcp_path), backupDir(), s(R.string.app_cfg_param_lastSyncTs), "0",
                s(R.string.appCfg_paymentUnits), s(R.string.text_defaultPayUnit),
                s(R.string.appCfg_rmdToneName), "", s(R.string.appCfg_rmdToneUriStr), "", s(R.string.appCfg_rmdVolume), "8",
                s(R.string.appCfg_alertPeriodMs), "15000", s(R.string.appCfg_defaultRsvRmd), "-1",
                s(R.string.appCfg_defaultRsvSmsRmd), "-1", s(R.string.appCfg_autoSmsOnRsvCreated), "0",
                s(R.string.appCfg_autoSmsOnRsvCancelled), "0",
                s(R.string.appCfg_msgSimpleTemplate), s(R.string.msgText_simple_default),
                s(R.string.appCfg_msgExtTemplate), s(R.string.msgText_ext_default),
                s(R.string.appCfg_msgRmdTemplate), s(R.string.msgText_rmd_default),
                s(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate), s(R.string.msgText_created_default),
                s(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate), s(R.string.msgText_cancelled_default)
        };
        // One ContentValues is reused for every settings insert. Both keys are overwritten each
        // round, so no value from the previous setting is carried over.
        ContentValues cv = new ContentValues();
        // config holds name, value, name, value and so on, and i steps by 2: i=0 inserts
        // showFromHour with "8", and i=2 inserts showToHour with "18". The array must have an even
        // length, or config[i + 1] goes out of bounds.
        for (int i = 0; i < config.length; i += 2) {
            cv.put(s(R.string.tc_cfg_param_name), config[i]);
            cv.put(s(R.string.tc_cfg_param_value), config[i + 1]);
            // SQLiteDatabase.insert returns -1 for a rejected row instead of throwing, so the loop
            // goes on to the next setting.
            db.insert(s(R.string.db_tbl_config), null, cv);
        }
        // The 15 colour groups (no screen creates groups; they are renamed and switched on/off).
        for (int n = 1; n <= 15; n++) {
            // Cleared so that the config name/value keys from the loop above are not sent to the
            // groups table, which has no such columns.
            cv.clear();
            // The name is the Group text followed by a space and the number; n=3 gives that text
            // plus " 3".
            cv.put(s(R.string.tc_servant_surname), s(R.string.text_Group) + " " + n);
            cv.put(s(R.string.tc_servant_const_id), n);
            // Only group 1 is marked as the default.
            cv.put(s(R.string.tc_servant_is_default), n == 1 ? 1 : 0);
            db.insert(s(R.string.db_tbl_servant), null, cv);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is below the one the constructor
     * passes, which is fixed at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String backupDir() {
        // getExternalFilesDir returns null when shared storage is not available, and the backup
        // path setting is then stored as "".
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : new File(dir, s(R.string.app_defaultFilesDirName)).getAbsolutePath();
    }

    private void create(SQLiteDatabase db, int table, Object... columns) {
        // Every table gets an autoincrement _id first, which the repositories filter on with "_id
        // = ?".
        StringBuilder sql = new StringBuilder("CREATE TABLE " + s(table) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // columns alternates a column-name resource (Integer) and its SQL type text. create(db, T,
        // A, "TEXT") builds "CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT)",
        // where t and a are the resource strings. A pair in the wrong order makes the Integer cast
        // throw ClassCastException.
        for (int i = 0; i < columns.length; i += 2)
            sql.append(", ").append(s((Integer) columns[i])).append(' ').append(columns[i + 1]);
        db.execSQL(sql.append(")").toString());
    }

    private String s(int res) {
        // Resource lookup through the stored context; an unknown id throws
        // Resources.NotFoundException.
        return context.getString(res);
    }
}
