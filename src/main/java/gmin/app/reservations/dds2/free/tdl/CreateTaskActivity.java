/*
 * Edits one to-do task through a single shared Calendar, due, which starts at the current time or
 * the stored due timestamp. The date button sends due's date to DatePickerAct, and
 * onActivityResult writes the picked date back into due. The time picker's hour and minute are
 * copied into due only in save. The reminder picker's callback sets reminderMode. save writes one
 * row and then reruns reminder scheduling for every task and reservation, so the new due time and
 * reminder take effect.
 */
package gmin.app.reservations.dds2.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

import app.booking.DatabaseHelper;
import app.booking.ReminderCalculator;
import app.booking.TaskRepository;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.reminder.ReminderScheduler;
import gmin.app.reservations.dds2.free.DatePickerAct;
import gmin.app.reservations.dds2.free.R;

/**
 * Creates a to-do task, or edits the one given as "td" (with its reservation "rd" and sub-item
 * "sd", -1 for a plain task): title, description, progress, due date and time, reminder. OK
 * saves it, rebuilds the reminders and returns RESULT_OK.
 */
public class CreateTaskActivity extends Activity {

    /**
     * Request code matched in onActivityResult so that only the date picker's result changes due.
     */
    private static final int DATE_REQUEST = 23043;

    Activity activity = this;
    DatabaseHelper dbHelper;
    /**
     * -1 means no such item; a taskId of -1 makes save insert a new row instead of updating one.
     */
    long taskId, reservationId, subItemId;
    /**
     * A new task keeps -1 unless a choice is made in the reminder picker.
     */
    int reminderMode = -1;
    final Calendar due = Calendar.getInstance();

    private void showDueDate() {
        ((Button) findViewById(R.id.task_due_date_btn)).setText(TimeFormat.formatDate(activity, due));
    }

    private void showReminder() {
        ((Button) findViewById(R.id.task_rmd_btn)).setText(ReminderCalculator.getReminderLabel(activity, reminderMode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);
        dbHelper = new DatabaseHelper(getApplicationContext());
        taskId = getIntent().getLongExtra("td", -1);
        reservationId = getIntent().getLongExtra("rd", -1);
        subItemId = getIntent().getLongExtra("sd", -1);

        // A task id that no longer loads is handled like a new task.
        ContentValues task = taskId == -1 ? null : TaskRepository.getTask(taskId, activity, dbHelper);
        if (task != null) {
            ((EditText) findViewById(R.id.task_title_etv)).setText(task.getAsString(getString(R.string.tc_todotask_title)));
            ((EditText) findViewById(R.id.task_desc_etv)).setText(task.getAsString(getString(R.string.tc_todotask_desc)));
            ((EditText) findViewById(R.id.task_progress_etv)).setText(task.getAsString(getString(R.string.tc_todotask_progress)));
            due.setTimeInMillis(task.getAsLong(getString(R.string.tc_todotask_due_ts)));
            reminderMode = task.getAsInteger(getString(R.string.tc_todotask_reminder_mode));
        } else {
            // Reset so that save inserts instead of updating a row that getTask could not load.
            taskId = -1;
        }
        TimePicker time = (TimePicker) findViewById(R.id.task_due_time_tp);
        time.setIs24HourView(TimeFormat.is24HourFormat(activity));
        // For a new task this shows the current hour and minute, because due was created at the
        // current time.
        time.setHour(due.get(Calendar.HOUR_OF_DAY));
        time.setMinute(due.get(Calendar.MINUTE));
        showDueDate();
        showReminder();

        findViewById(R.id.task_due_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(activity, DatePickerAct.class);
                in.putExtra("svi", R.id.task_due_date_btn);
                in.putExtra("y", due.get(Calendar.YEAR));
                // Calendar's zero-based month; it comes back in the same form and is used
                // unchanged in onActivityResult.
                in.putExtra("m", due.get(Calendar.MONTH));
                in.putExtra("d", due.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(in, DATE_REQUEST);
            }
        });
        findViewById(R.id.task_rmd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderCalculator.showReminderPicker(activity, v, getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
                                R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // A message without obj leaves reminderMode and the button label
                                // unchanged.
                                if (msg.obj == null) return false;
                                reminderMode = msg.arg1;
                                showReminder();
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

    private void save() {
        TimePicker time = (TimePicker) findViewById(R.id.task_due_time_tp);
        // The picked time is merged only here, so a date set earlier keeps it; e.g. date 5 March
        // and picker 14:30 give due = 5 March 14:30:00.000.
        due.set(Calendar.HOUR_OF_DAY, time.getHour());
        due.set(Calendar.MINUTE, time.getMinute());
        // Seconds and milliseconds are cleared so the stored due time falls on a whole minute and
        // does not carry the seconds of the moment the screen opened.
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        ContentValues cv = new ContentValues();
        cv.put(getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.task_title_etv)).getText().toString().trim());
        cv.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.task_desc_etv)).getText().toString().trim());
        cv.put(getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.task_progress_etv)).getText().toString().trim());
        cv.put(getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        cv.put(getString(R.string.tc_todotask_reminder_mode), reminderMode);
        cv.put(getString(R.string.tc_todotask_rsv_id), reservationId);
        cv.put(getString(R.string.tc_todotask_subitem_id), subItemId);
        // Only new rows get done = 0 and done_ts = -1; an update omits these keys, so an edited
        // task keeps its stored done state.
        if (taskId == -1) {
            cv.put(getString(R.string.tc_todotask_done), 0);
            cv.put(getString(R.string.tc_todotask_done_ts), -1L);
            TaskRepository.insertTask(cv, activity, dbHelper);
        } else {
            TaskRepository.updateTask(taskId, cv, activity, dbHelper);
        }
        // Rescheduling runs after the insert or update, so it reads the row just written.
        new ReminderScheduler().processReminders(activity, dbHelper);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker, and a result without data.
        if (requestCode != DATE_REQUEST || resultCode != RESULT_OK || data == null) return;
        // Only year, month and day change, so the time of day in due is kept; a missing extra
        // falls back to due's current field.
        due.set(data.getIntExtra("y", due.get(Calendar.YEAR)), data.getIntExtra("m", due.get(Calendar.MONTH)),
                data.getIntExtra("d", due.get(Calendar.DAY_OF_MONTH)));
        showDueDate();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate; the null check covers a destroy that happens
        // before it was created.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
