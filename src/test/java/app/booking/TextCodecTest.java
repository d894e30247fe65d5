/*
 * Round-trips a text backup of the app's tables and checks that a failed import leaves the rows as
 * they were. fill() writes rows into every listed table, through DAOs or raw inserts, and uses a
 * string full of tag-like text, entities and CR/LF breaks. rows() dumps those tables in _id order
 * into one string that serves as a snapshot. One test exports, alters the database, imports and
 * compares snapshots. The other feeds a non-backup file, an empty file and a full backup whose
 * stream throws on close, and expects false with rows unchanged.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextCodecTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).get();
    private final DatabaseHelper db = new DatabaseHelper(act);
    /**
     * Only the tables listed here enter the snapshot, so a table left out is checked by neither
     * test.
     */
    private final int[] tables = {R.string.db_tbl_reservation, R.string.db_tbl_service, R.string.db_tbl_resourceprice,
            R.string.tbl_employee, R.string.db_tbl_history, R.string.db_tbl_user, R.string.db_tbl_resource,
            R.string.db_tbl_servant, R.string.tbl_absence_cal, R.string.db_tbl_todotask};

    /** The rows of the backed-up tables. */
    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int t : tables) {
            // Ordering by _id makes equal snapshot strings mean equal rows with equal ids,
            // whatever order the rows are stored in.
            Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + act.getString(t) + " ORDER BY _id", null);
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
            c.close();
        }
        return sb.toString();
    }

    /**
     * Inserts a single column for tables that have no DAO call here; the other columns get
     * whatever the schema gives them.
     */
    private void insert(int table, int column, String value) {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(column), value);
        db.getWritableDatabase().insert(act.getString(table), null, cv);
    }

    private void delete(int table) {
        db.getWritableDatabase().delete(act.getString(table), null, null);
    }

    private void fill() {
        // text that collides with the format: tags, entities, line breaks
        String tricky = "<r1>a & b</0> &amp;\nline 2\r\n>";
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_reservation_note), tricky);
        cv.put(act.getString(R.string.tc_rsv_paymentTotal), 12.5);
        cv.put(act.getString(R.string.tc_rsv_srvcs), "3:2:-1");
        // The reservation is created by reserve and then updated, so its note, payment total and
        // service list are written by updateReservation.
        ReservationQueries.updateReservation(
                ReservationQueriesTest.reserve(act, db, ReservationQueriesTest.at(1, 10), 3600000L, 5, 2, 1), cv, act, db);
        // A second reservation with employee -1, so a row without an employee is also in the
        // backup.
        ReservationQueriesTest.reserve(act, db, ReservationQueriesTest.at(2, 9), 1800000L, 6, -1, 2);
        cv.clear();
        cv.put(act.getString(R.string.tc_srvc_name), tricky);
        cv.put(act.getString(R.string.tc_srvc_price), 7.25);
        ServiceTable.insertService(cv, act, db);
        cv.clear();
        cv.put(act.getString(R.string.tc_rp_name), "Hour");
        cv.put(act.getString(R.string.tc_rp_price), 30.0);
        cv.put(act.getString(R.string.tc_rp_resource_id), 5);
        cv.put(act.getString(R.string.tc_rp_charge_type), -9998);
        ResourcePriceDao.insertPrice(cv, act, db);
        cv.clear();
        cv.put(act.getString(R.string.tc_emp_surname), "Smith");
        cv.put(act.getString(R.string.tc_emp_note), tricky);
        EmployeeDb.insert(cv, act, db);
        cv.clear();
        cv.put(act.getString(R.string.tc_hist_title), tricky);
        cv.put(act.getString(R.string.tc_hist_complete_ts), 1234L);
        cv.put(act.getString(R.string.tc_hist_td_due_ts), 1000L);
        HistoryDao.insertRecord(cv, act, db);
        // the reservations' customer, room and group, a group separator, an absence, a task
        insert(R.string.db_tbl_user, R.string.tc_user_surname, tricky);
        insert(R.string.db_tbl_resource, R.string.tc_res_shortName, "Room 2");
        // A separate insert, so the group separator is its own resource row beside "Room 2".
        insert(R.string.db_tbl_resource, R.string.tc_res_isGroupSeparator, "1");
        insert(R.string.db_tbl_servant, R.string.tc_servant_name, "VIP");
        insert(R.string.tbl_absence_cal, R.string.tc_absence_descr, "Holiday");
        insert(R.string.db_tbl_todotask, R.string.tc_todotask_title, tricky);
    }

    @Test
    public void aBackupExportThenImportRestoresTheSameRows() {
        fill();
        String before = rows();
        // The returned path must name a file that exists; the last argument true is passed as is.
        String path = TextCodec.exportBackup(act.getFilesDir() + "/bcp", act, db, true);
        assertTrue(new File(path).isFile());

        // changes after the backup: a row gone, a row added, a row edited
        ReservationQueries.deleteReservation(1, act, db);
        ServiceTable.deleteService(1, act, db);
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_emp_name), "Bob");
        // One employee is added and the same values are applied to employee 1 with update2, giving
        // an added row and an edited row.
        EmployeeDb.insert(cv, act, db);
        EmployeeDb.update2(1, cv, act, db);
        HistoryDao.deleteAll(act, db);
        for (int table : new int[]{R.string.db_tbl_user, R.string.db_tbl_resource, R.string.db_tbl_servant,
                R.string.tbl_absence_cal, R.string.db_tbl_todotask})
            delete(table);
        // Without this check, an import that did nothing would still pass the final comparison.
        assertNotEquals(before, rows());

        // Matching the snapshot means the import also dropped the employee added after the export,
        // so it replaces rows rather than merging them.
        assertTrue(TextCodec.importBackup(false, StringCodec.encoding, Uri.fromFile(new File(path)), act, db));
        assertEquals(before, rows());
    }

    @Test
    public void aFileThatIsNoBackupOrFailsToCloseLeavesTheDatabaseAsItWas() throws Exception {
        fill();
        String before = rows();
        File notBackup = new File(act.getFilesDir(), "notes.txt");
        FileWriter w = new FileWriter(notBackup);
        w.write("shopping list\n");
        w.close();
        assertFalse(TextCodec.importBackup(false, StringCodec.encoding, Uri.fromFile(notBackup), act, db));
        assertEquals(before, rows());

        File empty = new File(act.getFilesDir(), "empty.txt");
        empty.createNewFile();
        // A zero-byte file must be rejected in the same way as a file without backup structure.
        assertFalse(TextCodec.importBackup(false, StringCodec.encoding, Uri.fromFile(empty), act, db));
        assertEquals(before, rows());

        // a backup read to its end whose closing fails: nothing is replaced
        byte[] backup = Files.readAllBytes(new File(TextCodec.exportBackup(act.getFilesDir() + "/bcp", act, db, true)).toPath());
        Uri failsOnClose = Uri.parse("content://documents/backup.txt");
        // Robolectric's content resolver serves the backup bytes under a content Uri; the stream
        // reads to its end, but close() throws IOException.
        shadowOf(act.getContentResolver()).registerInputStream(failsOnClose, new ByteArrayInputStream(backup) {
            @Override
            public void close() throws IOException {
                throw new IOException("card removed");
            }
        });
        // The rows are changed before the import, so an import that had already written the backup
        // before the failing close would differ from changed.
        HistoryDao.deleteAll(act, db);
        String changed = rows();
        assertFalse(TextCodec.importBackup(false, StringCodec.encoding, failsOnClose, act, db));
        assertEquals(changed, rows());
    }
}
