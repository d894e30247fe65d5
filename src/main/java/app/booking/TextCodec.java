package app.booking;

import android.app.Activity;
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
 * tag (ltt name nltt). Covers reservations, services, prices, employees and history.
 */
public class TextCodec {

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
     * Replaces the five tables with the records of a backup file. All or nothing: a file that
     * holds no record or a line that is no record leaves the database as it was and gives false.
     * encoding is StringCodec.encoding (the only format); the flag goes to the importers.
     */
    public static boolean importBackup(boolean notifyCloud, int encoding, Uri uri, Activity activity, DatabaseHelper dbHelper) {
        String ltt = activity.getString(R.string.ltt), nltt = activity.getString(R.string.nltt);
        String dr = activity.getString(R.string.dr), ndr = activity.getString(R.string.ndr);
        String gt = activity.getString(R.string.gt);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                activity.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            ReservationQueries.deleteAllReservations(activity, dbHelper);
            ServiceTable.deleteAllServices(activity, dbHelper);
            ResourcePriceDao.deleteAllPrices(activity, dbHelper);
            EmployeeDb.deleteAll(activity, dbHelper);
            HistoryDao.deleteAll(activity, dbHelper);
            String section = "";
            int records = 0;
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
                else
                    return false;
                records++;
            }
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
