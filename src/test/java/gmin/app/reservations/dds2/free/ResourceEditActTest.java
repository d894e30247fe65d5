/*
 * Tests resources and their price lists through the resource form and the resource list. The form
 * is opened with the resource id under "sid", -1 for a new one. A price row is added through a
 * popup and typed into columns 0 and 1. Its charge type is chosen from the popup behind column 3,
 * and column 4 removes the row. insert puts a resource and one "Hour" price straight into the
 * database for tests that start from saved data. After each popup tap the looper is idled so
 * posted work runs before the checks.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ResourceDao;
import app.booking.ResourcePriceDao;

import gmin.app.lib.modcsappcommon.ColorPickerActCL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Resources and their prices: add with prices, disable in the list, colour from the picker, copy prices. */
@RunWith(RobolectricTestRunner.class)
public class ResourceEditActTest {

    private Activity open(long id) {
        return Robolectric.buildActivity(ResourceEditAct_dds.class, new Intent().putExtra("sid", id)).setup().get();
    }

    /**
     * Taps a button in the latest popup, then idles the main looper so the tap's posted work has
     * run when the method returns.
     */
    private void popupTap(Activity a, int id) {
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TableRow priceRow(Activity a, int i) {
        return (TableRow) ((TableLayout) a.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
    }

    /**
     * The add button opens a popup whose "add new" entry appends a row. The new row is the table's
     * last child, and its name and price fields are filled.
     */
    private void addPriceRow(Activity a, String name, String price) {
        a.findViewById(R.id.add_price_iv).performClick();
        popupTap(a, R.id.btn_add_new);
        TableLayout t = a.findViewById(R.id.pricelistrows_ll);
        TableRow row = priceRow(a, t.getChildCount() - 1);
        ((EditText) row.getChildAt(0)).setText(name);
        ((EditText) row.getChildAt(1)).setText(price);
    }

    /**
     * Stores a resource with only its short name, plus one price named "Hour" with charge type
     * -9998, and returns the resource id.
     */
    private long insert(Activity a, String name, double price) {
        DatabaseHelper db = new DatabaseHelper(a);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_res_shortName), name);
        long id = ResourceDao.insertResource(cv, a, db);
        cv = new ContentValues();
        cv.put(a.getString(R.string.tc_rp_resource_id), id);
        cv.put(a.getString(R.string.tc_rp_name), "Hour");
        cv.put(a.getString(R.string.tc_rp_price), price);
        cv.put(a.getString(R.string.tc_rp_charge_type), -9998);
        ResourcePriceDao.insertPrice(cv, a, db);
        return id;
    }

    @Test
    public void addAResourceWithTwoPricesOfDifferentChargeTypes() {
        Activity a = open(-1);
        ((EditText) a.findViewById(R.id.srvc_shortName_editText)).setText("Court");
        addPriceRow(a, "Hour", "12,5");
        addPriceRow(a, "Day", "80");
        // Column 3 of the second row opens the charge-type popup. The choice made there makes the
        // child-discount block visible, as checked next.
        priceRow(a, 1).getChildAt(3).performClick();
        popupTap(a, R.id.btn_resChargePerDayAndPerson_dds);
        assertEquals(View.VISIBLE, a.findViewById(R.id.child_discount_ll).getVisibility());
        // a row added by mistake is removed again before saving
        addPriceRow(a, "Wrong", "1");
        // Column 4 of the new third row removes it, so only two rows are saved.
        priceRow(a, 2).getChildAt(4).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        DatabaseHelper db = new DatabaseHelper(a);
        long id = ResourceDao.getResources(a, db).get(0).getId();
        // A new resource is saved with its available column set to 1.
        assertEquals(1, (int) ResourceDao.getResource(id, a, db).getAsInteger(a.getString(R.string.tc_res_available)));
        ArrayList<IdValuePair> prices = ResourcePriceDao.getPriceEntries(id, a, db);
        assertEquals(2, prices.size());
        double total = 0;
        int types = 0;
        for (IdValuePair p : prices) {
            total += p.getValues().getAsDouble(a.getString(R.string.tc_rp_price));
            types += p.getValues().getAsInteger(a.getString(R.string.tc_rp_charge_type));
        }
        // 12.5 + 80 = 92.5: the "12,5" typed with a comma was stored as twelve and a half, and the
        // removed row's price of 1 is not counted.
        assertEquals(92.5, total, 0.001);
        // The two rows' charge types must add up to -9998 + -9996.
        assertEquals(-9998 + -9996, types);
    }

