/*
 * Lists stored users as checkbox rows, filtered by a name substring and by contact type, and
 * returns the contact values of the checked users. onCreate reads the contact type "ct", the "svi"
 * value and the preselected id list "idss", opens database access, prepares layout parameters and
 * wires the filter field and buttons. onStart loads the users into the static persons list and
 * builds the rows. selectedIds is the shared selection: row checkboxes add or remove their user
 * id, each rebuild rechecks ids already in it, and OK joins the chosen users' phone numbers (type
 * 1) or emails (type 2) with commas into the "iss" result extra.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;
import app.booking.ThemeUtils;
import app.booking.UserRepository;
import app.reservation.view.ContactCheckBox;

public class SelPersonsAct extends Activity {

    Activity activity = this;

    DatabaseInitializer store = null;
    DatabaseHelper dbHelper = null;
    ContentValues settings = null;
    ArrayList<Long> selectedIds = new ArrayList<>();
    int contactType = 0;
    int selectedVisitId = -1;

    /**
     * Cancel returns RESULT_CANCELED with an empty intent. For OK, ids are visited in selectedIds
     * order and each is looked up in persons. For example, ids [5, 9] with type 1 and phones "111"
     * and "222" give "111,222". A comma is added only once st is non-empty, so with any other type
     * nothing is appended and the result stays "". An id with no matching person adds only the
     * separator.
     */
    private void onButtonClick(View view)
    {
        Intent intent = new Intent();

        if (view.getId() == R.id.cancel_btn) {
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
        if (view.getId() == R.id.ok_btn) {
            String st = "";
            for(long l: selectedIds)
            {
                if (st.length()>0) st = st + ",";
                for(IdValuePair idv: persons)
                {
                    if(idv.getId()==l)
                    {
                        if (contactType==1) st = st + idv.getValues().getAsString(getString(R.string.tc_user_tel_no));
                        else
                        if (contactType==2) st = st + idv.getValues().getAsString(getString(R.string.tc_user_email));
                    }
                }
            }
            intent.putExtra("iss", st);
            // "svi" goes back only when the caller supplied it, and the contact type is echoed
            // back in "ct".
            if (selectedVisitId != -1) intent.putExtra("svi", selectedVisitId);
            if (contactType != -1) intent.putExtra("ct", contactType);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void refreshList() {
        buildRows();
    }

    LinearLayout.LayoutParams checkParams;
    LinearLayout.LayoutParams labelParams;
    /**
     * Static, so every instance of this activity shares one list. onStart replaces it with a fresh
     * load before rows are built.
     */
    private static ArrayList<IdValuePair> persons = new ArrayList<>();

    /**
     * Clears the container and rebuilds every row from persons, so each filter keystroke redraws
     * the whole list. The first row is a header whose checkbox sets all row checkboxes. Through
     * each row's own listener, that adds ids to selectedIds or removes them.
     */
    private void buildRows() {

        ((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();

        // Parametry
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        int _id = ThemeUtils.resolveResourceAttr(activity, R.attr.cb_custom);
        new ContactCheckBox(activity, -1L);

        // Zwykły wiersz
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.topMargin = params2.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);


        // Wiersz nagłówka - z polem CB przełączającym wszystkie wiersze
        ContactCheckBox cb = new ContactCheckBox(activity, -1L);
        cb.setButtonDrawable(_id);
        cb.setChecked(false);
        cb.setSingleLine();
        cb.setText("");
        cb.setPadding(0, 0, 0, 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checkboxes in rows currently built are toggled. Users hidden by the filter
                // or by contact type keep their selection state in selectedIds.
                for(int n=0; n < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); n++) {
                    if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(n) instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(n);
                        for(int n2=0; n2<row.getChildCount(); n2++) {
                            if (row.getChildAt(n2) instanceof ContactCheckBox) ((ContactCheckBox) row.getChildAt(n2)).setChecked(isChecked);
                        }
                    }
                }
            }
        });

        TextView tv = new TextView(activity);
        tv.setTextAppearance(activity, R.style.dataForm_labelStyle);
        tv.setSingleLine();
        tv.setText("");
        tv.setTextColor(ThemeUtils.resolveColorAttr(activity, R.attr.textWhiteColor));
        tv.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        LinearLayout rw = new LinearLayout(activity);
        rw.setOrientation(LinearLayout.HORIZONTAL);
        // checkParams is set in onCreate, so buildRows must not run before it.
        rw.addView(cb, checkParams);
        rw.addView(tv);


        // Dodaj pierwszy wiersz
        ((LinearLayout) findViewById(R.id.data_rows_ll)).addView(rw, params2);


        // Pozostałe wiersze
        for (IdValuePair p : persons) {

            rw = new LinearLayout(activity);
            rw.setOrientation(LinearLayout.HORIZONTAL);
            rw.setPadding(0, 0, 0, 0);

            // The trimmed, lowercased filter is quoted so characters such as '.' or '*' match
            // literally, then wrapped in ".*" so it may match anywhere. A row stays if its surname
            // or name contains it: filter " Ab " keeps a name that lowercases to "cab".
            if (((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().length() > 0) {
                String str = ".*" + Pattern.quote(((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase()) + ".*";
                if (!p.getValues().getAsString(activity.getString(R.string.tc_user_surname)).toLowerCase().matches(str) &&
                        !p.getValues().getAsString(activity.getString(R.string.tc_user_name)).toLowerCase().matches(str))
                    continue;
            }

            // Pole CB
            cb = new ContactCheckBox(activity, p.getId());
            cb.setButtonDrawable(_id);
            final long rowId = p.getId();
            // Unchecking happens before the listener is attached, so it cannot remove anything
            // from selectedIds.
            cb.setChecked(false);
            cb.setSingleLine();
            cb.setText("");
            cb.setTextColor(ThemeUtils.resolveColorAttr(activity, R.attr.textWhiteColor));
            cb.setPadding(0, 0, 0, 0);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Long.valueOf makes this call remove(Object); with a primitive argument,
                    // remove(int) would drop by index instead.
                    if (!isChecked) {
                        if (selectedIds.contains(rowId))
                            selectedIds.remove(Long.valueOf(rowId));
                    } else {
                        if (!selectedIds.contains(rowId)) selectedIds.add(Long.valueOf(rowId));
                    }
                }
            });

            // This runs after the listener is attached and so fires it, but the contains check
            // keeps selectedIds free of duplicates.
            if (selectedIds.size() > 0) if (selectedIds.contains(p.getId())) cb.setChecked(true);

            rw.addView(cb, checkParams);

            // Etykieta
            String s = "";
            String s1 = p.getValues().getAsString(getString(R.string.tc_user_surname));
            if (s1 != null) if (!s1.isEmpty()) s = s + s1 + " ";
            s = s + p.getValues().getAsString(getString(R.string.tc_user_name));

            s1 = p.getValues().getAsString(getString(R.string.tc_user_name));

            // Users without a phone (type 1) or email (type 2) are skipped before their row is
            // added. Type 0 applies no contact filter.
            if (contactType==1) {
                if (p.getValues().getAsString(getString(R.string.tc_user_tel_no))==null) continue;
                if (p.getValues().getAsString(getString(R.string.tc_user_tel_no)).isEmpty()) continue;
            } else
                if (contactType==2) {
                    if (p.getValues().getAsString(getString(R.string.tc_user_email))==null) continue;
                    if (p.getValues().getAsString(getString(R.string.tc_user_email)).isEmpty()) continue;
                }

            tv = new TextView(activity);
            tv.setTextAppearance(activity, R.style.dataForm_labelStyle);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setText(UserRepository.formatUserName(activity, dbHelper, p.getId(), 2));
            tv.setTextColor(ThemeUtils.resolveColorAttr(activity, R.attr.textWhiteColor));
            rw.addView(tv, labelParams);

            rw.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });

            ((LinearLayout) findViewById(R.id.data_rows_ll)).addView(rw, params2);
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtils.applyTheme(activity);

        setContentView(R.layout.sel_persons_act);

        // Missing extras default to contact type 0 and "svi" -1. The value -1 keeps "svi" out of
        // the result.
        if (getIntent() !=null) {
            contactType = getIntent().getIntExtra("ct",  0);
            selectedVisitId = getIntent().getIntExtra("svi", -1);
        }

        // Inicjalizacja
        store = new DatabaseInitializer(getApplicationContext());
        settings = DatabaseInitializer.loadConfig(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        // Replaces the empty field list with the ids the caller marked as already chosen. Those
        // rows start checked when rows are built.
        selectedIds = ReservationQueries.parseIdList(getIntent().getStringExtra("idss"));

        //Parametry
        checkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1 * getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
        // Every row reuses these parameters, so they must exist before onStart builds rows.
        // Checkboxes are one edit-text height tall and indented by the dialog padding.
        int padd = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
        checkParams.setMargins(padd, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        checkParams.gravity = Gravity.CENTER_VERTICAL;


        labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        labelParams.gravity = Gravity.CENTER_VERTICAL;

        // Montaż zdarzeń
        ((EditText)findViewById(R.id.filter_edit)).setText("");
        ((EditText)findViewById(R.id.filter_edit)).setHint(getApplicationContext().getResources().getString(R.string.text_enter_name_prompt));

        ((EditText)findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {

            // Rebuilding on each change does not lose choices, because they live in selectedIds
            // rather than in the views.
            public void afterTextChanged(Editable s) {
                buildRows();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });


        // The progress overlay stays visible until onStart has loaded the users and built the
        // rows.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // dbHelper serves the user loading and name formatting done while rows are built, so it is
        // closed only when the activity ends.
        if (dbHelper!=null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected  void onStart() {
        super.onStart();

        ((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();
        // Users are reloaded on every onStart, so returning to this screen reflects database
        // changes. selectedIds is kept, so earlier choices stay checked.
        persons = UserRepository.loadUsers(activity, dbHelper);
        refreshList();

        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }
}
