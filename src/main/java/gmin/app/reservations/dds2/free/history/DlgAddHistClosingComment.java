package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import gmin.app.reservations.dds2.free.R;

/**
 * Dialog asking for the closing comment of a history record just made ("id"; the caller also
 * sends "md" = 1, which changes nothing here). OK stores the comment, cancel keeps none.
 */
public class DlgAddHistClosingComment extends Activity {

    Activity activity = this;
    DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hist_closing_comment_dlg);
        dbHelper = new DatabaseHelper(getApplicationContext());
        final long historyId = getIntent().getLongExtra("id", -1);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues cv = new ContentValues();
                cv.put(getString(R.string.tc_hist_closing_comment),
                        ((EditText) findViewById(R.id.hist_comment_etv)).getText().toString().trim());
                HistoryDao.updateRecord(historyId, cv, activity, dbHelper);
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
