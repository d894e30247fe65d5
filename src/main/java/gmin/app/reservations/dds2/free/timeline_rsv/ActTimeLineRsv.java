/*
 * Shows history entries that fall between two dates in a RecyclerView list. Two header buttons
 * each open DatePickerAct to change one bound of the range, and the returned date moves that bound
 * before the list is rebuilt. onCreate sets the theme, the optional ad, a default range from 20
 * days back to 20 days ahead, the button listeners and the layout manager. onStart and
 * onActivityResult both call loadReservations, which refills the one list the adapter holds. The
 * ad view follows pause, resume and destroy, and the database helper is closed when the activity
 * is destroyed.
 */
package gmin.app.reservations.dds2.free.timeline_rsv;

import app.timeline.HistoryEntry;
import app.timeline.TimelineAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.booking.AdFreeCheck;
import app.booking.ConsentChecker;
import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;

public class ActTimeLineRsv extends Activity {

    /**
     * Parses to 9300 and is used by both date buttons; a result tells the two apart by its "svi"
     * extra, not by this code.
     */
    private final int requestCode = Integer.valueOf("9300");
    /**
     * The adapter keeps a reference to this same list, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<HistoryEntry> reservations = new ArrayList<>();
    private Activity activity = this;
    private RecyclerView recyclerView;
    @SuppressWarnings("rawtypes")
	private RecyclerView.Adapter rowAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private DatabaseHelper dbHelper;
    private AdView adView;
    private Calendar fromDate;
    private Calendar toDate;
    private Handler handler;
    private String savedQuery = null;
    private boolean reloadPending = false;

    /**
     * Needs recyclerView, dbHelper and both dates set, which onCreate does before onStart calls
     * this. The range bounds are sent as epoch milliseconds.
     */
    private void loadReservations() {
        reservations.clear();
        var entries = HistoryDao.getEntriesBetween(activity, dbHelper, fromDate.getTimeInMillis(), toDate.getTimeInMillis());
        int indexFill = 0;
        for (HistoryEntry historyEntry : entries) {
            // indexFill always equals the current size, so each entry is appended and the query's
            // order is kept.
            reservations.add(indexFill, historyEntry);
            indexFill += 1;
        }
        // The adapter is built once over the shared list; later calls only notify it.
        if (rowAdapter == null) {
            rowAdapter = new TimelineAdapter(this, this.dbHelper, reservations);
            recyclerView.setAdapter(rowAdapter);
        }
        rowAdapter.notifyDataSetChanged();
    }

    private void updateDateLabels() {
        ((TextView) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormat.formatDate(activity, fromDate));
        ((TextView) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormat.formatDate(activity, toDate));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // A cancelled picker leaves the range and the list as they are.
        if (resultCode != RESULT_OK) return;

        if (resultIntent != null && resultIntent.hasExtra("y") && resultIntent.hasExtra("m") && resultIntent.hasExtra("d")) {
            // Any "svi" value other than the from-button id updates toDate.
            if (resultIntent.getIntExtra("svi", -1) == R.id.hdr_from_date_btn) {
                fromDate.set(Calendar.YEAR, (int) resultIntent.getExtras().getInt("y"));
                // Calendar months are zero-based, and the picker was given fromDate.get(MONTH), so
                // the value round-trips unchanged.
                fromDate.set(Calendar.MONTH, (int) resultIntent.getExtras().getInt("m"));
                fromDate.set(Calendar.DAY_OF_MONTH, (int) resultIntent.getExtras().getInt("d"));
                // Moves the start to 00:00:00 of the picked day. Milliseconds were already zeroed
                // in onCreate.
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                fromDate.set(Calendar.SECOND, 0);
            } else {
                toDate.set(Calendar.YEAR, (int) resultIntent.getExtras().getInt("y"));
                toDate.set(Calendar.MONTH, (int) resultIntent.getExtras().getInt("m"));
                toDate.set(Calendar.DAY_OF_MONTH, (int) resultIntent.getExtras().getInt("d"));
                // Moves the end to 23:59:59 so that entries from the whole picked day are
                // included.
                toDate.set(Calendar.HOUR_OF_DAY, 23);
                toDate.set(Calendar.MINUTE, 59);
                toDate.set(Calendar.SECOND, 59);
            }
            updateDateLabels();
        } else if (requestCode != 9301) {
            return;
        }
        loadReservations();
    }
    // -------------------------------------------------------------------------
    // LIFE CYCLE
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the layout is inflated with it.
        ThemeUtils.applyTheme(activity);

        // Android requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_act);
        findViewById(R.id.footer_layout).setVisibility(View.GONE);

        // When ad-free, adView stays null, which is why the lifecycle methods check it.
        if (!AdFreeCheck.isAdFree(activity)) {
            ConsentChecker consentChecker = new ConsentChecker();
            adView = findViewById(R.id.adView);
            adView.loadAd(consentChecker.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else findViewById(R.id.adView).setVisibility(View.GONE);

        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        reloadPending = false;

        if (getIntent() != null) {
            getIntent().hasExtra("md");
        }

        fromDate = Calendar.getInstance();
        fromDate.set(Calendar.MILLISECOND, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        // Example: if today is the 25th, the start becomes 00:00 on the 5th, giving a default
        // window of 41 days.
        fromDate.add(Calendar.DAY_OF_MONTH, -20);

        toDate = Calendar.getInstance();
        toDate.set(Calendar.MILLISECOND, 0);
        // The default end is 23:59:50, twenty days ahead. The picker path instead uses 23:59:59.
        toDate.set(Calendar.SECOND, 50);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.HOUR_OF_DAY, 23);
        toDate.add(Calendar.DAY_OF_MONTH, 20);

        findViewById(R.id.filter_row_rl).setVisibility(View.GONE);
        findViewById(R.id.hdr_title_tv).setVisibility(View.GONE);

        updateDateLabels();

        findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final var dateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                dateIntent.putExtra("svi", R.id.hdr_from_date_btn);
                // The current from-date goes to the picker so it opens on that day.
                dateIntent.putExtra("y", (int) fromDate.get(Calendar.YEAR));
                dateIntent.putExtra("m", (int) fromDate.get(Calendar.MONTH));
                dateIntent.putExtra("d", (int) fromDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(dateIntent, requestCode);
            }
        });
        findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final var dateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                dateIntent.putExtra("svi", R.id.hdr_to_date_btn);
                dateIntent.putExtra("y", (int) toDate.get(Calendar.YEAR));
                dateIntent.putExtra("m", (int) toDate.get(Calendar.MONTH));
                dateIntent.putExtra("d", (int) toDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(dateIntent, requestCode);
            }
        });
        findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Must be attached before onStart's first loadReservations sets the adapter.
        layoutManager = new LinearLayoutManager((this));
        recyclerView = findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible, so changes made in other screens appear.
        reservations.clear();
        loadReservations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        // Pause the AdView.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        // Closed last, after the ad view, once nothing else will query the database.
        dbHelper.close();
        super.onDestroy();
    }
}
