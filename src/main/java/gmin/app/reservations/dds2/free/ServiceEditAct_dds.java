/*
 * Loads the service row into the form, or leaves the form empty and hides delete when no row is
 * found; OK writes the form back as ContentValues. CHARGE_TYPES and CHARGE_BUTTONS are used in
 * both directions. Loading maps the stored code to a radio button, and saving maps the checked
 * button back to a code. serviceId is read once and reset to -1 in onCreate when the row is
 * missing, which makes save insert rather than update.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.booking.ConfirmDialog;
import app.booking.DatabaseHelper;
import app.booking.ServiceTable;
import app.booking.ThemeUtils;

/**
 * Creates, edits or deletes one service row ("id", -1 = new) through ServiceTable: name, note,
 * price, charge type (-9999 once, -9998 per hour, -9997 per day, -9996 n times), per person
 * (charge_per -9994), child discount % and enabled. Saving or deleting returns RESULT_OK.
 */
public class ServiceEditAct_dds extends Activity {

	/**
	 * Parallel to CHARGE_BUTTONS: index i of one pairs with index i of the other, so both must
	 * keep the same length and order.
	 */
	private static final int[] CHARGE_TYPES = {-9999, -9998, -9997, -9996};
	private static final int[] CHARGE_BUTTONS = {R.id.srvc_once_rb, R.id.srvc_hour_rb, R.id.srvc_day_rb, R.id.srvc_ntimes_rb};
	private DatabaseHelper dbHelper;
	private long serviceId;

	/**
	 * Trimmed, so a name made only of spaces counts as empty and is refused by save.
	 */
	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * A comma is accepted as the decimal separator, so "12,5" parses as 12.5; blank or non-numeric
	 * input yields 0 rather than an error.
	 */
	private double number(int id) {
		try {
			return Double.parseDouble(text(id).replace(",", "."));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void save() {
		if (text(R.id.srvc_name_et).isEmpty()) {
			ThemeUtils.showToast(this, getString(R.string.text_enter_name_prompt));
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_srvc_name), text(R.id.srvc_name_et));
		cv.put(getString(R.string.tc_srvc_note), text(R.id.srvc_note_et));
		cv.put(getString(R.string.tc_srvc_price), number(R.id.srvc_price_et));
		// The discount is truncated to an int: 12.9 is stored as 12.
		cv.put(getString(R.string.tc_srvc_child_discount), (int) number(R.id.srvc_child_discount_et));
		// If no button is checked this is -1, nothing matches, and the charge type is left out of
		// cv entirely.
		int checked = ((RadioGroup) findViewById(R.id.srvc_charge_rg)).getCheckedRadioButtonId();
		for (int i = 0; i < CHARGE_BUTTONS.length; i++) {
			if (CHARGE_BUTTONS[i] == checked) cv.put(getString(R.string.tc_srvc_charge_type), CHARGE_TYPES[i]);
		}
		// -9994 is the same code onCreate tests to tick the per-person box.
		cv.put(getString(R.string.tc_srvc_charge_per), ((CheckBox) findViewById(R.id.srvc_perperson_cb)).isChecked() ? -9994 : 0);
		cv.put(getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.srvc_enabled_cb)).isChecked() ? 1 : 0);
		// -1 covers both a new service and an id with no row, because onCreate resets serviceId in
		// the second case.
		if (serviceId == -1) {
			ServiceTable.insertService(cv, this, dbHelper);
		} else {
			ServiceTable.updateService(serviceId, cv, this, dbHelper);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_edit_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		serviceId = getIntent().getLongExtra("id", -1);
		// An empty ContentValues rather than null marks a missing row, and the size() test below
		// relies on that.
		ContentValues service = ServiceTable.getServiceValues(serviceId, this, dbHelper);
		// A new service starts with the first charge type, -9999, selected.
		int chargeType = -9999;
		if (service.size() == 0) {
			serviceId = -1;
			findViewById(R.id.delete_btn).setVisibility(View.GONE);
		} else {
			((EditText) findViewById(R.id.srvc_name_et)).setText(service.getAsString(getString(R.string.tc_srvc_name)));
			((EditText) findViewById(R.id.srvc_note_et)).setText(service.getAsString(getString(R.string.tc_srvc_note)));
			// Whole prices show without decimals and others with two: 15.0 shows "15" and 12.5
			// shows "12.50", or "12,50" in a decimal-comma locale, which number() reads back.
			double price = service.getAsDouble(getString(R.string.tc_srvc_price));
			((EditText) findViewById(R.id.srvc_price_et)).setText(String.format(price % 1 != 0 ? "%.2f" : "%.0f", price));
			((EditText) findViewById(R.id.srvc_child_discount_et)).setText("" + service.getAsInteger(getString(R.string.tc_srvc_child_discount)));
			((CheckBox) findViewById(R.id.srvc_perperson_cb)).setChecked(service.getAsInteger(getString(R.string.tc_srvc_charge_per)) == -9994);
			((CheckBox) findViewById(R.id.srvc_enabled_cb)).setChecked(service.getAsInteger(getString(R.string.tc_srvc_enabled)) != 0);
			// A stored code not found in CHARGE_TYPES leaves every radio button unchecked.
			chargeType = service.getAsInteger(getString(R.string.tc_srvc_charge_type));
		}
		for (int i = 0; i < CHARGE_TYPES.length; i++) {
			if (CHARGE_TYPES[i] == chargeType) ((RadioGroup) findViewById(R.id.srvc_charge_rg)).check(CHARGE_BUTTONS[i]);
		}
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog.showConfirm(v, "", getString(R.string.text_DeleteServiceQ), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// arg1 carries the id of the button pressed in the dialog; anything other
						// than OK keeps the service.
						if (msg.arg1 != R.id.ok_btn) return false;
						// The delete button is hidden for new services, so serviceId here names an
						// existing row.
						ServiceTable.deleteService(serviceId, ServiceEditAct_dds.this, dbHelper);
						setResult(RESULT_OK);
						finish();
						return true;
					}
				}, false);
			}
		});
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
}
