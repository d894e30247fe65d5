package notify;

import android.app.Activity;

import app.booking.DatabaseHelper;
import app.reminder.ReminderScheduler;

/**
 * Notices of to-do tasks. The settings screen calls scheduleTask after a local backup.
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
}
