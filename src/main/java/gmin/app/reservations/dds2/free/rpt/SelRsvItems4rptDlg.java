package gmin.app.reservations.dds2.free.rpt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Calendar;
import java.util.Locale;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.EmployeePicker;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;
import notify.TaskNotifier;
import storage.StoragePermissionHelper;

/**
 * "Save to file" of the main menu: choose a date range and an employee (or all), then write the
 * HTML report of those reservations into the backup folder, asking for the folder first when
 * none is granted. The range starts as today to a month ahead.
 */
public class SelRsvItems4rptDlg extends Activity {

    private static final int DATE_REQUEST = 17483;
    private static final int FOLDER_REQUEST = 17032;

    Activity activity = this;
    DatabaseHelper dbHelper;
    long employeeId;
    final Calendar fromDate = Calendar.getInstance();
    final Calendar toDate = Calendar.getInstance();

    private void showChoice() {
        ((Button) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormat.formatDate(activity, fromDate));
        ((Button) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormat.formatDate(activity, toDate));
        ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(employeeId == -1
                ? getString(R.string.text_All) : EmployeeDb.displayName(employeeId, activity, dbHelper));
    }

    private void pickDate(int buttonId, Calendar date) {
        Intent in = new Intent(activity, DatePickerAct.class);
        in.putExtra("svi", buttonId);
        in.putExtra("y", date.get(Calendar.YEAR));
        in.putExtra("m", date.get(Calendar.MONTH));
        in.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
        startActivityForResult(in, DATE_REQUEST);
    }

    private void save() {
        StoragePermissionHelper storage = new StoragePermissionHelper();
        if (!storage.hasPermission(activity)) {
            storage.requestFolder(activity);
            return;
        }
        String label = employeeId == -1 ? getString(R.string.text_All) : EmployeeDb.displayName(employeeId, activity, dbHelper);
        String fileName = label.trim().replace(" ", "_")
                + String.format(Locale.US, "-%tY%tm%td-%tY%tm%td.html", fromDate, fromDate, fromDate, toDate, toDate, toDate);
        TaskNotifier.exportEmployeeReport(activity, dbHelper, employeeId, fromDate, toDate,
                DatabaseInitializer.loadConfig(activity).getAsString(getString(R.string.app_cfg_param_bcp_path)), fileName);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_rsv_items4rpt_dlg);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // The main screen puts its date and employee under one blank key, so only the last of
        // them, the employee id, arrives.
        employeeId = getIntent().getLongExtra("", -1);
        fromDate.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        toDate.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH) + 1, toDate.get(Calendar.DAY_OF_MONTH), 23, 58, 0);
        showChoice();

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
        findViewById(R.id.srchPerSrvc_service_spinner_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeePicker.showEmployeePicker(activity, dbHelper, v, getString(R.string.text_Employees), true,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.obj == null) return false;
                                employeeId = (Long) msg.obj;
                                showChoice();
                                return true;
                            }
                        });
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == FOLDER_REQUEST) {
            StoragePermissionHelper storage = new StoragePermissionHelper();
            storage.handleResult(activity, data);
            if (storage.hasPermission(activity)) {
                DatabaseInitializer.relocateBackupDir(activity);
                save();
            }
        } else if (requestCode == DATE_REQUEST && data != null) {
            boolean from = data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn;
            Calendar date = from ? fromDate : toDate;
            date.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1), from ? 0 : 23, from ? 0 : 58, 0);
            showChoice();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
