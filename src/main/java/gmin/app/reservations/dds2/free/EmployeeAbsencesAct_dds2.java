/*
 * Lists absences under one header per employee, built as plain TextViews in a single LinearLayout,
 * so loadAbsences clears and rebuilds the whole list on each call. onCreate opens the
 * DatabaseHelper that every later query uses, and onDestroy closes it. Both ways of opening the
 * editor use startActivityForResult with the same request code. onActivityResult reloads on any
 * RESULT_OK without checking which request it came from.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.booking.AbsenceRepository;
import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.EmployeePicker;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;

/**
 * The absences of every employee, grouped by employee. A row opens EditAbsenceAct_dds2 with "ai";
 * the new button picks an employee and opens it with "ei". The list is rebuilt whenever that
 * screen returns RESULT_OK, and this screen always returns RESULT_OK.
 */
public class EmployeeAbsencesAct_dds2 extends Activity {

	/** One employee of the list: its id and the name shown above its absences. */
	static class EmployeeEntry {
		final long id;
		final String name;

		EmployeeEntry(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Shared by the row clicks and the new button; onActivityResult does not compare it, so any
	 * child screen that returns RESULT_OK causes a reload.
	 */
	private static final int EDIT_ABSENCE_REQUEST = 13927;
	/**
	 * Lets the anonymous listeners reach the activity without writing
	 * EmployeeAbsencesAct_dds2.this.
	 */
	Activity activity = this;
	DatabaseHelper dbHelper;

	/**
	 * Turns epoch milliseconds into display text by loading them into a default Calendar and
	 * handing it to TimeFormat.formatDate.
	 */
	private String dayText(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return TimeFormat.formatDate(activity, c);
	}

	private void loadAbsences() {
		LinearLayout rows = (LinearLayout) findViewById(R.id.absenceRows_layout);
		// Clearing first keeps a reload from appending a second copy of every header and row.
		rows.removeAllViews();
		for (IdValuePair emp : EmployeeDb.listSummaries(activity, dbHelper)) {
			// The header text comes from a second lookup by id, not from the summary's own value.
			EmployeeEntry entry = new EmployeeEntry(emp.getId(), EmployeeDb.displayName(emp.getId(), activity, dbHelper));
			TextView header = new TextView(activity);
			header.setText(entry.name);
			header.setPadding(8, 16, 8, 4);
			rows.addView(header);
			// An employee with no absences still gets a header, with no rows under it.
			for (ContentValues absence : AbsenceRepository.getAbsences(entry.id, activity, dbHelper)) {
				// Copied to a final local so each click listener captures the id of its own row.
				final long absenceId = absence.getAsLong("_id");
				TextView row = new TextView(activity);
				String descr = absence.getAsString(getString(R.string.tc_absence_descr));
				// Row text is the from-date, " - ", and the to-date, followed by two spaces and
				// the description only when one is present; a null or empty description gives just
				// the date range.
				row.setText(dayText(absence.getAsLong(getString(R.string.tc_absence_from_ts))) + " - "
						+ dayText(absence.getAsLong(getString(R.string.tc_absence_to_ts)))
						+ (descr == null || descr.isEmpty() ? "" : "  " + descr));
				row.setPadding(32, 12, 8, 12);
				row.setBackgroundResource(R.drawable.td_row_selector);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(activity, EditAbsenceAct_dds2.class);
						in.putExtra("ai", absenceId);
						startActivityForResult(in, EDIT_ABSENCE_REQUEST);
					}
				});
				rows.addView(row);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.employee_absences_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		// The employee list reloads on RESULT_OK, whichever way this screen is left.
		setResult(RESULT_OK);

		findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmployeePicker.showEmployeePicker(activity, dbHelper, v, getString(R.string.text_Employee), false,
						new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// The picker puts the chosen employee id in msg.obj; null or -1
								// means nothing was picked, so the editor is not opened and false
								// is returned.
								if (msg.obj == null || (Long) msg.obj == -1) return false;
								Intent in = new Intent(activity, EditAbsenceAct_dds2.class);
								// The cast to a primitive selects the putExtra(String, long)
								// overload, so the editor receives a long extra.
								in.putExtra("ei", (long) (Long) msg.obj);
								startActivityForResult(in, EDIT_ABSENCE_REQUEST);
								return true;
							}
						});
			}
		});
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadAbsences();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; a cancelled edit leaves the list as it is.
		if (resultCode == RESULT_OK) loadAbsences();
	}

	@Override
	protected void onDestroy() {
		// Closed here, after the last reload onActivityResult can trigger.
		dbHelper.close();
		super.onDestroy();
	}
}
