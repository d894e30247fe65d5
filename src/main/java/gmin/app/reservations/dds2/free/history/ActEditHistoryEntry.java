/*
 * Fills four edit fields from one history record and writes all four back through HistoryDao on
 * OK. FIELDS and COLUMNS drive both the load loop and the save loop, so an entry added to one must
 * be added to the other at the same index. The DatabaseHelper opened in onCreate serves both calls
 * and is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import app.booking.ThemeUtils;
import gmin.app.reservations.dds2.free.R;

/**
 * Edits the texts of one history record ("id"): title, description, progress and closing
 * comment. OK stores them and returns RESULT_OK; a missing record closes the screen.
 */
public class ActEditHistoryEntry extends Activity {

    /**
     * Parallel to COLUMNS: FIELDS[i] is the view for the column named by string resource
     * COLUMNS[i].
     */
    private static final int[] FIELDS = {R.id.hist_title_etv, R.id.hist_desc_etv, R.id.hist_progress_etv, R.id.hist_comment_etv};
    private static final int[] COLUMNS = {R.string.tc_hist_title, R.string.tc_hist_desc, R.string.tc_hist_progress, R.string.tc_hist_closing_comment};

    Activity activity = this;
    DatabaseHelper dbHelper;
    long historyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_history_entry_act);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // -1 when the extra is absent; the null check below closes the screen if no record is
        // found.
        historyId = getIntent().getLongExtra("id", -1);

        ContentValues values = HistoryDao.getRecordValues(historyId, activity, dbHelper);
        if (values == null) {
            finish();
            return;
        }
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) findViewById(FIELDS[i])).setText(values.getAsString(getString(COLUMNS[i])));

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < FIELDS.length; i++)
                    cv.put(getString(COLUMNS[i]), ((EditText) findViewById(FIELDS[i])).getText().toString().trim());
                HistoryDao.updateRecord(historyId, cv, activity, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
