/*
 * Builds a read-only screen for one customer. It reads the customer id from the intent, runs one
 * joined query over the history and participant tables, and adds one text row per result into a
 * linear layout. Each row starts with the formatted start time, followed by the non-blank text
 * columns, the payment and the closing comment, one per line. The database helper is opened and
 * closed inside onCreate, and the OK button only finishes the activity.
 */
package gmin.app.reservations.dds2.free.timeline;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.booking.DatabaseHelper;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import gmin.app.reservations.dds2.free.R;

/**
 * The timeline of one customer ("pi" = customer id): the closed reservations of the history
 * table the customer took part in (participant table), newest first. Returns nothing.
 */
public class ActTimeLine extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_timeline_act);
		// A missing extra yields -1, which is passed unchanged to the name lookup and bound into
		// the query.
		long customerId = getIntent().getLongExtra("pi", -1);
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		((TextView) findViewById(R.id.hdr_label)).setText(UserRepository.getContactName(this, dbHelper, customerId, 2));

		String h = getString(R.string.db_tbl_history), p = getString(R.string.tbl_history_cu_rsv);
		// The loop below reads these columns by position: 0 is the start timestamp, 1 to 4 are
		// text columns, 5 and 6 are the payment total and unit, and 7 is the closing comment.
		String[] cols = {getString(R.string.tc_hist_rsv_from_ts), getString(R.string.tc_hist_title),
				getString(R.string.tc_hist_rsv_resource_text), getString(R.string.tc_hist_rsv_employee_text),
				getString(R.string.tc_hist_rsv_services_text), getString(R.string.tc_hist_rsv_paymentTotal),
				getString(R.string.tc_hist_rsv_paymentUnit), getString(R.string.tc_hist_closing_comment)};
		StringBuilder sql = new StringBuilder("SELECT ");
		for (String c : cols) sql.append("h.").append(c).append(',');
		// Drops the comma left after the last column, so "SELECT h.a,h.b," becomes "SELECT
		// h.a,h.b".
		sql.setLength(sql.length() - 1);
		// The customer id goes in as a bound argument, while the table and column names come from
		// string resources.
		sql.append(" FROM ").append(h).append(" h JOIN ").append(p).append(" p ON p.")
				.append(getString(R.string.tc_hcur_hist_id)).append(" = h._id WHERE p.")
				.append(getString(R.string.tc_hcur_cu_id)).append(" = ? ORDER BY h.").append(cols[0]).append(" DESC");
		LinearLayout rows = (LinearLayout) findViewById(R.id.timeline_rows_ll);
		Cursor c = dbHelper.getReadableDatabase().rawQuery(sql.toString(), new String[]{"" + customerId});
		while (c.moveToNext()) {
			Calendar from = Calendar.getInstance();
			// The start timestamp is read in milliseconds.
			from.setTimeInMillis(c.getLong(0));
			StringBuilder text = new StringBuilder(TimeFormat.formatDateTime(this, from));
			for (int i = 1; i < 5; i++) {
				// Null or blank columns are skipped so that no empty lines appear, and kept values
				// are trimmed.
				if (c.getString(i) != null && !c.getString(i).trim().isEmpty()) text.append('\n').append(c.getString(i).trim());
			}
			// A total of 0 hides the payment line. Otherwise a total of 25 and its unit print as
			// "25.0" followed by a space and the unit.
			if (c.getDouble(5) != 0) text.append('\n').append(c.getDouble(5)).append(' ').append(c.getString(6));
			// Unlike columns 1 to 4, the closing comment is added untrimmed.
			if (c.getString(7) != null && !c.getString(7).isEmpty()) text.append('\n').append(c.getString(7));
			TextView row = new TextView(this);
			row.setText(text);
			row.setPadding(16, 12, 16, 12);
			rows.addView(row);
		}
		// Both are closed only after every row has been built from the cursor.
		c.close();
		dbHelper.close();
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
