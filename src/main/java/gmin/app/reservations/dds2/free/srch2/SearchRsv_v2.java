package gmin.app.reservations.dds2.free.srch2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.reservation.view.ReservationFilter;
import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.ReservationListHelper;

/**
 * Searches the reservations of a date range by customer (the name typed or picked from the
 * suggestions) or, with the mode SEARCH_MODE_TEXT, by a text in their titles and notes. The rows
 * come from ReservationListHelper; a tapped row returns its date ("y", "m", "d") with RESULT_OK.
 */
public class SearchRsv_v2 extends Activity {

    /** Mode value the main screen sends for the search by text. */
    public static final int SEARCH_MODE_TEXT = 1;
    private static final int DATE_REQUEST = 9311;

    Activity activity = this;
    DatabaseHelper dbHelper;
    final Handler handler = new Handler();
    boolean textMode;
    final Calendar fromDate = Calendar.getInstance();
    final Calendar toDate = Calendar.getInstance();
    final HashMap<String, Long> customerIds = new HashMap<>();

    private void showDates() {
        ((Button) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormat.formatDate(activity, fromDate));
        ((Button) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormat.formatDate(activity, toDate));
    }

    private void search() {
        AutoCompleteTextView field = (AutoCompleteTextView) findViewById(R.id.search_etv);
        String text = field.getText().toString().trim();
        ThemeUtils.hideKeyboard(activity, field);
        if (textMode) {
            ReservationListHelper.populateRows(-1, ReservationFilter.BY_TEXT, handler, activity, dbHelper, null, fromDate, toDate, text);
        } else {
            Long customerId = customerIds.get(text.toLowerCase());
            ReservationListHelper.populateRows(customerId == null ? -1 : customerId, ReservationFilter.BY_USER, handler, activity,
                    dbHelper, null, fromDate, toDate, "");
        }
    }

    private void pickDate(int buttonId, Calendar date) {
        Intent in = new Intent(activity, DatePickerAct.class);
        in.putExtra("svi", buttonId);
        in.putExtra("y", date.get(Calendar.YEAR));
        in.putExtra("m", date.get(Calendar.MONTH));
        in.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
        startActivityForResult(in, DATE_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_rsv_act);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // The main screen sends the mode under a blank key.
        textMode = getIntent().getIntExtra("", -1) == SEARCH_MODE_TEXT;
        ((TextView) findViewById(R.id.hdr_label)).setText(textMode ? R.string.text_search_text : R.string.text_search_customer);

        fromDate.setTimeInMillis(ReservationListHelper.getSavedTime(activity, true));
        toDate.setTimeInMillis(ReservationListHelper.getSavedTime(activity, false));
        showDates();

        AutoCompleteTextView field = (AutoCompleteTextView) findViewById(R.id.search_etv);
        if (textMode) {
            field.setHint(R.string.text_search);
        } else {
            field.setHint(R.string.text_customer_name);
            ArrayList<String> names = new ArrayList<>();
            for (IdValuePair user : UserRepository.listUsers(activity, dbHelper)) {
                String name = UserRepository.getContactName(activity, dbHelper, user.getId(), 2);
                if (name == null || name.isEmpty() || customerIds.containsKey(name.toLowerCase())) continue;
                customerIds.put(name.toLowerCase(), user.getId());
                names.add(name);
            }
            field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, names));
            field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    search();
                }
            });
        }

        findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
        findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(R.id.hdr_from_date_btn, fromDate);
            }
        });
        findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(R.id.hdr_to_date_btn, toDate);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != DATE_REQUEST || resultCode != RESULT_OK || data == null) return;
        boolean from = data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn;
        Calendar date = from ? fromDate : toDate;
        date.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1), from ? 0 : 23, from ? 0 : 59, from ? 0 : 59);
        // The search screens share the remembered range.
        ReservationListHelper.saveTime(activity, from, date.getTimeInMillis());
        showDates();
        search();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
