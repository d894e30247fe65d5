/*
 * Robolectric tests that drive the calendar screen the way a user does, with taps, long-presses,
 * popup menus and the back key, and check both the views it draws and the rows it stores. Each
 * test gets an activity that has only been created, seeds the database through the static helpers
 * using that activity's dbHelper, and only then calls show() to run the rest of the lifecycle, so
 * the first drawing already sees the seeded rows. Drawn reservations and resource rows are found
 * by scanning child views for a matching id. Menus are read from the latest popup window. Each
 * screen a tap starts is checked by its intent and then launched itself, so that its startup also
 * runs.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.reservation.view.GradientPathButton;
import app.reservation.view.ServiceButton;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;
import views.CacheButton;

/** The main screen (calendar), driven the way a user does. */
@RunWith(RobolectricTestRunner.class)
public class CsAppMl22ActivityTest {

    private ActivityController<CsAppMl22Activity> controller;

    /**
     * Runs before each test; the executor override is installed before the activity is built, so
     * that any AsyncTask started during create or resume also runs inline.
     */
    @Before
    public void drawAtOnce() {
        // the reservations are drawn by an AsyncTask: run it on the spot
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(CsAppMl22Activity.class).create();
    }

    private CsAppMl22Activity show() {
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Drains the main looper so that posted work, such as popup contents and redraws after a
     * click, is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the content of the most recent popup the application shadow recorded; a popup shown
     * earlier stays the latest until another opens, so callers must open the one they mean first.
     */
    private static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Linear scan of the grid's children for a GradientPathButton with this rowId; tests rely on a
     * null result to assert that a reservation is not drawn, for example on another day or after
     * it moved to the queue.
     */
    private static GradientPathButton drawn(Activity a, long rsvId) {
        ViewGroup rows = a.findViewById(R.id.reservation_rows_rl);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof GradientPathButton && ((GradientPathButton) rows.getChildAt(i)).rowId == rsvId)
                return (GradientPathButton) rows.getChildAt(i);
        return null;
    }

