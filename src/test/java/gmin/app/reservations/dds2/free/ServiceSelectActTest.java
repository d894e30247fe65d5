/*
 * Runs the service list together with the service editor it starts for a result. Robolectric only
 * records the started activity, so editor() builds ServiceEditAct_dds from the recorded intent,
 * the test fills the form and presses OK, and back() hands the editor's result to the list's
 * result handler. The first test adds a service, edits it, picks it with a count and deletes it.
 * The second test checks that a row unchecked before the rows are rebuilt stays out of the result.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ServiceTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** Services from the service list: add one, edit it, pick it with a count, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSelectActTest {

    /** Answers the editor the list opened, after the test has filled it in. */
    private Activity editor(Activity list, ShadowActivity.IntentForResult started) {
        // Checks the started class first, then builds the editor from the same intent so that it
        // sees the list's "id" extra.
        assertEquals(ServiceEditAct_dds.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ServiceEditAct_dds.class, started.intent).setup().get();
    }

    private void back(Activity list, ShadowActivity.IntentForResult started, Activity editor) {
        // Passes the editor's result code and intent back as the answer to the list's request; the
        // list rebuilds its rows there.
        shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void addEditPickAndDeleteAService() {
        Activity list = Robolectric.buildActivity(ServiceSelectAct_dds.class, new Intent().putExtra("dr", 7200000L)).setup().get();
        LinearLayout rows = list.findViewById(R.id.text_rows_ll);
        assertEquals(0, rows.getChildCount());

        list.findViewById(R.id.add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // An "id" of -1 tells the editor to create a new service.
        assertEquals(-1L, add.intent.getLongExtra("id", 0));
        Activity e = editor(list, add);
        ((EditText) e.findViewById(R.id.srvc_name_et)).setText("Wash");
        ((EditText) e.findViewById(R.id.srvc_price_et)).setText("12,5");
        ((RadioGroup) e.findViewById(R.id.srvc_charge_rg)).check(R.id.srvc_ntimes_rb);
        ((CheckBox) e.findViewById(R.id.srvc_perperson_cb)).setChecked(true);
        // The editor is expected to save the service when OK is pressed.
        e.findViewById(R.id.ok_btn).performClick();
        back(list, add, e);
        DatabaseHelper db = new DatabaseHelper(list);
        ArrayList<IdValuePair> services = ServiceTable.getServices(list, db);
        assertEquals(1, services.size());
        long id = services.get(0).getId();
        ContentValues s = services.get(0).getValues();
        // "12,5" is stored as 12.5, so a comma works as the decimal separator in the price field.
        assertEquals(12.5, s.getAsDouble(list.getString(R.string.tc_srvc_price)), 0.001);
        // Pins the stored codes that the n-times radio button and the per-person checkbox produce.
        assertEquals(-9996, (int) s.getAsInteger(list.getString(R.string.tc_srvc_charge_type)));
        assertEquals(-9994, (int) s.getAsInteger(list.getString(R.string.tc_srvc_charge_per)));
        assertEquals(1, rows.getChildCount());

        // In each row, child 0 is the checkbox and child 1 is a group holding the count field
        // (child 0) and the name (child 1); clicking that group opens the editor for the row's
        // service.
        ViewGroup row = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        row.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(id, edit.intent.getLongExtra("id", -1));
        e = editor(list, edit);
        // The editor reloads the stored charge type, so the n-times button is checked again.
        assertEquals(R.id.srvc_ntimes_rb, ((RadioGroup) e.findViewById(R.id.srvc_charge_rg)).getCheckedRadioButtonId());
        ((EditText) e.findViewById(R.id.srvc_name_et)).setText("Dry");
        e.findViewById(R.id.ok_btn).performClick();
        back(list, edit, e);
        // The row is looked up again because the list rebuilt its views when the editor returned.
        row = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals("Dry", ((TextView) row.getChildAt(1)).getText().toString().trim());

        // Checking the service fills its count field, and a typed count goes into the result.
        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        // Checking the service sets its count field to "0"; the typed "3" then goes into the
        // result.
        EditText count = (EditText) row.getChildAt(0);
        assertEquals("0", count.getText().toString());
        count.setText("3");
        list.findViewById(R.id.ok_btn).performClick();
        // "svi" holds id:count:price, for example "5:3:12.5" when the service id is 5.
        assertEquals(id + ":3:12.5", shadowOf(list).getResultIntent().getStringExtra("svi"));

        // A new editor built from the edit intent opens the same service, and its delete asks for
        // confirmation in a popup first.
        Activity d = Robolectric.buildActivity(ServiceEditAct_dds.class, edit.intent).setup().get();
        d.findViewById(R.id.delete_btn).performClick();
        shadowOf(d.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        // After the confirmed delete, the service table is empty.
        assertTrue(ServiceTable.getServices(d, db).isEmpty());
    }

    @Test
    public void anUncheckedServiceStaysUncheckedWhenTheRowsAreRebuilt() {
        // This test uses a one-hour "dr" instead of two hours.
        Activity list = Robolectric.buildActivity(ServiceSelectAct_dds.class, new Intent().putExtra("dr", 3600000L)).setup().get();
        list.findViewById(R.id.add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        Activity e = editor(list, add);
        ((EditText) e.findViewById(R.id.srvc_name_et)).setText("Wash");
        ((EditText) e.findViewById(R.id.srvc_price_et)).setText("10");
        e.findViewById(R.id.ok_btn).performClick();
        back(list, add, e);
        LinearLayout rows = list.findViewById(R.id.text_rows_ll);
        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(false);
        // an edit saved in the editor rebuilds the rows
        back(list, add, e);
        // The unchecked state survived the rebuild done by back(), so "svi" is an empty string.
        list.findViewById(R.id.ok_btn).performClick();
        assertEquals("", shadowOf(list).getResultIntent().getStringExtra("svi"));
    }
}
