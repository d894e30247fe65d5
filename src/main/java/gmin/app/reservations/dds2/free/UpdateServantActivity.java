/*
 * Loads one group, shows its label on the group's colour, and on OK writes the edited label to the
 * servant table with a direct update. The helper is kept in a final local for the button listeners
 * and in mDbHelper for onDestroy. Each button closes it before finishing, and onDestroy closes it
 * again.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.ThemeUtils;

/**
 * Renames one group (servant table row, "servant_id"). Groups show surname and name joined with
 * no separator, so the label is edited as one text and stored as the surname with an empty name.
 * OK returns RESULT_OK; a missing group closes the screen.
 */
public class UpdateServantActivity extends Activity {

	private DatabaseHelper mDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_servant_act);
		final DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		mDbHelper = dbHelper;
		// -1 when the extra is absent; the null check below handles a lookup that finds nothing.
		final long id = getIntent().getLongExtra("servant_id", -1);
		ContentValues group = GroupColorRepository.getGroupValues(id, this, dbHelper);
		if (group == null) {
			dbHelper.close();
			finish();
			return;
		}
		final EditText label = (EditText) findViewById(R.id.group_name_et);
		// Example: surname "Team" and name "A" show as "TeamA".
		label.setText(group.getAsString(getString(R.string.tc_servant_surname)) + group.getAsString(getString(R.string.tc_servant_name)));
		label.setBackgroundResource(GroupColorRepository.getColorResource(this, group.getAsInteger(getString(R.string.tc_servant_const_id))));
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();
				// The whole trimmed label goes into the surname and the name is cleared, so the
				// joined display shows exactly what was typed.
				cv.put(getString(R.string.tc_servant_surname), label.getText().toString().trim());
				cv.put(getString(R.string.tc_servant_name), "");
				// Updates by _id; if the row is gone, the update changes nothing.
				dbHelper.getWritableDatabase().update(getString(R.string.db_tbl_servant), cv, "_id = ?", new String[]{"" + id});
				dbHelper.close();
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbHelper.close();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		super.onDestroy();
	}
}
