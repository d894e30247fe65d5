package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;
import app.booking.UserRepository;

/**
 * The customer list. With "ppm" (pick mode) a tap on a row returns RESULT_OK with that
 * customer's id under "pid"; otherwise a tap opens CreateUserActivity to edit the row. The new
 * button opens CreateUserActivity for a new customer. The list reloads whenever that screen
 * returns, and leaving by OK or Back returns RESULT_OK with "pid" -1, so the caller reloads its
 * customer names too.
 */
public class CustomersActivity extends Activity {

	private DatabaseHelper dbHelper;
	private boolean pickMode;

	private void openEditor(long customerId) {
		Intent in = new Intent(this, CreateUserActivity.class);
		in.putExtra("user_db_id", customerId);
		startActivityForResult(in, getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
	}

	private void loadCustomers() {
		LinearLayout rows = (LinearLayout) findViewById(R.id.customer_rows_ll);
		rows.removeAllViews();
		for (IdValuePair customer : UserRepository.listUsers(this, dbHelper)) {
			final long id = customer.getId();
			String tel = customer.getValues().getAsString(getString(R.string.tc_user_tel_no));
			TextView row = new TextView(this);
			row.setText(UserRepository.getContactName(this, dbHelper, id, 2) + (tel == null || tel.isEmpty() ? "" : "   " + tel));
			row.setPadding(16, 16, 16, 16);
			row.setBackgroundResource(R.drawable.td_row_selector);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!pickMode) {
						openEditor(id);
						return;
					}
					setResult(RESULT_OK, new Intent().putExtra("pid", id));
					finish();
				}
			});
			rows.addView(row);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customers_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		pickMode = getIntent().getBooleanExtra("ppm", false);
		setResult(RESULT_OK, new Intent().putExtra("pid", -1L));
		findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor(-1);
			}
		});
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadCustomers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadCustomers();
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}
}
