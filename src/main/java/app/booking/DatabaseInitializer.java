package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import gmin.app.reservations.dds2.free.R;

import java.io.File;

/**
 * The settings: name/value rows of the config table (also known to callers as AppConfig).
 */
public class DatabaseInitializer {

    private final Context context;

    public DatabaseInitializer(Context context) {
        this.context = context;
    }

    /** Value of one setting; "" when it is missing. */
    public String getConfigValue(String name) {
        String value = readConfigValue(context, name);
        return value == null ? "" : value;
    }

    /** Writes one setting, inserting the row when it is missing. */
    public void setConfigValue(String name, String value) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues cv = new ContentValues();
        cv.put(context.getString(R.string.tc_cfg_param_value), value);
        String table = context.getString(R.string.db_tbl_config);
        if (dbHelper.getWritableDatabase().update(table, cv, context.getString(R.string.tc_cfg_param_name) + " = ?", new String[]{name}) == 0) {
            cv.put(context.getString(R.string.tc_cfg_param_name), name);
            dbHelper.getWritableDatabase().insert(table, null, cv);
        }
        dbHelper.close();
    }

    public static void updateConfigValue(Context context, String name, String value) {
        new DatabaseInitializer(context).setConfigValue(name, value);
    }

    /** Value of one setting, or null when its row is missing. */
    public static String readConfigValue(Context context, String name) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_config),
                new String[]{context.getString(R.string.tc_cfg_param_value)},
                context.getString(R.string.tc_cfg_param_name) + " = ?", new String[]{name}, null, null, null, "1");
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        dbHelper.close();
        return value;
    }

    /** All settings, name to value (text). */
    public static ContentValues loadConfig(Context context) {
        ContentValues config = new ContentValues();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_config),
                new String[]{context.getString(R.string.tc_cfg_param_name), context.getString(R.string.tc_cfg_param_value)},
                null, null, null, null, null);
        while (c.moveToNext())
            config.put(c.getString(0), c.getString(1));
        c.close();
        dbHelper.close();
        return config;
    }

    /** After a folder grant: the backup folder setting becomes the granted folder's path. */
    public static void relocateBackupDir(Context context) {
        String path = grantedFolderPath(context);
        if (path != null)
            updateConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path), path);
    }

    /** Same as relocateBackupDir, through the helper that is being set up. */
    public static void relocateBackupDirSilently(Context context, DatabaseHelper dbHelper) {
        String path = grantedFolderPath(context);
        if (path == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put(context.getString(R.string.tc_cfg_param_value), path);
        dbHelper.getWritableDatabase().update(context.getString(R.string.db_tbl_config), cv,
                context.getString(R.string.tc_cfg_param_name) + " = ?", new String[]{context.getString(R.string.app_cfg_param_bcp_path)});
    }

    /**
     * File path of the newest persisted folder (tree) grant, null without one. A tree id is
     * "volume:relative/path"; "primary" is the shared storage root, other volumes are mounted
     * under /storage.
     */
    private static String grantedFolderPath(Context context) {
        String path = null;
        long newest = Long.MIN_VALUE;
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = p.getUri();
            if (!p.isWritePermission() || !DocumentsContract.isTreeUri(uri) || p.getPersistedTime() < newest)
                continue;
            newest = p.getPersistedTime();
            String[] id = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
            String root = "primary".equals(id[0]) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + id[0];
            path = id.length > 1 && !id[1].isEmpty() ? root + File.separator + id[1] : root;
        }
        return path;
    }
}
