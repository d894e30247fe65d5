package notify;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TaskRepository;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.reminder.ReminderScheduler;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;
import todolist.TaskRow;

/**
 * Notices of to-do tasks and the files written from lists: the settings screen calls scheduleTask
 * after a local backup; the to-do list saves its rows and the search screens their reservations
 * as HTML files in the backup folder.
 */
public class TaskNotifier {

    /**
     * (Re)arms the reminder alarms of the to-do tasks, together with those of the reservations:
     * the one caller passes id -1 (no single task), so all of them. The flag (false there) shows
     * no meaning and is not used.
     */
    public static void scheduleTask(Activity activity, DatabaseHelper dbHelper, long taskId, boolean flag) {
        new ReminderScheduler().processReminders(activity, dbHelper);
    }

    /** Reservations of one employee (-1: all) in the range. */
    public static void exportEmployeeReport(Activity activity, DatabaseHelper dbHelper, long employeeId, Calendar from, Calendar to, String dirPath, String fileName) {
        exportReport(activity, dbHelper, R.string.tc_rsv_emp_id, employeeId, from, to, dirPath, fileName);
    }

    /** Reservations of one resource (-1: all) in the range. */
    public static void exportResourceReport(Activity activity, DatabaseHelper dbHelper, long resourceId, Calendar from, Calendar to, String dirPath, String fileName) {
        exportReport(activity, dbHelper, R.string.tc_reservation_srvc_id, resourceId, from, to, dirPath, fileName);
    }

    /** Reservations of one group (-1: all) in the range. */
    public static void exportServiceReport(Activity activity, DatabaseHelper dbHelper, long groupId, Calendar from, Calendar to, String dirPath, String fileName) {
        exportReport(activity, dbHelper, R.string.tc_rsv_group_dbId, groupId, from, to, dirPath, fileName);
    }

    /**
     * The listed to-do rows (tasks, and the starts and ends of reservations) with their due time,
     * as "tasks-YYYYMMDD.html" in the backup folder, headed by the list's filter summary. The rows
     * come already filtered by the list's settings, so the other arguments change nothing here.
     */
    public static void notifyTasks(ArrayList<TaskRow> rows, int itemKind, int rangeLimit, int showDone, long rangeEndMs, Activity activity, DatabaseHelper dbHelper) {
        StringBuilder html = new StringBuilder();
        tableRow(html, "th", activity.getString(R.string.text_reserv_date), activity.getString(R.string.text_item_title),
                activity.getString(R.string.text_resource), activity.getString(R.string.text_Employee), activity.getString(R.string.text_descr));
        Calendar c = Calendar.getInstance();
        for (TaskRow row : rows) {
            ContentValues task = TaskRepository.getTask(row.todoId, activity, dbHelper);
            if (task == null) continue;
            c.setTimeInMillis(task.getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            String done = task.getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1 ? " \u2713" : "";
            ContentValues rsv = row.reservationId == -1 ? null : ReservationQueries.getReservationValues(row.reservationId, activity, dbHelper);
            if (rsv != null && rsv.size() > 0) {
                ContentValues res = ResourceDao.getResource(rsv.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, dbHelper);
                tableRow(html, "td", TimeFormat.formatDateTime(activity, c) + done,
                        rsv.getAsString(activity.getString(R.string.tc_reservation_title)),
                        res == null ? "" : res.getAsString(activity.getString(R.string.tc_res_shortName)),
                        EmployeeDb.displayName(rsv.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dbHelper),
                        rsv.getAsString(activity.getString(R.string.tc_reservation_note)));
            } else {
                tableRow(html, "td", TimeFormat.formatDateTime(activity, c) + done,
                        task.getAsString(activity.getString(R.string.tc_todotask_title)), "", "",
                        task.getAsString(activity.getString(R.string.tc_todotask_desc)));
            }
        }
        c = Calendar.getInstance();
        writeFile(activity, DatabaseInitializer.loadConfig(activity).getAsString(activity.getString(R.string.app_cfg_param_bcp_path)),
                String.format(Locale.US, "%s-%tY%tm%td.html", activity.getString(R.string.text_tasks_file), c, c, c),
                TimeFormat.formatDate(activity, c) + "  " + ToDoTasksActivity.buildFilterSummary(rangeLimit, activity), html);
    }

    /** Reservations in the range whose column equals id (-1: every one), as an HTML table. */
    private static void exportReport(Activity activity, DatabaseHelper dbHelper, int column, long id, Calendar from, Calendar to, String dirPath, String fileName) {
        HashMap<Long, String> resources = ResourceDao.nameMap(activity, dbHelper);
        HashMap<Long, String> employees = EmployeeDb.nameMap(activity, dbHelper);
        StringBuilder html = new StringBuilder();
        tableRow(html, "th", activity.getString(R.string.text_reserv_date), activity.getString(R.string.text_reserv_duration),
                activity.getString(R.string.text_resource), activity.getString(R.string.text_Employee), activity.getString(R.string.text_item_title),
                activity.getString(R.string.text_rpt_customers), activity.getString(R.string.text_descr));
        Calendar c = Calendar.getInstance();
        for (IdValuePair r : ReservationQueries.queryReservations(-9999, -9999, activity, dbHelper, from.getTimeInMillis(),
                to.getTimeInMillis(), activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))) {
            ContentValues v = r.getValues();
            if (id != -1 && v.getAsLong(activity.getString(column)) != id) continue;
            c.setTimeInMillis(v.getAsLong(activity.getString(R.string.tc_reservFromTs)));
            tableRow(html, "td", TimeFormat.formatDateTime(activity, c),
                    TimeFormat.formatDuration(activity, v.getAsLong(activity.getString(R.string.tc_reservDurMs))),
                    resources.get(v.getAsLong(activity.getString(R.string.tc_reservation_srvc_id))),
                    employees.get(v.getAsLong(activity.getString(R.string.tc_rsv_emp_id))),
                    v.getAsString(activity.getString(R.string.tc_reservation_title)),
                    UserRepository.getParticipantNames(activity, dbHelper, v.getAsString(activity.getString(R.string.tc_rsv_persons_list))),
                    v.getAsString(activity.getString(R.string.tc_reservation_note)));
        }
        writeFile(activity, dirPath, fileName, TimeFormat.formatDate(activity, from) + " - " + TimeFormat.formatDate(activity, to), html);
    }

    private static void tableRow(StringBuilder html, String cell, String... texts) {
        html.append("<tr>");
        for (String text : texts)
            html.append('<').append(cell).append('>').append(text == null ? "" : TextUtils.htmlEncode(text).replace("\n", "<br>"))
                    .append("</").append(cell).append('>');
        html.append("</tr>\n");
    }

    /** Writes the page into dirPath and tells the user where, or that it failed. */
    private static void writeFile(Activity activity, String dirPath, String fileName, String heading, StringBuilder rows) {
        try {
            File dir = new File(dirPath);
            dir.mkdirs();
            File file = new File(dir, fileName);
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write("<html><head><meta charset=\"utf-8\"><title>" + TextUtils.htmlEncode(fileName) + "</title></head><body>\n<h3>"
                        + TextUtils.htmlEncode(heading) + "</h3>\n<table border=\"1\">\n" + rows + "</table>\n</body></html>\n");
            } finally {
                out.close();
            }
            ThemeUtils.showMessage(activity, activity.getString(R.string.text_saved_to, file.getPath()));
        } catch (Exception e) {
            ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
        }
    }
}
