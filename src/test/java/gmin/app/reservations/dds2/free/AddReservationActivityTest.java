/*
 * Exercises AddReservationActivity through its own buttons and popups and the sub-screens it
 * starts, then checks the rows it leaves in the database. Before each test, data() writes one
 * resource, one employee, one customer in the default group and two services through the app's
 * DAOs, using a plain host activity as the context. Sub-screens are real activities built from the
 * intent the form started, and their results are fed back with receiveResult, so each answer must
 * follow its matching click. Saved reservations are read back with ReservationQueries over the
 * fixed test day.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.ResourcePriceDao;
import app.booking.ServantDao;
import app.booking.ServiceTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The reservation form driven like a user: create, edit the time, clash, delete, cancel. */
@RunWith(RobolectricTestRunner.class)
public class AddReservationActivityTest {

    /**
     * A plain activity used only as the Context for resources and DAOs, so the string keys resolve
     * the same way they do in the form.
     */
    private Activity host;
    private DatabaseHelper db;
    /**
     * Row ids of the fixture rows, compared against the ids the form stores.
     */
    private long resource, employee, customer;

    @Before
    public void data() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DatabaseHelper(host);
        ContentValues r = new ContentValues();
        r.put(host.getString(R.string.tc_res_shortName), "Court 1");
        r.put(host.getString(R.string.tc_res_color), -1);
        resource = ResourceDao.insertResource(r, host, db);
        ContentValues e = new ContentValues();
        e.put(host.getString(R.string.tc_emp_surname), "Lee");
        e.put(host.getString(R.string.tc_emp_name), "Kim");
        employee = EmployeeDb.insert(e, host, db);
        ContentValues u = new ContentValues();
        u.put(host.getString(R.string.tc_user_surname), "Smith");
        u.put(host.getString(R.string.tc_user_name), "Ann");
        u.put(host.getString(R.string.tc_user_group_id), ServantDao.getDefaultServantId(host));
        customer = db.getWritableDatabase().insert(host.getString(R.string.db_tbl_user), null, u);
        // Two services with charge types -9999 and -9998 and prices 10 and 5; the create test
        // selects both.
        service("Balls", -9999, 10);
        service("Light", -9998, 5);
    }

    @After
    public void close() {
        db.close();
    }

    private void service(String name, int chargeType, double price) {
        ContentValues s = new ContentValues();
        s.put(host.getString(R.string.tc_srvc_name), name);
        s.put(host.getString(R.string.tc_srvc_charge_type), chargeType);
        s.put(host.getString(R.string.tc_srvc_price), price);
        ServiceTable.insertService(s, host, db);
    }

    /**
     * Milliseconds for the given hour, at minute zero on one fixed day in the default time zone;
     * milliseconds are zeroed so the value can match stored timestamps exactly.
     */
    static long at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2030, Calendar.MARCH, 10, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Runs the main-looper work that falls due within the next 100 ms, which covers short delayed
     * posts as well as immediate ones.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Opens the popup behind the anchor and taps the first row of its item list; the fixture has
     * one resource and one employee, so that row is the only choice.
     */
    private void popupItem(Activity a, int anchor) {
        a.findViewById(anchor).performClick();
        ((ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll)).getChildAt(0).performClick();
        idle();
    }

    /**
     * Answers the date request that the button started with a result for the fixed day. The result
     * echoes the request's y, m and d values as fy, fm and fd and carries the button id under svi.
     */
    private void pickDate(Activity a, int btn) {
        a.findViewById(btn).performClick();
        Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(in, Activity.RESULT_OK, new Intent().putExtra("svi", btn)
                .putExtra("y", 2030).putExtra("m", Calendar.MARCH).putExtra("d", 10)
                .putExtra("fy", in.getIntExtra("y", -1)).putExtra("fm", in.getIntExtra("m", -1)).putExtra("fd", in.getIntExtra("d", -1)));
    }

    /** Taps a time button and answers with the real time picker. */
    private void pickTime(Activity a, int btn, int hour) {
        a.findViewById(btn).performClick();
        // The started intent must target TimePickerDlgAct with mg equal to 5, and the picker is
        // built from that same intent so it reads the same extras.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TimePickerDlgAct.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(5, started.intent.getIntExtra("mg", -1));
        Activity picker = Robolectric.buildActivity(TimePickerDlgAct.class, started.intent).setup().get();
        ((NumberPicker) picker.findViewById(R.id.hour_np)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_np)).setValue(0);
        picker.findViewById(R.id.ok_btn).performClick();
        // The picker's own result code and intent are handed back, so the form receives exactly
        // what the picker's OK button produced.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * With -1 as the row id the form opens empty, and saving it adds a new row, as the create test
     * checks.
     */
    private Activity newForm() {
        return Robolectric.buildActivity(AddReservationActivity.class, new Intent().putExtra("appointment_db_id", -1L)).setup().get();
    }

    /**
     * Both dates are set before the times, and the resource and employee are chosen last, each
     * being the only entry of its popup.
     */
    private void fillForm(Activity a, int from, int to) {
        pickDate(a, R.id.from_date_btn);
        pickDate(a, R.id.to_date_btn);
        pickTime(a, R.id.from_time_btn, from);
        pickTime(a, R.id.to_time_btn, to);
        popupItem(a, R.id.resource_btn_ll);
        popupItem(a, R.id.employee_btn_ll);
    }

    private void ok(Activity a) {
        a.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /**
     * Reads the rows in the OK state whose times fall between hour 0 and hour 23 of the test day.
     */
    private ArrayList<IdValuePair> saved() {
        return ReservationQueries.queryReservationsInRange(host, db, host.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), at(0), at(23));
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void createAReservationWithCustomerAndTwoServices() {
        Activity a = newForm();
        // Hours 10 to 12 give a two-hour span, which the service picker receives below.
        fillForm(a, 10, 12);
        assertEquals("Court 1", text(a, R.id.resource_btn));
        assertEquals("Lee Kim", text(a, R.id.employee_btn));

        a.findViewById(R.id.add_cu_iv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Tapping the first row of the customer list picks the single fixture customer and sets
        // that screen's result.
        Activity customers = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
        ((LinearLayout) customers.findViewById(R.id.customer_rows_ll)).getChildAt(0).performClick();
        shadowOf(a).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        idle();
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.rsv_persons_ll)).getChildCount());

        a.findViewById(R.id.add_srvc_iv).performClick();
        ShadowActivity.IntentForResult svc = shadowOf(a).getNextStartedActivityForResult();
        // The span passed to the service picker is 2 × 3600000 = 7200000 ms, the time between the
        // two picked hours.
        assertEquals(2 * 3600000L, svc.intent.getLongExtra("dr", 0));
        Activity services = Robolectric.buildActivity(ServiceSelectAct_dds.class, svc.intent).setup().get();
        // In each row the checkbox is the first child, so checking the first two rows selects both
        // fixture services.
        LinearLayout rows = services.findViewById(R.id.text_rows_ll);
        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        ((CheckBox) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).setChecked(true);
        services.findViewById(R.id.ok_btn).performClick();
        shadowOf(a).receiveResult(svc.intent, shadowOf(services).getResultCode(), shadowOf(services).getResultIntent());
        // The form computes this total of 20 from the two selected services and the two-hour span.
        assertEquals("20", text(a, R.id.pricetotal_value_et));

        // The work timer runs on the placeholder row until the save copies it to the new row.
        a.findViewById(R.id.rsv_rtc_duration_btn_ll).performClick();
        android.widget.PopupWindow timer = shadowOf(a.getApplication()).getLatestPopupWindow();
        timer.getContentView().findViewById(R.id.startpause_btn).performClick();
        timer.dismiss();
        ((EditText) a.findViewById(R.id.title_edit)).setText("Match");
        ok(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ArrayList<IdValuePair> rows2 = saved();
        assertEquals(1, rows2.size());
        ContentValues v = ReservationQueries.getReservationValues(rows2.get(0).getId(), host, db);
        // Compared in whole minutes by dividing by 60000, so only the minute the form stored is
        // checked.
        assertEquals(at(10) / 60000, v.getAsLong(host.getString(R.string.tc_reservFromTs)) / 60000);
        assertEquals(2 * 3600000L, (long) v.getAsLong(host.getString(R.string.tc_reservDurMs)));
        assertEquals(resource, (long) v.getAsLong(host.getString(R.string.tc_reservation_srvc_id)));
        assertEquals(employee, (long) v.getAsLong(host.getString(R.string.tc_rsv_emp_id)));
        assertEquals(customer, (long) ReservationQueries.parseIdList(v.getAsString(host.getString(R.string.tc_rsv_persons_list))).get(0));
        // The service list column holds two entries, one for each checked service.
        assertEquals(2, ReservationQueries.parseServiceEntries(v.getAsString(host.getString(R.string.tc_rsv_srvcs))).size());
        assertEquals(20.0, v.getAsDouble(host.getString(R.string.tc_rsv_paymentTotal)), 0.001);
        assertEquals("Match", v.getAsString(host.getString(R.string.tc_reservation_title)));
        // The timer start must be set on the saved row and must be back at 0 on row 0 afterwards.
        assertTrue(v.getAsLong(host.getString(R.string.tc_rsv_rtc_start_ts)) > 0);
        assertEquals(0, (long) ReservationQueries.getReservationValues(0, host, db).getAsLong(host.getString(R.string.tc_rsv_rtc_start_ts)));
    }

    /**
     * Writes a reservation directly, bypassing the form, with total 40 and discount 5; for
     * example, stored(10, 12) starts at at(10) and lasts 2 × 3600000 ms.
     */
    private long stored(int from, int to) {
        ContentValues cv = new ContentValues();
        cv.put(host.getString(R.string.tc_reservFromTs), at(from));
        cv.put(host.getString(R.string.tc_reservDurMs), (to - from) * 3600000L);
        cv.put(host.getString(R.string.tc_reservation_srvc_id), resource);
        cv.put(host.getString(R.string.tc_rsv_emp_id), employee);
        cv.put(host.getString(R.string.tc_reservation_state), host.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(host.getString(R.string.tc_reservation_title), "Stored");
        cv.put(host.getString(R.string.tc_rsv_paymentTotal), 40.0);
        cv.put(host.getString(R.string.tc_rsv_paymentDiscount), 5.0);
        return ReservationQueries.insertReservation(cv, host, db);
    }

    /**
     * Returns the controller rather than the activity, so a test can drive lifecycle steps later.
     */
    private ActivityController<AddReservationActivity> editForm(long id) {
        return Robolectric.buildActivity(AddReservationActivity.class, new Intent().putExtra("appointment_db_id", id)).setup();
    }

    @Test
    public void editTheTimeAndKeepTheDiscountAcrossASubScreen() {
        long id = stored(10, 12);
        ActivityController<AddReservationActivity> c = editForm(id);
        Activity a = c.get();
        // A stored discount of 5.0 is shown as "5".
        assertEquals("5", text(a, R.id.paydiscount_value_et));
        pickTime(a, R.id.from_time_btn, 14);
        pickTime(a, R.id.to_time_btn, 17);
        // Pause, stop, restart and resume mimic leaving for another screen and coming back, and
        // the discount must still read 5 afterwards.
        c.pause().stop().restart().resume();
        assertEquals("5", text(a, R.id.paydiscount_value_et));
        ok(a);
        assertTrue(a.isFinishing());
        ContentValues v = ReservationQueries.getReservationValues(id, host, db);
        // An exact match works because at() zeroes seconds and milliseconds and the picker sets
        // minute 0; hours 14 to 17 give 3 × 3600000 ms.
        assertEquals(at(14), (long) v.getAsLong(host.getString(R.string.tc_reservFromTs)));
        assertEquals(3 * 3600000L, (long) v.getAsLong(host.getString(R.string.tc_reservDurMs)));
        assertEquals(5.0, v.getAsDouble(host.getString(R.string.tc_rsv_paymentDiscount)), 0.001);
        // Still one row, so the save updated the existing reservation and added none.
        assertEquals(1, saved().size());
    }

    @Test
    public void aClashWithAnotherReservationIsRefused() {
        stored(10, 12);
        Activity a = newForm();
        // Hours 11 to 13 overlap the stored 10 to 12 on the same resource and employee.
        fillForm(a, 11, 13);
        assertFalse(a.findViewById(R.id.ok_btn).isEnabled());
        // Pressing OK anyway must neither close the form nor add a row.
        ok(a);
        assertFalse(a.isFinishing());
        assertEquals(1, saved().size());
    }

    @Test
    public void deleteAReservation() {
        long id = stored(10, 12);
        Activity a = editForm(id).get();
        a.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation in a popup, and that popup's OK button removes the row.
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // An empty ContentValues means the row no longer exists.
        assertEquals(0, ReservationQueries.getReservationValues(id, host, db).size());
    }

    @Test
    public void cancelLeavesTheDatabaseAsItWas() {
        long id = stored(10, 12);
        ContentValues before = ReservationQueries.getReservationValues(id, host, db);
        Activity a = editForm(id).get();
        // Makes edits that cancel must discard: a new start hour and a new title.
        pickTime(a, R.id.from_time_btn, 8);
        ((EditText) a.findViewById(R.id.title_edit)).setText("Changed");
        a.findViewById(R.id.cancel_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Even for an existing row, the cancel result carries -1 as the row id.
        assertEquals(-1, shadowOf(a).getResultIntent().getLongExtra("appointment_db_id", 0));
        // Every column value must equal the snapshot taken before the form opened.
        assertEquals(before, ReservationQueries.getReservationValues(id, host, db));
    }

    @Test
    public void renameTheGroupFromTheForm() {
        ActivityController<AddReservationActivity> c = editForm(stored(10, 12));
        Activity a = c.get();
        a.findViewById(R.id.edit_event_group_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // stored() sets no group, yet the group editor receives the default group id.
        assertEquals(ServantDao.getDefaultServantId(host), started.intent.getLongExtra("servant_id", -1));
        Activity g = Robolectric.buildActivity(UpdateServantActivity.class, started.intent).setup().get();
        ((EditText) g.findViewById(R.id.group_name_et)).setText("VIP");
        g.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        // After a lifecycle cycle like returning from the editor, the group label must show the
        // new name.
        c.pause().stop().restart().resume();
        assertEquals("VIP", text(a, R.id.event_group_btn));
    }

    /** Taps the entry of the latest popup that shows the text (or its clickable row). */
    private boolean tap(android.view.View v, String label) {
        // Matches on trimmed text; when the TextView handles no click itself, performClick returns
        // false and the click goes to its parent row.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(label)) return v.performClick() || ((android.view.View) v.getParent()).performClick();
        // Searches depth-first and stops at the first match; false means no view in the tree shows
        // the label.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /**
     * The assertion fails the test when the popup offers no entry with that label.
     */
    private void popup(Activity a, int anchor, String label) {
        a.findViewById(anchor).performClick();
        assertTrue(tap(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), label));
        idle();
    }

    @Test
    public void durationGroupResourcePriceAndUnitFromTheFormsPopups() {
        // Payment units are configured as a space-separated list, so the unit popup offers USD.
        DatabaseInitializer.updateConfigValue(host, host.getString(R.string.appCfg_paymentUnits), "EUR USD");
        // A price entry of 15 for the fixture resource, which the price popup lists as Hourly.
        ContentValues p = new ContentValues();
        p.put(host.getString(R.string.tc_rp_resource_id), resource);
        p.put(host.getString(R.string.tc_rp_name), "Hourly");
        p.put(host.getString(R.string.tc_rp_price), 15.0);
        p.put(host.getString(R.string.tc_rp_charge_type), -9998);
        ResourcePriceDao.insertPrice(p, host, db);
        long id = stored(10, 12);
        Activity a = editForm(id).get();

        // One tap on the hour-up control of the duration dialog takes the two-hour reservation to
        // three hours, as the stored duration confirms below.
        a.findViewById(R.id.rsv_duration_btn).performClick();
        android.view.View dlg = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        dlg.findViewById(R.id.dhrUp).performClick();
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        idle();
        popup(a, R.id.event_group_btn, "Group 2");
        assertEquals("Group 2", text(a, R.id.event_group_btn));
        popup(a, R.id.res_price_iv, "Hourly");
        // With that price chosen for the three-hour span, the form shows a total of 45.
        assertEquals("45", text(a, R.id.pricetotal_value_et));
        popup(a, R.id.pricetotal_units_btn, "USD");
        // Choosing USD on the total's unit button also changes the unit label of the remaining
        // amount.
        assertEquals("USD", text(a, R.id.payrest_units_tv));
        ((EditText) a.findViewById(R.id.pricetotal_value_et)).setText("50");
        // The total typed by hand replaces the computed 45, so the saved row has price_editable
        // set to 1 and a total of 50.
        ok(a);

        ContentValues v = ReservationQueries.getReservationValues(id, host, db);
        assertEquals(3 * 3600000L, (long) v.getAsLong(host.getString(R.string.tc_reservDurMs)));
        assertEquals("USD", v.getAsString(host.getString(R.string.tc_rsv_paymentUnit)));
        assertEquals(50.0, v.getAsDouble(host.getString(R.string.tc_rsv_paymentTotal)), 0.001);
        assertEquals(1, (int) v.getAsInteger(host.getString(R.string.tc_rsv_price_editable)));
        // The stored price id is that of the resource's first price entry, which is its only one
        // here.
        assertEquals(ResourcePriceDao.getPriceEntries(resource, host, db).get(0).getId(), (long) v.getAsLong(host.getString(R.string.tc_rsv_res_price_id)));
        assertEquals("Group 2", groupName(v));
    }

    /**
     * Looks up the group row by the reservation's stored group id and returns its surname column,
     * which holds the group name.
     */
    private String groupName(ContentValues v) {
        return app.booking.GroupColorRepository.getGroupValues(v.getAsLong(host.getString(R.string.tc_rsv_group_dbId)), host, db).getAsString(host.getString(R.string.tc_servant_surname));
    }
}
