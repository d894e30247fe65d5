/*
 * Checks the database that a fresh DatabaseHelper builds and the settings stored in it. The first
 * test verifies every expected table, the trigger count, parseable defaults and the colour groups.
 * It then reopens with a new helper, reruns the setup steps and compares a text dump taken by dump
 * before and after, so any duplicated row, table or trigger shows up as a difference. The other
 * tests cover reading and writing settings, the null and empty-string answers for a missing key,
 * and the change timestamp the triggers set only while enabled.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.setup.ReservationDbSetup;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Schema and every row of every table, in a fixed order. */
    static String dump(SQLiteDatabase db) {
        // Builds one string that differs whenever schema or data differ; both queries sort their
        // output, so two equal databases give equal text.
        StringBuilder sb = new StringBuilder();
        ArrayList<String> tables = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM sqlite_master ORDER BY name", null);
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append(' ').append(c.getString(2)).append('\n');
            // Only tables get their rows dumped; indexes and triggers appear through their SQL
            // text alone.
            if (c.getString(0).equals("table"))
                tables.add(c.getString(1));
        }
        c.close();
        for (String t : tables) {
            // The name comes from sqlite_master, so it can go straight into the query; ORDER BY
            // rowid fixes the row order.
            c = db.rawQuery("SELECT * FROM " + t + " ORDER BY rowid", null);
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
            c.close();
        }
        return sb.toString();
    }

    @Test
    public void aFreshDatabaseGetsEveryTableAndItsDefaultsAndASecondOpenChangesNothing() {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        // Opening for writing creates the database on first use, so the checks below see what
        // creation left behind.
        SQLiteDatabase db = helper.getWritableDatabase();

        Set<String> tables = new HashSet<>();
        int triggers = 0;
        // sqlite_master lists tables and triggers together; the first column tells them apart.
        Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master", null);
        while (c.moveToNext()) {
            if (c.getString(0).equals("table")) tables.add(c.getString(1));
            if (c.getString(0).equals("trigger")) triggers++;
        }
        c.close();
        for (int t : new int[]{R.string.db_tbl_config, R.string.db_tbl_cuphoto, R.string.db_tbl_history,
                R.string.db_tbl_reservation, R.string.db_tbl_resource, R.string.db_tbl_resourceprice,
                R.string.db_tbl_servant, R.string.db_tbl_service, R.string.db_tbl_todotask, R.string.db_tbl_user,
                R.string.tbl_absence_cal, R.string.tbl_employee, R.string.tbl_history_cu_rsv,
                R.string.tbl_history_rsv_service, R.string.tbl_reminder, R.string.tbl_timeline, R.string.tbl_timestamp})
            assertTrue(ctx.getString(t), tables.contains(ctx.getString(t)));
        // Each trigger counts once, so one extra or missing trigger on any table fails this.
        assertEquals("3 change-tracking triggers on each of 14 tables", 42, triggers);

        // The calendar parses these without a fallback.
        DatabaseInitializer settings = new DatabaseInitializer(ctx);
        // Both hours must parse as integers and bound a non-empty range within 0..24.
        int from = Integer.parseInt(settings.getConfigValue(ctx.getString(R.string.appParam_showFromHour)));
        int to = Integer.parseInt(settings.getConfigValue(ctx.getString(R.string.appParam_showToHour)));
        assertTrue(0 <= from && from < to && to <= 24);
        // Each value only has to parse; a NumberFormatException fails the test.
        for (int key : new int[]{R.string.appParam_dayOrWeeksMode, R.string.app_cfg_param_numDaysOnMainView,
                R.string.app_cfg_param_use_as_label, R.string.appCfg_rmdVolume, R.string.appCfg_alertPeriodMs})
            Integer.parseInt(settings.getConfigValue(ctx.getString(key)));
        assertEquals("ALWAYS", settings.getConfigValue(ctx.getString(R.string.app_cfg_param_keep_days)));
        assertEquals("EUR", settings.getConfigValue(ctx.getString(R.string.appCfg_paymentUnits)));
        // ReservationDbSetup's own defaults, added on the first open
        assertEquals(ctx.getString(R.string.msgText_employeeMessage_default),
                DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate)));
        // a reservation needs an available group: the 15 colour groups, the first one the default
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // listGroups must return all 15 groups, and getFirstGroup the one with const id 1 that is
        // marked available.
        assertEquals(15, GroupColorRepository.listGroups(ctx, helper).size());
        ContentValues group = GroupColorRepository.getFirstGroup(activity, helper);
        assertEquals(1, (int) group.getAsInteger(ctx.getString(R.string.tc_servant_const_id)));
        assertEquals(1, (int) group.getAsInteger(ctx.getString(R.string.tc_servant_available)));

        // Opening again, and running the setup steps again as a new start of the app does,
        // changes nothing.
        String before = dump(db);
        // A second helper on the same context opens the existing file; the setup steps then run
        // again by hand, in the order a new start runs them.
        DatabaseHelper again = new DatabaseHelper(ctx);
        DbTriggers.createTimestampTable(ctx);
        new ReservationDbSetup().createDatabase(ctx, again);
        DbTriggers.createTriggers(ctx);
        // Equal dumps mean no step added a row, table or trigger a second time.
        assertEquals(before, dump(again.getReadableDatabase()));
    }

    @Test
    public void aChangedSettingReadsBackAndAMissingOneIsNull() {
        String hour = ctx.getString(R.string.appParam_showFromHour);
        // A value written through an instance reads back through both static readers.
        new DatabaseInitializer(ctx).setConfigValue(hour, "6");
        assertEquals("6", DatabaseInitializer.readConfigValue(ctx, hour));
        assertEquals("6", DatabaseInitializer.loadConfig(ctx).getAsString(hour));

        // a row that is not there yet is added
        DatabaseInitializer.updateConfigValue(ctx, "newKey", "x");
        assertEquals("x", new DatabaseInitializer(ctx).getConfigValue("newKey"));

        // A missing key gives null from readConfigValue but an empty string from getConfigValue.
        assertNull(DatabaseInitializer.readConfigValue(ctx, "noSuchKey"));
        assertEquals("", new DatabaseInitializer(ctx).getConfigValue("noSuchKey"));
    }

    @Test
    public void aChangeStampsTheChangeTrackingTimestamp() {
        DatabaseHelper helper = new DatabaseHelper(ctx);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        long now = System.currentTimeMillis();
        // A fresh database holds no recent stamp, so its timestamp lies more than a minute before
        // now.
        assertTrue("fresh: no change recorded", DbTriggers.getNtbcpTimestamp(ctx, helper) < now - 60000);

        // paused, as during bulk work: no stamp
        DbTriggers.setTriggersEnabled(ctx, helper, 0);
        ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_srvc_name), "Sauna");
        // With the triggers off, this insert leaves the timestamp unchanged.
        ServiceTable.insertService(cv, activity, helper);
        assertTrue(DbTriggers.getNtbcpTimestamp(ctx, helper) < now - 60000);

        DbTriggers.setTriggersEnabled(ctx, helper, 1);
        ServiceTable.insertService(cv, activity, helper);
        // Once re-enabled, the same insert stamps the current time to within 5 seconds and marks
        // an upload as pending.
        assertTrue(Math.abs(DbTriggers.getNtbcpTimestamp(ctx, helper) - now) < 5000);
        assertTrue(DbTriggers.hasPendingUpload(ctx, helper));
    }
}