    /**
     * Every child of the left bar is cast to ServiceButton; returns null when no row has this
     * resource id.
     */
    private static ServiceButton row(Activity a, long resId) {
        ViewGroup bar = a.findViewById(R.id.srvcs_left_bar_rl);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((ServiceButton) bar.getChildAt(i)).serviceId == resId) return (ServiceButton) bar.getChildAt(i);
        return null;
    }

    /**
     * Compares layout positions taken from the margins rather than laid-out coordinates; an equal
     * top margin for a reservation and a resource row means the reservation sits in that row.
     */
    private static int top(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }

    /**
     * Today plus plusDays, formatted as day of month without padding, then the short month name
     * and the year in the default locale; callers use endsWith, so the date button may carry a
     * prefix before it.
     */
    private static String day(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plusDays);
        return String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);
    }

    /**
     * Reads the row back through ReservationQueries; tests treat an empty ContentValues (size 0)
     * as a deleted reservation.
     */
    private ContentValues stored(CsAppMl22Activity a, long rsvId) {
        return ReservationQueries.getReservationValues(rsvId, a, a.dbHelper);
    }

    /** Long-press on the grid at that resource's row and that hour (day view from 8:00). */
    private static void longPressSlot(CsAppMl22Activity a, long resId, int hour) {
        // The strip of date buttons is split into 10 hour columns, 8:00 to 17:00. For hour 14 and
        // a 1000 px strip, w is 100 and x is 6 * 100 + 50 = 650, the centre of that column. y is
        // the vertical centre of the resource's row.
        View rows = a.findViewById(R.id.reservation_rows_rl);
        int w = a.findViewById(R.id.date_buttons_ll).getWidth() / 10;
        ServiceButton r = row(a, resId);
        float x = (hour - 8) * w + w / 2f, y = (r.getTop() + r.getBottom()) / 2f;
        // performLongClick carries no coordinates of its own, so the DOWN event delivers the touch
        // point first and CANCEL ends the gesture without a tap.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        rows.performLongClick();
        idle();
    }

    @Test
    public void startsWithTodayAndDrawsTodaysReservationInItsResourceRow() {
        CsAppMl22Activity a = controller.get();
        resource(a, "Room 1");
        long room2 = resource(a, "Room 2");
        long rsv = reservation(a, room2, -1, "", 10, 0, 90, "Haircut");
        show();
        assertTrue(((Button) a.findViewById(R.id.date_buttonH)).getText().toString().endsWith(day(0)));
        GradientPathButton b = drawn(a, rsv);
        assertNotNull(b);
        assertEquals(top(row(a, room2)), top(b));
        // week view: today is the first column
        assertTrue(((ViewGroup.MarginLayoutParams) b.getLayoutParams()).leftMargin
                < a.getResources().getDimensionPixelSize(R.dimen.main_view_date_btn_width));
        // a tap shows its details in the footer
        click(b);
        assertEquals(View.VISIBLE, a.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals("Room 2  /  ", ((TextView) a.findViewById(R.id.fotter_rsc_name)).getText().toString());
        // a tap on a resource shows the resource
        click(row(a, room2));
        assertEquals("Room 2", ((TextView) a.findViewById(R.id.fotter_hour_tv)).getText().toString());
    }

    @Test
    public void arrowsMoveOneDayInDayViewAndAWeekInWeekView() {
        CsAppMl22Activity a = controller.get();
        long rsv = reservation(a, resource(a, "Room 1"), -1, "", 10, 0, 60, "");
        mode(a, "0");
        show();
        click(a.findViewById(R.id.date_arr_right));
        assertTrue(((Button) a.findViewById(R.id.date_buttonH)).getText().toString().endsWith(day(1)));
        assertNull(drawn(a, rsv));
        click(a.findViewById(R.id.date_arr_left));
        assertNotNull(drawn(a, rsv));

        mode(a, "1");
        click(a.findViewById(R.id.date_arr_left));
        assertTrue(((Button) a.findViewById(R.id.date_buttonH)).getText().toString().endsWith(day(-7)));
        // a tap on a day of the week view opens that day in the day view (8:00 to 18:00)
        click(((ViewGroup) a.findViewById(R.id.date_buttons_ll)).getChildAt(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(((Button) a.findViewById(R.id.date_buttonH)).getText().toString().endsWith(day(-5)));
        assertEquals(10, ((ViewGroup) a.findViewById(R.id.date_buttons_ll)).getChildCount());
    }

    @Test
    public void movedToTheQueueAndPutIntoAFreeSlotTheReservationGetsTheSlotsTime() {
        CsAppMl22Activity a = controller.get();
        long room1 = resource(a, "Room 1"), room2 = resource(a, "Room 2");
        long rsv = reservation(a, room1, -1, "", 10, 0, 60, "Haircut");
        mode(a, "0");
        show();
        drawn(a, rsv).performLongClick();
        click(popup().findViewById(R.id.hour_item_menu_move2cache));
        assertEquals(a.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                (int) stored(a, rsv).getAsInteger(a.getString(R.string.tc_reservation_state)));
        assertNull(drawn(a, rsv));
        LinearLayout queue = a.findViewById(R.id.cache_layout);
        assertEquals(rsv, ((CacheButton) queue.getChildAt(0)).rowId);

        longPressSlot(a, room2, 14);
        click(popup().findViewById(R.id.free_place_menu_put_from_cache));
        ContentValues cv = stored(a, rsv);
        assertEquals(a.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                (int) cv.getAsInteger(a.getString(R.string.tc_reservation_state)));
        assertEquals(room2, (long) cv.getAsLong(a.getString(R.string.tc_reservation_srvc_id)));
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(cv.getAsLong(a.getString(R.string.tc_reservFromTs)));
        assertEquals(14, from.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, queue.getChildCount());
        assertEquals(top(row(a, room2)), top(drawn(a, rsv)));
    }

    @Test
    public void deleteFromTheReservationMenuRemovesIt() {
        CsAppMl22Activity a = controller.get();
        long rsv = reservation(a, resource(a, "Room 1"), -1, "", 10, 0, 60, "");
        show();
        drawn(a, rsv).performLongClick();
        // Delete asks for confirmation in a second popup, so the row is only gone after its
        // ok_btn.
        click(popup().findViewById(R.id.hour_item_menu_delete));
        click(popup().findViewById(R.id.ok_btn));
        assertEquals(0, stored(a, rsv).size());
        assertNull(drawn(a, rsv));
    }

    @Test
    public void backClosesTheFooterThenLeavesAndPurgesReservationsPastTheKeepDays() {
        CsAppMl22Activity a = controller.get();
        long room1 = resource(a, "Room 1");
        long today = reservation(a, room1, -1, "", 10, 0, 60, ""), old = reservation(a, room1, -1, "", 10, 0, 60, "");
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_reservFromTs), System.currentTimeMillis() - 3 * 86400000L);
        ReservationQueries.updateReservation(old, cv, a, a.dbHelper);
        new DatabaseInitializer(a).setConfigValue(a.getString(R.string.app_cfg_param_keep_days), "DAY");
        show();
        click(drawn(a, today));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.findViewById(R.id.listview_footerA).getVisibility());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // A second activity, only created, supplies the context and helper for the reads made
        // after the first one is destroyed.
        CsAppMl22Activity other = Robolectric.buildActivity(CsAppMl22Activity.class).create().get();
        controller.pause().stop().destroy();
        assertEquals(0, stored(other, old).size());
        assertTrue(stored(other, today).size() > 0);
    }

    @Test
    public void employeeFilterHidesAnotherEmployeesReservation() {
        CsAppMl22Activity a = controller.get();
        long room1 = resource(a, "Room 1");
        long ann = employee(a, "Ann", "Lee"), bob = employee(a, "Bob", "Ray");
        long rsvAnn = reservation(a, room1, ann, "", 9, 0, 60, ""), rsvBob = reservation(a, room1, bob, "", 12, 0, 60, "");
        show();
        click(a.findViewById(R.id.cp_employee_name_btn));
        ViewGroup items = popup().findViewById(R.id.items_list_ll);
        for (int i = 0; i < items.getChildCount(); i++)
            if ("Ann Lee".equals(((Button) items.getChildAt(i)).getText().toString())) click(items.getChildAt(i));
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.cp_employee_name_btn)).getText().toString());
        assertNotNull(drawn(a, rsvAnn));
        assertNull(drawn(a, rsvBob));
    }

    /** The clickable row of the popup list that shows this text. */
    private static View listRow(View v, String text) {
        // Depth-first search that returns the parent group when one of its direct TextView
        // children contains the text and the group is clickable; it matches by containment, so the
        // row may show more than the name, and it returns null when nothing matches.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof TextView && ((TextView) c).getText().toString().contains(text) && g.isClickable()) return g;
                View found = listRow(c, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void reservationMenuEditsCopiesToTheQueueAndReachesItsCustomer() {
        CsAppMl22Activity a = controller.get();
        long cu = customer(a, "Smith", "Ann", "555 0101", "ann@example.com");
        long rsv = reservation(a, resource(a, "Room 1"), -1, "" + cu, 10, 0, 60, "");
        show();
        drawn(a, rsv).performLongClick();
        click(popup().findViewById(R.id.hour_item_menu_edit));
        Intent edit = opened(a);
        assertEquals(AddReservationActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(rsv, edit.getLongExtra("appointment_db_id", -1));

        drawn(a, rsv).performLongClick();
        click(popup().findViewById(R.id.hour_item_menu_send_email));
        click(listRow(popup(), "Smith Ann"));
        // The e-mail screen is started through a wrapper intent that carries the mail intent in
        // EXTRA_INTENT, so it is read here directly instead of being launched with opened().
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        drawn(a, rsv).performLongClick();
        click(popup().findViewById(R.id.timeline_btn));
        click(listRow(popup(), "Smith Ann"));
        assertEquals(cu, opened(a).getLongExtra("pi", -1));

        drawn(a, rsv).performLongClick();
        // Copying makes a new row with its own id in state IN_CACHE while the original stays
        // drawn; the copy's queue menu then deletes only the copy.
        click(popup().findViewById(R.id.hour_item_menu_copy2cache));
        CacheButton copy = (CacheButton) ((LinearLayout) a.findViewById(R.id.cache_layout)).getChildAt(0);
        assertTrue(copy.rowId != rsv);
        assertEquals(a.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                (int) stored(a, copy.rowId).getAsInteger(a.getString(R.string.tc_reservation_state)));
        assertNotNull(drawn(a, rsv));
        // the queued copy's own menu deletes it
        copy.performLongClick();
        click(popup().findViewById(R.id.cache_item_menu_delete));
        click(popup().findViewById(R.id.ok_btn));
        assertEquals(0, stored(a, copy.rowId).size());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.cache_layout)).getChildCount());
    }

    /** Opens the options menu, taps the item and returns the screen it started (and that screen starts). */
    private Intent menu(CsAppMl22Activity a, int item) {
        // A tap on gap_view1 opens the options popup, and the item is then looked up in that
        // popup.
        click(a.findViewById(R.id.gap_view1));
        click(popup().findViewById(item));
        return opened(a);
    }

    private static Intent opened(Activity a) {
        // Takes the intent off the shadow's queue of started activities and fails when there is
        // none. It then builds the named activity class with that intent and runs setup(), so the
        // started screen's own startup runs too. An unknown class name becomes an AssertionError.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertNotNull(it);
        try {
            Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return it;
    }

    @Test
    public void eachMenuItemAndButtonStartsItsScreen() {
        CsAppMl22Activity a = controller.get();
        resource(a, "Room 1");
        mode(a, "0");
        show();
        assertEquals(AppConfigActivity.class.getName(), menu(a, R.id.app_opt_settings).getComponent().getClassName());
        assertEquals(CustomersActivity.class.getName(), menu(a, R.id.app_opt_customers).getComponent().getClassName());
        assertEquals(EmployeesListAct.class.getName(), menu(a, R.id.app_opt_employee).getComponent().getClassName());
        assertEquals(ToDoTasksActivity.class.getName(), menu(a, R.id.app_opt_tasks).getComponent().getClassName());
        assertEquals(MassMessageActivity2.class.getName(), menu(a, R.id.app_opt_grpmsg).getComponent().getClassName());
        assertEquals(SelRsvItems4rptDlg.class.getName(), menu(a, R.id.app_opt_save2file).getComponent().getClassName());
        int[] search = {R.id.searchbyname_btn, R.id.searchbytext_btn, R.id.searchbysrvc_btn, R.id.searchbygroup_btn, R.id.searchbyemployee_btn};
        // The first two search buttons open SearchRsv_v2 and the other three
        // SearchResourceReservationAct; each round reopens the options menu and its search submenu
        // before tapping.
        for (int i = 0; i < search.length; i++) {
            click(a.findViewById(R.id.gap_view1));
            click(popup().findViewById(R.id.app_opt_search));
            click(popup().findViewById(search[i]));
            assertEquals((i < 2 ? SearchRsv_v2.class : SearchResourceReservationAct.class).getName(),
                    opened(a).getComponent().getClassName());
        }
        click(a.findViewById(R.id.gap_view1));
        click(popup().findViewById(R.id.app_opt_monthView));
        // The read falls back to 1 when the preference is absent, so getting 1.5 proves that the
        // month-view item wrote it.
        assertEquals(1.5f, a.getSharedPreferences(a.getPackageName(), 0).getFloat(a.getString(R.string.shPref_scaleDivider), 1f), 0f);

        click(a.findViewById(R.id.date_buttonH));
        assertEquals(DatePickerAct.class.getName(), opened(a).getComponent().getClassName());
        click(a.findViewById(R.id.main_add_round_btn));
        assertEquals(AddReservationActivity.class.getName(), opened(a).getComponent().getClassName());
    }

    @Test
    public void aThemeChosenInTheSettingsRestartsTheCalendarOnce() {
        CsAppMl22Activity a = controller.get();
        show();
        Intent settings = menu(a, R.id.app_opt_settings);
        AppConfigActivity config = Robolectric.buildActivity(AppConfigActivity.class, settings).setup().get();
        config.findViewById(R.id.uiThemeSel_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        controller.pause().stop();
        // back on the calendar: onRestart and onStart, then the settings' result
        controller.restart();
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertTrue(a.isFinishing());
        assertEquals(CsAppMl22Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Inserts a resource with the given short name and both colours set to -1; returns the new row
     * id used as the resource id elsewhere.
     */
    static long resource(CsAppMl22Activity a, String name) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_res_shortName), name);
        cv.put(a.getString(R.string.tc_res_color), -1);
        cv.put(a.getString(R.string.tc_res_textcolor), -1);
        return ResourceDao.insertResource(cv, a, a.dbHelper);
    }

    static long employee(CsAppMl22Activity a, String surname, String name) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_emp_surname), surname);
        cv.put(a.getString(R.string.tc_emp_name), name);
        return EmployeeDb.insert(cv, a, a.dbHelper);
    }

    /**
     * Inserts straight into the user table with SQLiteDatabase.insert, which returns the new row
     * id, or -1 on failure.
     */
    static long customer(CsAppMl22Activity a, String surname, String name, String tel, String email) {
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_user_surname), surname);
        cv.put(a.getString(R.string.tc_user_name), name);
        cv.put(a.getString(R.string.tc_user_tel_no), tel);
        cv.put(a.getString(R.string.tc_user_email), email);
        return a.dbHelper.getWritableDatabase().insert(a.getString(R.string.db_tbl_user), null, cv);
    }

    /** A reservation today at hour:min in group 1. */
    static long reservation(CsAppMl22Activity a, long res, long emp, String persons, int hour, int min, int minutes, String title) {
        // Hour, minute and second are set, but the milliseconds keep the current clock value; the
        // duration is minutes * 60000 computed as a long, so 90 gives 5400000 ms.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_reservFromTs), c.getTimeInMillis());
        cv.put(a.getString(R.string.tc_reservDurMs), minutes * 60000L);
        cv.put(a.getString(R.string.tc_reservation_srvc_id), res);
        cv.put(a.getString(R.string.tc_reservation_state), a.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(a.getString(R.string.tc_rsv_group_dbId), 1L);
        cv.put(a.getString(R.string.tc_rsv_emp_id), emp);
        cv.put(a.getString(R.string.tc_rsv_persons_list), persons);
        cv.put(a.getString(R.string.tc_reservation_title), title);
        return ReservationQueries.insertReservation(cv, a, a.dbHelper);
    }

    /**
     * Writes the day-or-week setting to config; the tests use "0" for the day view and "1" for the
     * week view.
     */
    static void mode(CsAppMl22Activity a, String dayOrWeek) {
        new DatabaseInitializer(a).setConfigValue(a.getString(R.string.appParam_dayOrWeeksMode), dayOrWeek);
    }

    /** Sample rows for the start command: three resources, an employee, a customer, two reservations today; day view. */
    static void sampleDay(CsAppMl22Activity a) {
        // Room 2 gets no reservation, and the customer is linked to the Haircut reservation
        // through the persons list as an id string.
        long room1 = resource(a, "Room 1"), room2 = resource(a, "Room 2"), court = resource(a, "Court");
        long emp = employee(a, "Brown", "Tom");
        long cu = customer(a, "Smith", "Ann", "555 0101", "ann@example.com");
        reservation(a, room1, emp, "" + cu, 10, 0, 90, "Haircut");
        reservation(a, court, emp, "", 13, 0, 120, "Tennis");
        mode(a, "0");
    }
}
