package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import gmin.app.reservations.dds2.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The backup file: one line per record as the tables' own serializers write them
 * (dr id gt, fields lt n gt value nlt n gt, ndr), the first record of a table led by its section
 * tag (ltt name nltt). Covers reservations, services, prices, employees and history, and whole
 * the tables that have no serializer of their own: customers, resources (with their group
 * separators), customer groups, absences and to-do tasks. Their section tag is the table's name,
 * their field tags the column names; a null value is left out.
 */
public class TextCodec {

    private static final int[] WHOLE_TABLES = {R.string.db_tbl_user, R.string.db_tbl_resource,
            R.string.db_tbl_servant, R.string.tbl_absence_cal, R.string.db_tbl_todotask};

    public static String escape(String value) { return StringCodec.encode(value); }

    public static String unescape(String value) { return StringCodec.decode(value); }

    /**
     * Writes a backup of the tables into dirPath and returns the file's path, null on failure.
     * The flag is not used.
     */
    public static String exportBackup(String dirPath, Activity activity, DatabaseHelper dbHelper, boolean notifyCloud) {
        ArrayList<String> records = new ArrayList<>(ReservationQueries.serializeAllReservations(activity, dbHelper));
        addAll(records, ServiceTable.getServiceTexts(activity, dbHelper));
        addAll(records, ResourcePriceDao.getPriceStrings(activity, dbHelper));
        addAll(records, EmployeeDb.exportToStrings(activity, dbHelper));
        addAll(records, HistoryDao.exportRecords(activity, dbHelper));
        for (int table : WHOLE_TABLES)
            exportTable(activity, dbHelper, activity.getString(table), records);
        File file = new File(dirPath, "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt");
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String record : records)
                out.write(record + "\n");
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Replaces the backed-up tables with the records of a backup file. All or nothing: a file that
     * holds no record, a line that is no record or a file that can't be read to its end and closed
     * leaves the database as it was and gives false.
     * encoding is StringCodec.encoding (the only format); the flag goes to the importers.
     */
    public static boolean importBackup(boolean notifyCloud, int encoding, Uri uri, Activity activity, DatabaseHelper dbHelper) {
        String ltt = activity.getString(R.string.ltt), nltt = activity.getString(R.string.nltt);
        String dr = activity.getString(R.string.dr), ndr = activity.getString(R.string.ndr);
        String gt = activity.getString(R.string.gt);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<String> wholeTables = new ArrayList<>();
        for (int table : WHOLE_TABLES)
            wholeTables.add(activity.getString(table));
        db.beginTransaction();
        int records = 0;
        try {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    activity.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
                ReservationQueries.deleteAllReservations(activity, dbHelper);
                ServiceTable.deleteAllServices(activity, dbHelper);
                ResourcePriceDao.deleteAllPrices(activity, dbHelper);
                EmployeeDb.deleteAll(activity, dbHelper);
                HistoryDao.deleteAll(activity, dbHelper);
                for (String table : wholeTables)
                    db.delete(table, null, null);
                String section = "";
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isEmpty())
                        continue;
                    if (line.startsWith(ltt)) {
                        int end = line.indexOf(nltt, ltt.length());
                        section = line.substring(ltt.length(), end);
                        line = line.substring(end + nltt.length());
                    }
                    if (!line.startsWith(dr) || !line.endsWith(ndr))
                        return false;
                    int idEnd = line.indexOf(gt);
                    long id = Long.parseLong(line.substring(dr.length(), idEnd));
                    String[] fields = splitFields(activity, line.substring(idEnd + gt.length(), line.length() - ndr.length()));
                    if (section.equals(activity.getString(R.string.a15f)))
                        ReservationQueries.applyEncodedFields(activity, dbHelper, id, fields, notifyCloud);
                    else if (section.equals(activity.getString(R.string.a21f)))
                        ServiceTable.insertServiceFromTexts(activity, dbHelper, id, fields, notifyCloud);
                    else if (section.equals(activity.getString(R.string.a22f)))
                        ResourcePriceDao.importPrices(activity, dbHelper, id, fields, notifyCloud);
                    else if (section.equals(activity.getString(R.string.a23f)))
                        EmployeeDb.importFromStrings(activity, dbHelper, id, fields, notifyCloud);
                    else if (section.equals(activity.getString(R.string.a40f)))
                        HistoryDao.importRecord(activity, dbHelper, id, fields);
                    else if (wholeTables.contains(section))
                        importRow(activity, db, section, id, fields);
                    else
                        return false;
                    records++;
                }
            }
            // read to its end and closed: only now may the new rows stand
            if (records == 0)
                return false;
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** Adds one record per row of the table, its columns tagged by name, nulls left out. */
    private static void exportTable(Activity activity, DatabaseHelper dbHelper, String table, ArrayList<String> records) {
        String lt = activity.getString(R.string.lt), gt = activity.getString(R.string.gt), nlt = activity.getString(R.string.nlt);
        String head = activity.getString(R.string.ltt) + table + activity.getString(R.string.nltt) + activity.getString(R.string.dr);
        String idColumn = activity.getString(R.string.tc_id);
        try (Cursor c = dbHelper.getReadableDatabase().query(table, null, null, null, null, null, idColumn)) {
            while (c.moveToNext()) {
                StringBuilder record = new StringBuilder(head).append(c.getLong(c.getColumnIndexOrThrow(idColumn))).append(gt);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    if (c.isNull(i) || column.equals(idColumn))
                        continue;
                    record.append(lt).append(column).append(gt).append(escape(c.getString(i)))
                            .append(nlt).append(column).append(gt);
                }
                records.add(record.append(activity.getString(R.string.ndr)).toString());
            }
        }
    }

    /** Inserts a row written by exportTable under its own id; a column the table lacks fails the restore. */
    private static void importRow(Activity activity, SQLiteDatabase db, String table, long id, String[] fields) {
        String lt = activity.getString(R.string.lt), gt = activity.getString(R.string.gt);
        ContentValues cv = new ContentValues();
        cv.put(activity.getString(R.string.tc_id), id);
        for (String field : fields) {
            int tagEnd = field.indexOf(gt, lt.length());
            cv.put(field.substring(lt.length(), tagEnd), unescape(field.substring(tagEnd + gt.length())));
        }
        db.insertOrThrow(table, null, cv);
    }

    /** "lt 0 gt a nlt 0 gt lt 1 gt b nlt 1 gt" gives "lt 0 gt a", "lt 1 gt b", as the importers read them. */
    private static String[] splitFields(Activity activity, String body) {
        String lt = activity.getString(R.string.lt), gt = activity.getString(R.string.gt), nlt = activity.getString(R.string.nlt);
        ArrayList<String> fields = new ArrayList<>();
        for (int p = 0; p < body.length(); ) {
            int tagEnd = body.indexOf(gt, p + lt.length());
            String close = nlt + body.substring(p + lt.length(), tagEnd) + gt;
            int end = body.indexOf(close, tagEnd);
            fields.add(body.substring(p, end));
            p = end + close.length();
        }
        return fields.toArray(new String[0]);
    }

    private static void addAll(ArrayList<String> records, ArrayList<String> more) {
        if (more != null)
            records.addAll(more);
    }
}
