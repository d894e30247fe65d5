package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ServiceTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Services: add one, edit it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEditActTest {

    @Test
    public void addEditAndDeleteAService() {
        Activity a = Robolectric.buildActivity(ServiceEditAct_dds.class, new Intent().putExtra("id", -1L)).setup().get();
        ((EditText) a.findViewById(R.id.srvc_name_et)).setText("Wash");
        ((EditText) a.findViewById(R.id.srvc_price_et)).setText("12,5");
        ((RadioGroup) a.findViewById(R.id.srvc_charge_rg)).check(R.id.srvc_hour_rb);
        ((CheckBox) a.findViewById(R.id.srvc_perperson_cb)).setChecked(true);
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        DatabaseHelper db = new DatabaseHelper(a);
        ArrayList<IdValuePair> services = ServiceTable.getServices(a, db);
        assertEquals(1, services.size());
        ContentValues s = services.get(0).getValues();
        assertEquals(12.5, s.getAsDouble(a.getString(R.string.tc_srvc_price)), 0.001);
        assertEquals(-9998, (int) s.getAsInteger(a.getString(R.string.tc_srvc_charge_type)));
        assertEquals(-9994, (int) s.getAsInteger(a.getString(R.string.tc_srvc_charge_per)));

        Intent edit = new Intent().putExtra("id", services.get(0).getId());
        Activity e = Robolectric.buildActivity(ServiceEditAct_dds.class, edit).setup().get();
        assertEquals("12.50", ((EditText) e.findViewById(R.id.srvc_price_et)).getText().toString().replace(',', '.'));
        assertEquals(R.id.srvc_hour_rb, ((RadioGroup) e.findViewById(R.id.srvc_charge_rg)).getCheckedRadioButtonId());
        ((EditText) e.findViewById(R.id.srvc_name_et)).setText("Dry");
        ((CheckBox) e.findViewById(R.id.srvc_enabled_cb)).setChecked(false);
        e.findViewById(R.id.ok_btn).performClick();
        ContentValues edited = ServiceTable.getServiceValues(services.get(0).getId(), e, db);
        assertEquals("Dry", edited.getAsString(e.getString(R.string.tc_srvc_name)));
        assertEquals(0, (int) edited.getAsInteger(e.getString(R.string.tc_srvc_enabled)));

        Activity d = Robolectric.buildActivity(ServiceEditAct_dds.class, edit).setup().get();
        d.findViewById(R.id.delete_btn).performClick();
        shadowOf(d.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        assertTrue(ServiceTable.getServices(d, db).isEmpty());
    }
}
