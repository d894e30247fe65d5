/*
 * Keeps one entries list that HistoryAdapter shares by reference, and loadEntries refills it in
 * place and then notifies the adapter. Each load queries HistoryDao again and applies the
 * lowercase search filter. It runs at start, after each change to the search text, and after a
 * delete. Selection is held in the adapter, and this screen only reads it when the top right
 * button is pressed.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;
import app.history.HistoryAdapter;
import app.history.HistoryFooterBinder;
import app.timeline.HistoryEntry;
import gmin.app.reservations.dds2.free.R;

/**
 * The history log: the recent history records (period from the preference
 * appShPref_viewHistoryLogLen, default weekly), narrowed by the text typed in search_etv. A tap
 * shows a record in the footer; a long press selects it, and the top right button then deletes
 * the selected records.
 */
public class ActHistoryLog extends Activity {

    Activity activity = this;
    DatabaseHelper dbHelper;
    /**
     * Final and shared with the adapter; it is cleared and refilled, never replaced.
     */
    private final ArrayList<HistoryEntry> entries = new ArrayList<>();
    private HistoryAdapter adapter;

    /** Shows one record in the footer panel (HistoryAdapter calls it on a tap). */
    public void openEntry(long historyId) {
        // The footer is filled first and then made visible; a tap on it hides it again.
        new HistoryFooterBinder().showFooter(activity, dbHelper, historyId);
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.VISIBLE);
    }

    private void loadEntries() {
        entries.clear();
        // The stored int is passed unchanged to getRecentRecords.
        int period = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
        String filter = ((EditText) findViewById(R.id.search_etv)).getText().toString().trim().toLowerCase();
        for (IdValuePair record : HistoryDao.getRecentRecords(activity, dbHelper, period, 0)) {
            ContentValues v = record.getValues();
            long from = v.getAsLong(getString(R.string.tc_hist_rsv_from_ts));
            // A record with a reservation start (from != -1) is dated by that start and flagged as
            // a reservation; otherwise it is dated by its due time. Example: from = -1 reads the
            // due column and leaves reservationId at -1.
            HistoryEntry entry = new HistoryEntry(record.getId(), from != -1 ? from : v.getAsLong(getString(R.string.tc_hist_td_due_ts)), from != -1);
            entry.reservationId = from != -1 ? v.getAsLong(getString(R.string.tc_hist_rsv_id)) : -1;
            entry.itemName = v.getAsString(getString(R.string.tc_hist_title));
            entry.comment = v.getAsString(getString(R.string.tc_hist_closing_comment));
            // Case-insensitive substring match on the title and closing comment joined by a
            // newline; an empty filter keeps every record.
            if (filter.isEmpty() || (entry.itemName + "\n" + entry.comment).toLowerCase().contains(filter))
                entries.add(entry);
        }
        // Called once, after the list is complete.
        adapter.notifyDataSetChanged();
        // Nothing is selected after a load: the button shows the list length and deletes nothing.
        ImageView topRight = (ImageView) findViewById(R.id.top_right_btn);
        topRight.setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.ic_listlen_7d_drawable));
        topRight.setClickable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);
        dbHelper = new DatabaseHelper(getApplicationContext());

        // Created before the first loadEntries call, which notifies it.
        adapter = new HistoryAdapter(this, dbHelper, entries);
        RecyclerView rows = (RecyclerView) findViewById(R.id.rows_recycler_view);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setAdapter(adapter);

        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes each id the adapter reports as selected, then reloads; the reload also
                // makes the button unclickable again.
                for (long id : adapter.getSelectedIds())
                    HistoryDao.deleteById(id, activity, dbHelper);
                loadEntries();
            }
        });
        findViewById(R.id.fotter_infobar_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides only the panel; the record is still in the list.
                v.setVisibility(View.GONE);
            }
        });
        ((EditText) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Reloads from the database on every edit instead of filtering the rows already
                // loaded.
                loadEntries();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        loadEntries();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
