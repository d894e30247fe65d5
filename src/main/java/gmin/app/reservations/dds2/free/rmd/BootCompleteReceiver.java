package gmin.app.reservations.dds2.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.booking.AlarmScheduler;
import app.booking.DatabaseHelper;
import app.reminder.ReminderScheduler;

/**
 * After a boot (the alarms are gone) and on the daily alarm of ReminderScheduler: rebuilds the
 * reminders and re-arms the alarms, off the main thread.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context ctx = context.getApplicationContext();
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    DatabaseHelper dbh = new DatabaseHelper(ctx);
                    new ReminderScheduler().processReminders(ctx, dbh);
                    dbh.close();
                    AlarmScheduler.refreshAlarms(ctx);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
