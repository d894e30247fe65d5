/*
 * Lists every group that GroupColorRepository returns as a check box, ticked when the group's
 * available flag is non-zero. Each toggle writes 1 or 0 to that group's row in the servant table
 * at once. OK only sets RESULT_OK and closes, so leaving with Back keeps the changes too. The
 * helper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;

/**
 * Switches customer groups on and off for the menus: a group whose available flag is 0 is left
 * out of the group pickers. Each change is stored at once.
 */
public class ActGroupMenuItems extends Activity {

    /**
     * Shared by every check-box listener, which write through it until onDestroy closes it.
     */
    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_group_menu_items);
        dbHelper = new DatabaseHelper(getApplicationContext());

        LinearLayout rows = (LinearLayout) findViewById(R.id.grp_rows_ll);
        final String available = getString(R.string.tc_servant_available);
        for (IdValuePair g : GroupColorRepository.listGroups(this, dbHelper)) {
            // Copied into a final local so that each listener updates its own group's row.
            final long id = g.getId();
            CheckBox cb = new CheckBox(this);
            // Surname and name are joined with no space, so "A" and "B" show as "AB".
            cb.setText(g.getValues().getAsString(getString(R.string.tc_servant_surname))
                    + g.getValues().getAsString(getString(R.string.tc_servant_name)));
            // Any non-zero value counts as available.
            cb.setChecked(g.getValues().getAsInteger(available) != 0);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues cv = new ContentValues();
                    cv.put(available, isChecked ? 1 : 0);
                    // The update is keyed by _id and changes only the available column of that one
                    // row.
                    dbHelper.getWritableDatabase().update(getString(R.string.db_tbl_servant), cv,
                            "_id = ?", new String[]{"" + id});
                }
            });
            rows.addView(cb);
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}