    @Test
    public void disableAResourceInTheList() {
        // A plain Activity serves only as a context for inserting the resource.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long id = insert(a, "Court", 10);
        Activity list = Robolectric.buildActivity(ResourcesListAct.class).setup().get();
        // Each list row is a TableRow with the availability checkbox at index 0 and the name
        // button at index 1.
        TableRow row = (TableRow) ((TableLayout) list.findViewById(R.id.srvcRows_layout)).getChildAt(0);
        assertEquals("Court", ((Button) row.getChildAt(1)).getText().toString());
        CheckBox cb = (CheckBox) row.getChildAt(0);
        assertTrue(cb.isChecked());
        cb.performClick();
        // The click writes 0 to the available column at once, with no save step.
        assertEquals(0, (int) ResourceDao.getResource(id, list, new DatabaseHelper(list)).getAsInteger(list.getString(R.string.tc_res_available)));
    }

    @Test
    public void editTheColourFromThePicker() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long id = insert(a, "Court", 10);
        ActivityController<ResourceEditAct_dds> c = Robolectric.buildActivity(ResourceEditAct_dds.class, new Intent().putExtra("sid", id)).setup();
        Activity e = c.get();
        ((EditText) e.findViewById(R.id.srvc_shortName_editText)).setText("Hall");
        e.findViewById(R.id.bgcolor_btn).performClick();
        // The colour button opens a popup whose pick entry starts ColorPickerActCL for a result,
        // carrying a "thx" extra.
        popupTap(e, R.id.btn_color_pick);
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(ColorPickerActCL.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.hasExtra("thx"));

        Activity picker = Robolectric.buildActivity(ColorPickerActCL.class, pick).setup().get();
        // Each swatch carries its colour value as its view tag. Tapping the one tagged 0xFF43A047
        // makes the picker set RESULT_OK with that colour.
        picker.getWindow().getDecorView().findViewWithTag(0xFF43A047).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // the picker covered the form, which comes back with the typed name
        c.pause().stop().restart().start();
        // The picker's own result intent is handed to the form as its activity result before the
        // form resumes.
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        c.resume();
        e.findViewById(R.id.ok_btn).performClick();
        ContentValues cv = ResourceDao.getResource(id, e, new DatabaseHelper(e));
        // The picked colour, the typed name and the single existing price all survive the save.
        assertEquals(0xFF43A047, (int) cv.getAsInteger(e.getString(R.string.tc_res_color)));
        assertEquals("Hall", cv.getAsString(e.getString(R.string.tc_res_shortName)));
        assertEquals(1, ResourcePriceDao.getPriceEntries(id, e, new DatabaseHelper(e)).size());
    }

    @Test
    public void copyingFromAResourceWithoutPricesClearsOnlyThisResourcesPrices() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long court = insert(a, "Court", 10);
        long hall = insert(a, "Hall", 20);
        DatabaseHelper db = new DatabaseHelper(a);
        ContentValues cv = new ContentValues();
        cv.put(a.getString(R.string.tc_res_shortName), "Empty");
        // A third resource, "Empty", with no prices.
        ResourceDao.insertResource(cv, a, db);

        Activity e = open(court);
        e.findViewById(R.id.add_price_iv).performClick();
        popupTap(e, R.id.btn_copy_from);
        View list = shadowOf(e.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        ((android.view.ViewGroup) list).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ResourcePriceDao.getPriceEntries(court, e, db).size());
        assertEquals(1, ResourcePriceDao.getPriceEntries(hall, e, db).size());
    }

    @Test
    public void pricesCopiedToANewResourceGoWithItsCancel() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        insert(a, "Court", 10);
        DatabaseHelper db = new DatabaseHelper(a);
        Activity e = open(-1);
        e.findViewById(R.id.add_price_iv).performClick();
        popupTap(e, R.id.btn_copy_from);
        View list = shadowOf(e.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        ((android.view.ViewGroup) list).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ResourcePriceDao.getPriceEntries(-1, e, db).size());
        e.findViewById(R.id.cancel_btn).performClick();
        // Cancel deletes those -1 prices, so none are left behind.
        assertEquals(0, ResourcePriceDao.getPriceEntries(-1, e, db).size());
    }
}
