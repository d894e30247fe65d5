/*
 * Drives the to-do list screen and the screens it opens. Robolectric records started activities
 * instead of launching them, so each following screen is built by hand from the intent the
 * previous one sent. Results are fed back with receiveResult, and rows() then idles the main
 * looper so the list reloads before its children are read. The first test follows one task through
 * creation, editing, completion with a closing comment, deletion, and its appearance in the
 * history timeline. The other tests check that a reservation appears as a start row and an end
 * row, and that the list can be saved as an HTML file.
 */
package gmin.app.reservations.dds2.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking.DatabaseHelper;
import app.booking.HistoryDao;
import app.booking.IdValuePair;
import app.booking.ReminderDb;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TaskRepository;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.dds2.free.timeline_rsv.ActTimeLineRsv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksActivityTest {

    /**
     * Running AsyncTask work inline on the calling thread makes each list load finish inside the
     * click or result call that triggers it, before the next assertion runs.
     */
    @Before
    public void runListLoadsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Drains the main looper first so posted adapter updates and layouts are done; otherwise
     * getChildCount could still report the old rows.
     */
    private static RecyclerView rows(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(R.id.rows_recycler_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aTaskIsCreatedListedDoneCommentedAndShownInTheTimeline() {
        Activity tasks = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(tasks);
        // A fresh database gives an empty list.
        assertEquals(0, rows(tasks).getChildCount());

        tasks.findViewById(R.id.create_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(tasks).getNextStartedActivityForResult();
        // The form is started with the exact intent the list sent, so any extras it carries reach
        // the form as they would in the app.
        Activity form = Robolectric.buildActivity(CreateTaskActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.task_title_etv)).setText("Paint");
        ((EditText) form.findViewById(R.id.task_desc_etv)).setText("white, 5 l");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        form.findViewById(R.id.task_due_date_btn).performClick();
        // Answers the date picker that the form started, passing tomorrow's year, zero-based month
        // and day in the "y", "m" and "d" extras.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("y", tomorrow.get(Calendar.YEAR)).putExtra("m", tomorrow.get(Calendar.MONTH)).putExtra("d", tomorrow.get(Calendar.DATE)));
        form.findViewById(R.id.task_rmd_btn).performClick();
        // Picks the five-minute reminder option from the popup that the reminder button opened.
        shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rmd_5m).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Only one task exists, so the first loaded row is the new one.
        long taskId = TaskRepository.loadTaskRows(tasks, db).get(0).getId();
        IdValuePair reminder = ReminderDb.listReminders(tasks, db, 1).get(0);
        assertEquals(taskId, (long) reminder.getValues().getAsLong(tasks.getString(R.string.tc_rmd_parent_id)));
        // The stored reminder points back to the task through its parent id and carries type 3.
        assertEquals(3, (int) reminder.getValues().getAsInteger(tasks.getString(R.string.tc_rmd_type)));
        // The list is told the form succeeded only at this point, which makes it reload.
        shadowOf(tasks).receiveResult(create.intent, Activity.RESULT_OK, null);

        View row = rows(tasks).getChildAt(0);
        // A task due tomorrow shows "+1" days, and the bell marks its reminder.
        assertEquals("+1", text(row, R.id.dys_tv));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bell_ico_iv).getVisibility());
        row.findViewById(R.id.row_hdr_ll).performClick();
        // Expanding the header rebinds the row, so the edit icon is looked up on a freshly fetched
        // child.
        rows(tasks).getChildAt(0).findViewById(R.id.row_edit_ico).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(tasks).getNextStartedActivityForResult();
        form = Robolectric.buildActivity(CreateTaskActivity.class, edit.intent).setup().get();
        // The edit form is prefilled from the stored task.
        assertEquals("white, 5 l", ((EditText) form.findViewById(R.id.task_desc_etv)).getText().toString());
        ((EditText) form.findViewById(R.id.task_title_etv)).setText("Buy paint");
        form.findViewById(R.id.ok_btn).performClick();
        shadowOf(tasks).receiveResult(edit.intent, Activity.RESULT_OK, null);
        row = rows(tasks).getChildAt(0);
        assertEquals("Buy paint", text(row, R.id.title_tv));
        // Editing updates the existing task rather than adding a second one.
        assertEquals(1, TaskRepository.loadTaskRows(tasks, db).size());

        ((CheckBox) row.findViewById(R.id.row_cb)).setChecked(true);
        // Ticking the checkbox starts the closing-comment dialog directly, not for a result.
        Intent comment = shadowOf(tasks).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), comment.getComponent().getClassName());
        Activity dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class, comment).setup().get();
        ((EditText) dlg.findViewById(R.id.hist_comment_etv)).setText("painted the hall");
        dlg.findViewById(R.id.ok_btn).performClick();
        // The dialog receives the history record id in the "id" extra; the record keeps the task's
        // current title and the typed comment.
        ContentValues history = HistoryDao.getRecordValues(comment.getLongExtra("id", -1), tasks, db);
        assertEquals("Buy paint", history.getAsString(tasks.getString(R.string.tc_hist_title)));
        assertEquals("painted the hall", history.getAsString(tasks.getString(R.string.tc_hist_closing_comment)));

        // asked whether to delete the task as well: yes
        shadowOf(tasks.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the deletion is confirmed, the task is gone from both the table and the list.
        assertNull(TaskRepository.getTask(taskId, tasks, db));
        assertEquals(0, rows(tasks).getChildCount());

        tasks.findViewById(R.id.menu_btn).performClick();
        shadowOf(tasks.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.act_opt_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's history option opens the timeline for a result.
        Intent timeline = shadowOf(tasks).getNextStartedActivityForResult().intent;
        assertEquals(ActTimeLineRsv.class.getName(), timeline.getComponent().getClassName());
        Activity tl = Robolectric.buildActivity(ActTimeLineRsv.class, timeline).setup().get();
        row = rows(tl).getChildAt(0);
        assertEquals("Buy paint", text(row, R.id.row_title_tv));
        row.findViewById(R.id.row_hdr_ll).performClick();
        // Expanding the timeline row reveals the closing comment saved earlier.
        assertEquals("painted the hall", text(rows(tl).getChildAt(0), R.id.row2_closing_comment_tv));
    }

    @Test
    public void aReservationsStartAndEndAreListedAsTaskRowsAndSavedToAFile() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        // Creates a resource and a reservation on it for tomorrow at 10:00 lasting 90 minutes, so
        // the reservation ends at 11:30.
        ContentValues res = new ContentValues();
        res.put(host.getString(R.string.tc_res_shortName), "Court 2");
        long court = ResourceDao.insertResource(res, host, db);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        ContentValues cv = new ContentValues();
        cv.put(host.getString(R.string.tc_reservFromTs), start.getTimeInMillis());
        cv.put(host.getString(R.string.tc_reservDurMs), 90 * 60000L);
        cv.put(host.getString(R.string.tc_reservation_srvc_id), court);
        // This reservation gets group id 1; the last test leaves the group out.
        cv.put(host.getString(R.string.tc_rsv_group_dbId), 1L);
        cv.put(host.getString(R.string.tc_reservation_state), host.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        cv.put(host.getString(R.string.tc_reservation_title), "Tennis");
        long rsv = ReservationQueries.insertReservation(cv, host, db);

        Activity tasks = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        RecyclerView list = rows(tasks);
        // One reservation yields two rows, one for its start and one for its end.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("+1", text(first, R.id.dys_tv));
        assertEquals("Court 2", text(first, R.id.resource_tv));
        // The first row is the start at 10:00; the second is the end at 11:30 and carries the
        // title.
        assertTrue(text(first, R.id.time_tv).startsWith("10"));
        assertTrue(text(second, R.id.time_tv).startsWith("11"));
        assertEquals("Tennis", text(second, R.id.title_tv));

        // the end row opens on the reservation's details, the end emphasised
        second.findViewById(R.id.row_hdr_ll).performClick();
        // Expanding rebinds the row, so the second child is fetched again. Because the end row was
        // opened, its end icon is shown and its start icon hidden.
        View details = rows(tasks).getChildAt(1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.fragment_rsv_details).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.rsv_end_ico).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.rsv_start_ico).getVisibility());
        // The task table also holds two rows, and the second links back to the reservation by its
        // id.
        assertEquals(2, TaskRepository.loadTaskRows(tasks, db).size());
        assertEquals(rsv, (long) TaskRepository.loadTaskRows(tasks, db).get(1).getValues().getAsLong(tasks.getString(R.string.tc_todotask_rsv_id)));

        // save the list to a file: the folder is asked for first
        tasks.findViewById(R.id.menu_btn).performClick();
        shadowOf(tasks.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.act_opt_save2file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving asks for a folder through ACTION_OPEN_DOCUMENT_TREE before anything is written.
        Intent picker = shadowOf(tasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Lists");
        shadowOf(tasks).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        File[] written = new File(Environment.getExternalStorageDirectory(), "Lists").listFiles();
        String html = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        // Splitting on "Court 2" and subtracting one counts its occurrences, one for each of the
        // two rows.
        assertEquals(2, html.split("Court 2").length - 1);
        assertTrue(html.contains("Tennis"));
        // The file is headed by the current filter's label.
        assertTrue("headed by the filter", html.contains(tasks.getString(R.string.text_CalendarItems)));
    }

    @Test
    public void aReservationWithoutAGroupIsListed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        ContentValues res = new ContentValues();
        res.put(host.getString(R.string.tc_res_shortName), "Court 2");
        // The time of day is left at the current time, only moved to tomorrow, and no group id is
        // put.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        ContentValues cv = new ContentValues();
        cv.put(host.getString(R.string.tc_reservFromTs), start.getTimeInMillis());
        cv.put(host.getString(R.string.tc_reservDurMs), 60 * 60000L);
        cv.put(host.getString(R.string.tc_reservation_srvc_id), ResourceDao.insertResource(res, host, db));
        cv.put(host.getString(R.string.tc_reservation_state), host.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        ReservationQueries.insertReservation(cv, host, db);

        RecyclerView list = rows(Robolectric.buildActivity(ToDoTasksActivity.class).setup().get());
        // Even without a group, the reservation still gives a start row and an end row.
        assertEquals(2, list.getChildCount());
        assertEquals("Court 2", text(list.getChildAt(0), R.id.resource_tv));
    }
}
