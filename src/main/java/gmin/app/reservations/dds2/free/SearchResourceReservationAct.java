/*
 * Lets the user pick a resource, a group or an employee and lists the reservations for that choice
 * within a date window, with an HTML export of the same range. The launching intent's "m" extra
 * selects the mode (0 resource, 1 group, 2 employee), and the mode decides which picker opens,
 * which filter the search uses and which export runs. Pickers report back through
 * selectionCallback, which stores selectedId, refreshes the selector button and starts a
 * SearchTask. The task fills the list on a background thread while the search and OK buttons are
 * disabled. The options dialog, the storage permission result and delete confirmation all go back
 * through the Handler callbacks to save or refresh.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import storage.StoragePermissionHelper;
import notify.TaskNotifier;
import app.reservation.view.ReservationFilter;
import app.booking.ConfirmDialog;
import app.booking.CopyPicker;
import app.booking.ConsentChecker;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeePicker;
import app.booking.GroupColorRepository;
import history.OptionsDialog;
import app.booking.ResourceDao;
import app.booking.ServantMap;
import app.booking.ServantSelectDialog;
import app.booking.ThemeUtils;
import app.booking.AdFreeCheck;
import app.booking.TimeFormat;
import app.booking.EmployeeDb;

public class SearchResourceReservationAct extends Activity {

    /**
     * Created with the activity, so its posts run on the main thread; SearchTask uses it to touch
     * views from its callbacks.
     */
    Handler handler = new Handler();
    /**
     * Holds the latest search; onSearchClicked cancels it before starting another so only one
     * search fills the list.
     */
    SearchTask searchTask = null;

    DatabaseInitializer settings = null;
    DatabaseHelper dbHelper = null;
    /**
     * Configuration values loaded in onCreate; they are passed to the row builder and give the
     * export directory.
     */
    ContentValues config = null;

    /**
     * -1 means nothing is selected; any other value is a resource, group or employee id, depending
     * on mode.
     */
    private long selectedId = -1;
    private ServantMap<Long, String> nameMap = new ServantMap<>();
    /**
     * Both bounds of the search window are built in onCreate and shared by the search, the header
     * label, the options dialog and the export file names.
     */
    Calendar fromDate = null;
    Calendar toDate = null;

    /**
     * Alias for this activity, so the anonymous classes and SearchTask can reach views and context
     * without qualifying this.
     */
    Activity activity = this;
    /**
     * Read from the "m" extra: 0 searches by resource, 1 by group, 2 by employee. No other value
     * starts a search or picks a picker.
     */
    int mode;
    long initialId, previousId;

    private AdView adView;

    /**
     * Each instance runs one search; a new one is made per click, because an AsyncTask can be
     * executed only once.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        ReservationFilter searchMode;
        private long selectedId;
        private Handler progressHandler;

        public SearchTask(Handler progressHandler,
                          long selectedId,
                          ReservationFilter sMode
        ) {
            this.selectedId = selectedId;
            this.progressHandler = progressHandler;
            this.searchMode = sMode;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Without a handler the task does nothing, and the onPre/onPostExecute callbacks skip
            // the button changes too.
            if (progressHandler == null)
                return 0;
            Integer result = 0;
            try {
                // A cancel(true) interrupts this pause early; a cancelled task then returns without
                // populating the rows.
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (isCancelled())
                return result;
            // Reads the activity's current selection, configuration and date window and builds the
            // list rows, passing the handler for UI updates.
            ReservationListHelper.populateRows(
                    SearchResourceReservationAct.this.selectedId,
                    searchMode,
                    this.progressHandler,
                    activity,
                    dbHelper,
                    config,
                    fromDate,
                    toDate,
                    "");
            // The result is always 0; callers only use the completion to re-enable the buttons.
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // AsyncTask skips onPostExecute for a cancelled task, so after a cancel the buttons
            // are re-enabled only when the newer task finishes.
            if (progressHandler == null) return;
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.search_btn).setEnabled(true);
                    activity.findViewById(R.id.ok_btn).setEnabled(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // Disables search and OK while rows are being built, so a second click can't start a
            // parallel search or close the screen midway.
            if (progressHandler == null) return;
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.search_btn).setEnabled(false);
                    activity.findViewById(R.id.ok_btn).setEnabled(false);
                }
            });
        }
    }

    /**
     * Given to each picker as its result callback; the message's obj carries the chosen id as a
     * Long.
     */
    Handler.Callback selectionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message resourceSelectedMsg) {
            if (resourceSelectedMsg.obj == null) return false;
            // The field is overwritten before the -1 check, so a "nothing chosen" result still
            // clears the previous selection and its label, but no search runs.
            selectedId = (Long) (resourceSelectedMsg.obj);
            refreshSelectionLabel();
            if (selectedId == -1) return false;
            // Searching straight away makes the list follow the new choice without a second tap on
            // the search button.
            onSearchClicked((ImageView) findViewById(R.id.search_btn));
            return true;
        }
    };
    /**
     * Loads id-to-name map for all servants from the database.
     *
     * @return always true.
     */
    private boolean loadServantNames() {
        new ServantMap<Long, String>();
        String tbl = getApplicationContext().getResources().getString(R.string.db_tbl_servant);
        String[] cols = new String[]{
                "_id",
                getApplicationContext().getResources().getString(R.string.tc_servant_name),
                getApplicationContext().getResources().getString(R.string.tc_servant_surname),
                getApplicationContext().getResources().getString(R.string.tc_servant_is_default),
                getApplicationContext().getResources().getString(R.string.tc_servant_available),
                getApplicationContext().getResources().getString(R.string.tc_servant_const_id),
        };
        String clause = null;

        // Reads every servant row with no filter and stores "surname name" under each _id,
        // replacing any earlier entry in nameMap.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                tbl,
                cols,
                clause, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Cursor points to a row.
            new Long(0);
            do {
                Long k = cursor.getLong(cursor.getColumnIndex("_id"));
                String v = cursor.getString(cursor.getColumnIndex(
                                getApplicationContext().getResources().getString(R.string.tc_servant_surname)))
                        + " " + cursor.getString(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_servant_name)));
                nameMap.put(k, v);
            } while (cursor.moveToNext());
        }
        // The cursor is closed in both cases, including an empty table, where moveToFirst is false
        // and the map is left unchanged.
        if (cursor != null)
            cursor.close();
        return true;
    }

    /**
     * If an employee is selected as the search filter, display their name
     * in the employee button spinner area.
     *
     * @param employeeId Unique ID of the employee.
     */
    private void showEmployee(long employeeId) {
        // If no summary comes back, the button and selectedId stay as they were.
        ContentValues employee = EmployeeDb.loadSummary(employeeId, activity, dbHelper);
        if (employee == null || employee.size() == 0) return;
        String label = employee.getAsString(activity.getString(R.string.tc_emp_label));
        // An empty label falls back to "surname name", or just the name when the surname is empty.
        if (label.isEmpty()) {
            String lNm = employee.getAsString(activity.getString(R.string.tc_emp_surname));
            String fNm = (lNm.isEmpty() ? "" : (lNm + " "))
                    + employee.getAsString(activity.getString(R.string.tc_emp_name));
            label = fNm;
        }
        ((Button) (
                findViewById(R.id.srchPerSrvc_service_spinner_btn)))
                .setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.employee_btn_bg));
        ((Button) (
                findViewById(R.id.srchPerSrvc_service_spinner_btn)))
                .setTextColor(ThemeUtils.getLuminance(activity) < 4 ? Color.WHITE : Color.BLACK);
        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
        // Set here too, so the initial-employee path in onCreate and the refresh path both leave
        // the matching id selected.
        selectedId = employeeId;
    }

    /**
     * Updates the selector button's label and colours for the current mode and selection.
     */
    private void refreshSelectionLabel() {
        // -1 means no background resource is to be applied at the end; mode 0 sets a default and
        // mode 1 sets it only for a selected group.
        int bgColor = -1;
        int textColor = Color.WHITE;
        String label = "?";
        if (mode == 0) {
            bgColor = R.drawable.resource_btn_slctr_ds;
            if (selectedId != -1) {
                ContentValues resource = ResourceDao.loadResourceRow(selectedId, activity, dbHelper);
                if (resource == null) return;
                label = resource.getAsString(activity.getString(R.string.tc_res_shortName));
                int c = resource.getAsInteger(getString(R.string.tc_res_color));
                int tc = resource.getAsInteger(getString(R.string.tc_res_textcolor));
                // A white resource colour keeps the default selector drawable and white text; any
                // other colour becomes the background and the resource's own text colour is used.
                if (c == Color.WHITE)
                    findViewById(R.id.srchPerSrvc_service_spinner_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                else {
                    findViewById(R.id.srchPerSrvc_service_spinner_btn).setBackgroundColor(c);
                    textColor = tc;
                }
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(textColor);
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
                // Returns early because background, colour and label are already applied; the
                // shared tail below would replace the background with the default drawable.
                return;
            } else {
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
                // "*" stands for all resources; the save option turns this label into the
                // localized services text for the file name.
                label = "*";
            }
        } else if (mode == 1) {
            if (selectedId != -1) {
                ContentValues group =
                        GroupColorRepository.loadRow(selectedId, activity, dbHelper);
                if (group == null) return;
                // Surname and name are joined with no space between them, the same way the group
                // export builds its file name.
                label = group.getAsString(activity.getString(R.string.tc_servant_surname)) +
                        group.getAsString(activity.getString(R.string.tc_servant_name));
                Integer bcp =
                        GroupColorRepository.getColorForId(activity, group.getAsInteger(activity.getString(R.string.tc_servant_const_id)));
                // The value from getColorForId is applied through setBackgroundResource in the
                // shared tail below. With nothing selected in mode 1, bgColor stays -1 and only
                // the "?" label is set.
                bgColor = bcp;
                ((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
            }
        } else if (mode == 2) {
            if (selectedId != -1) {
                showEmployee(selectedId);
            } else {
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                        .setBackgroundResource(ThemeUtils.resolveAttrResource(activity, R.attr.employee_btn_bg));
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                        .setTextColor(ThemeUtils.resolveAttrColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                label = "?";
                ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
                // Luminance under 4 gets white text and anything else black, the same rule
                // showEmployee uses.
                if (ThemeUtils.getLuminance(activity) < 4)
                    ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
                else
                    ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.BLACK);
            }
            // Mode 2 handles its own background and label in both branches, so it skips the shared
            // tail.
            return;
        }
        if (bgColor != -1)
            ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                    .setBackgroundResource(bgColor);
        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(label);
    }

    /**
     * Closes the screen with RESULT_OK and an intent holding -1 in each date field and an empty
     * time. onDestroy sets the same result.
     */
    public boolean onOkClicked(View view) {
        if (view.getId() == R.id.ok_btn) {
            Intent result = new Intent();
            result.putExtra("to_year", -1);
            result.putExtra("to_month", -1);
            result.putExtra("to_day", -1);
            result.putExtra("to_time", "");
            setResult(RESULT_OK, result);
            finish();
        }
        return true;
    }

    public boolean onSearchClicked(View view) {
        if (view.getId() == R.id.search_btn) {
            // Cancels with interrupt, which ends the old task's 200 ms pause, so it stops before
            // populating rows.
            if (searchTask != null && !searchTask.isCancelled())
                searchTask.cancel(true);
            if (mode == 0) {
                searchTask = new SearchTask(
                        handler,
                        selectedId, ReservationFilter.BY_SERVICE);
            } else if (mode == 1) {
                searchTask = new SearchTask(
                        handler,
                        selectedId, ReservationFilter.BY_GROUP);
            } else if (mode == 2) {
                searchTask = new SearchTask(
                        handler,
                        selectedId, ReservationFilter.BY_EMPLOYEE);
            }
            // Runs only inside a mode branch; the mode comes from the "m" extra set in onCreate.
            searchTask.execute();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) return;

        // For request 17032, once the helper confirms permission, the backup directory is
        // relocated and the save option is replayed through optionsCallback, so the user need not
        // pick it again.
        if (requestCode == 17032) {
            StoragePermissionHelper sph = new StoragePermissionHelper();
            sph.handleResult(activity, data);
            if (sph.hasPermission(getApplicationContext())) {
                DatabaseInitializer.relocateBackupDir(getApplicationContext());
                Message m = new Message();
                m.arg1 = R.id.srch_opt_save;
                optionsCallback.handleMessage(m);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the search after a configuration change so the list is rebuilt for the new
        // configuration.
        findViewById(R.id.search_btn).performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the theme and the no-title feature must be applied before setContentView, because
        // Android rejects window features requested after content is added.
        ThemeUtils.applyTheme(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.search_resource_reservations_act);

/// ads

        if (!AdFreeCheck.isAdFree(activity)) {
            // Ads load only when the ad-free check fails; otherwise the ad view is removed from
            // the layout.
            final ConsentChecker cc = new ConsentChecker();
            adView = (AdView) this.findViewById(R.id.adView);
            adView.loadAd(cc.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

/// ads

        if(getIntent().hasExtra("m")){
            // Without the "m" extra none of the setup below runs: no listeners, no database helper
            // and no date window.
            mode = getIntent().getIntExtra("m", -1);
            initialId = getIntent().getLongExtra("cid", -1);

            settings = new DatabaseInitializer(getApplicationContext());
            config = DatabaseInitializer.loadConfig(getApplicationContext());
            dbHelper = new DatabaseHelper(getApplicationContext());
            selectedId = -1;
            previousId = -1;

            ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mode == 0) {
                                // Each mode opens its own picker, and every picker reports back
                                // through selectionCallback.
                                CopyPicker.showPicker(activity, v, dbHelper, selectionCallback);
                            } else if (mode == 1) {
                                ServantSelectDialog.showServantSelectDialog(activity, v, dbHelper, selectionCallback);
                            } else if (mode == 2) {
                                EmployeePicker.showEmployeePicker(activity, dbHelper, v, activity.getString(R.string.text_Employees), false, selectionCallback);
                            }
                        }
                    });

            ((ImageView) findViewById(R.id.search_btn))
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onSearchClicked(v);
                        }
                    });

            // The checkbox columns start hidden; selection mode shows them and the back key or the
            // delete option hides them again.
            findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
            findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
            ReservationListHelper.setupSelectAll(activity);

            ((ImageButton) this.findViewById(R.id.delBtn_btn))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirm dialog opens only when the call with true returns more
                            // than zero; the call with false runs after confirmation in
                            // confirmCallback.
                            if (ReservationListHelper.processCheckedRows(activity, dbHelper, true) > 0) {
                                ConfirmDialog.showConfirm(v, "?", "", confirmCallback, false);
                            }
                        }
                    });
            findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
            findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onOkClicked(v);
                }
            });    // from time

            // Only set once. Each bound starts from the saved time, then takes its hour from the
            // configuration; a non-numeric hour setting makes parseInt throw
            // NumberFormatException.
            if (fromDate == null) {
                fromDate = Calendar.getInstance();
                fromDate.setTimeInMillis(ReservationListHelper.getSavedTime(getApplicationContext(), true));
            }
            fromDate.set(Calendar.HOUR_OF_DAY,
                    Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showFromHour))));
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);
            if (toDate == null) {   // to time
                toDate = Calendar.getInstance();
                toDate.setTimeInMillis(ReservationListHelper.getSavedTime(getApplicationContext(), false));
            }
            toDate.set(Calendar.HOUR_OF_DAY,
                    Integer.parseInt(settings.getConfigValue(activity.getString(R.string.appParam_showToHour))));
            // The end bound's minutes are fixed at 56 and seconds at 0, so a configured end hour
            // of 18 gives 18:56:00.
            toDate.set(Calendar.MINUTE, 56);
            toDate.set(Calendar.SECOND, 0);
            ((TextView) findViewById(R.id.hdr_label))
                    .setText(
                            TimeFormat.formatDate(activity, fromDate) + "  -  "
                                    + TimeFormat.formatDate(activity, toDate));

            View menuBtn = findViewById(R.id.menu_btn);
            menuBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OptionsDialog ofw = new OptionsDialog();
                    ofw.show(activity, optionsCallback, fromDate, toDate, false);
                }
            });

            // Fills nameMap before the selector label is first drawn.
            loadServantNames();

            refreshSelectionLabel();

            String[] employees = new String[nameMap.size()];
            nameMap.values().toArray(employees);

            // In employee mode an initial "cid" selects that employee, shows the name and searches
            // at once, with no picker needed.
            if(mode == 2 && initialId != -1){
                selectedId = initialId;
                showEmployee(initialId);
                onSearchClicked(findViewById(R.id.search_btn));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options dialog replaces the system menu; returning false keeps the menu itself from
        // being shown.
        OptionsDialog ofw = new OptionsDialog();
        ofw.show(activity, optionsCallback, fromDate, toDate, false);
        return false;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        // Cancels a running search so it doesn't build rows after the database helper is closed
        // just below.
        if (searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(true);
        searchTask = null;


        if (dbHelper != null)
            dbHelper.close();

        Intent result = new Intent();
        result.putExtra("to_year", -1);
        result.putExtra("to_month", -1);
        result.putExtra("to_day", -1);
        result.putExtra("to_time", "");
        setResult(RESULT_OK, result);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While checkbox rows are visible, back leaves selection mode and refreshes the
                // list instead of closing the screen.
                if (activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.search_btn).performClick();
                    ReservationListHelper.toggleSelectionMode(activity);
                    return true;
                }
                // Otherwise the screen closes with RESULT_OK and no data intent.
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the list and hides the select-all row each time the activity starts, so rows from
        // an earlier visit never show with stale content.
        activity.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
    }

    /**
     * Handles options dialog choices and the save choice replayed after a permission grant;
     * msg.arg1 holds the chosen option's view id.
     */
    final Handler.Callback optionsCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // get the result of option selection
            int opt = msg.arg1;
            switch (opt) {
                case R.id.srch_opt_save:
                    StoragePermissionHelper sph = new StoragePermissionHelper();
                    // Without storage permission it only asks for it; the save continues from
                    // onActivityResult once the grant comes back.
                    if (!sph.hasPermission(activity)) {
                        sph.requestPermission(activity);
                        break;
                    }
                    if (mode == 2) {
                        // An employee export needs a selected employee; with none the message is
                        // not handled.
                        if (selectedId == -1) return false;
                        //employee
                        String snm = ((Button) (findViewById(R.id.srchPerSrvc_service_spinner_btn))).getText().toString().replace(" ", "_");
                        snm = snm.trim();
                        if (snm == null) return false;
                        String emp = snm.replace(" ", "_");
                        String archiveName = emp + "-";
                        String rdate = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
                        archiveName += rdate;
                        archiveName += "-";
                        rdate = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);
                        archiveName += rdate;
                        archiveName += ".html";
                        TaskNotifier.exportEmployeeReport(activity, dbHelper,
                                selectedId, fromDate, toDate, config
                                        .getAsString(getResources()
                                                .getString(R.string.app_cfg_param_bcp_path)), archiveName);
                        break;
                    } else if (mode == 0) {
                        //resource
                        String snm = ((Button) (findViewById(R.id.srchPerSrvc_service_spinner_btn))).getText().toString().replace(" ", "_");
                        snm = snm.trim();
                        // "*" means no resource was picked, so the localized services text names
                        // the file instead.
                        if (snm.equals("*"))
                            snm = activity.getString(R.string.app_option_services_text);
                        String srvc = snm.replace(" ", "_");
                        String archiveName = srvc + "-";
                        String rdate = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
                        archiveName += rdate;
                        archiveName += "-";
                        rdate = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);
                        archiveName += rdate;
                        archiveName += ".html";
                        // Export runs with selectedId as it stands, including -1 when no resource
                        // is chosen.
                        TaskNotifier.exportResourceReport(activity, dbHelper,
                                selectedId, fromDate, toDate, config
                                        .getAsString(getResources()
                                                .getString(R.string.app_cfg_param_bcp_path)), archiveName);
                    } else if (mode == 1) {
                        //servant
                        ContentValues servant =
                                GroupColorRepository.loadRow(selectedId, activity, dbHelper);
                        // A group export needs a loadable group row; if there is none the message
                        // is not handled and nothing is written.
                        if (servant == null)
                            return false;
                        String snm = servant.getAsString(activity.getString(R.string.tc_servant_surname))
                                +
                                servant.getAsString(activity.getString(R.string.tc_servant_name));
                        String srvc = snm.replace(" ", "_");
                        String archiveName = srvc + "-";
                        String rdate = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
                        archiveName += rdate;
                        archiveName += "-";
                        rdate = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);
                        archiveName += rdate;
                        archiveName += ".html";
                        TaskNotifier.exportServiceReport(activity, dbHelper,
                                selectedId, fromDate, toDate, config
                                        .getAsString(getResources()
                                                .getString(R.string.app_cfg_param_bcp_path)), archiveName);
                    }
                    break;
                case R.id.srch_opt_del:
                    LinearLayout reservationListLayout =
                            (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                    int c = reservationListLayout.getChildCount();
                    // toggle off selection mode if open
                    if (c > 0) {
                        findViewById(R.id.search_btn).performClick();
                        ReservationListHelper.toggleSelectionMode(activity);
                    }
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Gets the delete confirmation; only the OK button's id in arg1 processes the checked rows and
     * refreshes the list.
     */
    final Handler.Callback confirmCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                ReservationListHelper.processCheckedRows(activity, dbHelper, false);
                // refresh list
                onSearchClicked((ImageView) findViewById(R.id.search_btn));
                return true;
            }
            return false;
        }
    };
}
