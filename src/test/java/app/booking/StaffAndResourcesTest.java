/*
 * Checks that employees and resources are written through their database helpers from
 * ContentValues keyed by column names read from string resources, then read back, listed and
 * deleted. Each test fills the helper's tables and asserts the values filled in on insert. It also
 * asserts that deleting a parent row removes its dependent rows: absences and reservations for an
 * employee, prices for a resource. Rows that belong to another parent must stay.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StaffAndResourcesTest {

    /**
     * The activity is built without setup(), because only its Context is needed, for string
     * lookups and the database files.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).get();
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own helper on
     * its own activity.
     */
    private final DatabaseHelper db = new DatabaseHelper(act);

    /**
     * Inserts one price row for the given resource and returns the id that
     * ResourcePriceDao.insertPrice returns; chargeType is stored as passed, and the tests use
     * -9998 and -9997.
     */
    private long price(long resourceId, String name, double amount, int chargeType) {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_rp_name), name);
        cv.put(act.getString(R.string.tc_rp_price), amount);
        cv.put(act.getString(R.string.tc_rp_resource_id), resourceId);
        cv.put(act.getString(R.string.tc_rp_charge_type), chargeType);
        return ResourcePriceDao.insertPrice(cv, act, db);
    }

    @Test
    public void anEmployeeIsSavedLoadedAndDeletedWithAbsencesAndReservations() {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_emp_surname), "Smith");
        cv.put(act.getString(R.string.tc_emp_name), "Ann");
        cv.put(act.getString(R.string.tc_emp_tel_no), "555 123");
        long ann = EmployeeDb.insert(cv, act, db);
        // cv still holds Ann's surname, name and phone, so the second employee differs only by the
        // label, which isolates the label's effect on displayName.
        cv.put(act.getString(R.string.tc_emp_label), "Bob");
        long bob = EmployeeDb.insert(cv, act, db);

        ContentValues loaded = EmployeeDb.loadRow(ann, act, db);
        assertEquals("555 123", loaded.getAsString(act.getString(R.string.tc_emp_tel_no)));
        assertEquals("enabled when created", "1", loaded.getAsString(act.getString(R.string.tc_emp_enabled)));
        assertEquals("Smith Ann", EmployeeDb.displayName(ann, act, db));
        assertEquals("the label wins", "Bob", EmployeeDb.displayName(bob, act, db));
        // With only a telephone number saved, the test expects the value 1.
        assertEquals(1, EmployeeDb.contactFlags(ann, act, db));
        assertEquals(2, EmployeeDb.listSummaries(act, db).size());

        ContentValues absence = new ContentValues();
        absence.put(act.getString(R.string.tc_absence_employee_id), ann);
        absence.put(act.getString(R.string.tc_absence_from_ts), 1000L);
        absence.put(act.getString(R.string.tc_absence_to_ts), 2000L);
        AbsenceRepository.insert(absence, act, db);
        // reserve and at are helpers from ReservationQueriesTest; both bookings have the same
        // start and duration, so after the delete only the employee id tells them apart.
        long annsBooking = ReservationQueriesTest.reserve(act, db, ReservationQueriesTest.at(1, 10), 3600000L, 5, ann, 1);
        long bobsBooking = ReservationQueriesTest.reserve(act, db, ReservationQueriesTest.at(1, 10), 3600000L, 6, bob, 1);

        // Deleting Ann is expected to remove her row, her absence and her booking, and to leave
        // Bob's booking in place.
        EmployeeDb.deleteById(ann, act, db);
        // For a missing employee id, loadRow is expected to return an empty ContentValues;
        // getResource below is expected to return null instead.
        assertEquals(0, EmployeeDb.loadRow(ann, act, db).size());
        assertTrue(AbsenceRepository.getAbsences(ann, act, db).isEmpty());
        assertEquals(0, ReservationQueries.getReservationValues(annsBooking, act, db).size());
        assertNotEquals(0, ReservationQueries.getReservationValues(bobsBooking, act, db).size());
    }

    @Test
    public void aResourceWithPricesIsSavedLoadedAndDeletedWithItsPrices() {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_res_shortName), "Court 1");
        cv.put(act.getString(R.string.tc_res_color), Color.WHITE);
        cv.put(act.getString(R.string.tc_res_textcolor), Color.BLACK);
        cv.put(act.getString(R.string.tc_res_list_position), 2);
        // cv is reused, so the second resource keeps the colours and only replaces the name and
        // the position; hall (position 1) must then list before court (position 2).
        long court = ResourceDao.insertResource(cv, act, db);
        cv.put(act.getString(R.string.tc_res_shortName), "Hall");
        cv.put(act.getString(R.string.tc_res_list_position), 1);
        long hall = ResourceDao.insertResource(cv, act, db);
        price(court, "Day", 100, -9997);
        price(court, "Hour", 12.5, -9998);
        price(hall, "Hour", 30, -9998);

        ContentValues loaded = ResourceDao.getResource(court, act, db);
        assertEquals("Court 1", loaded.getAsString(act.getString(R.string.tc_res_shortName)));
        assertEquals(Color.WHITE, (int) loaded.getAsInteger(act.getString(R.string.tc_res_color)));
        // available and isGroupSeparator were never supplied, so these two lines check the
        // defaults set on insert: 1 and 0.
        assertEquals(1, (int) loaded.getAsInteger(act.getString(R.string.tc_res_available)));
        assertEquals(0, (int) loaded.getAsInteger(act.getString(R.string.tc_res_isGroupSeparator)));
        // the list follows the list position
        ArrayList<IdValuePair> all = ResourceDao.getResources(act, db);
        assertEquals(hall, all.get(0).getId());
        assertEquals(court, all.get(1).getId());
        // A new ResourceCache over the same helper must read the row that ResourceDao wrote.
        assertEquals("Court 1", new ResourceCache(act, db).getResource(court).getAsString(act.getString(R.string.tc_res_shortName)));

        // prices ordered by charge type (-9998 per hour before -9997 per day)
        ArrayList<IdValuePair> prices = ResourcePriceDao.getPriceEntries(court, act, db);
        assertEquals(2, prices.size());
        assertEquals("Hour", prices.get(0).getValues().getAsString(act.getString(R.string.tc_rp_name)));
        assertEquals(12.5, prices.get(0).getValues().getAsDouble(act.getString(R.string.tc_rp_price)), 0);
        // Each summary line is the name, the price as a double (100 becomes "100.0"), the currency
        // and the charge-type text. Lines are joined by newlines in the same order as
        // getPriceEntries.
        assertEquals("Hour  /  12.5  EUR  /  " + act.getString(R.string.text_chargePerHour) + "\nDay  /  100.0  EUR  /  "
                + act.getString(R.string.text_chargePerDay), ResourcePriceDao.getPriceSummary(court, act, db));

        ResourceDao.deleteResource(court, act, db);
        assertNull(ResourceDao.getResource(court, act, db));
        // The price rows of the deleted resource are expected to go with it.
        assertTrue(ResourcePriceDao.getPriceEntries(court, act, db).isEmpty());
        assertEquals("the other resource keeps its price", 1, ResourcePriceDao.getPriceEntries(hall, act, db).size());
    }
}
