package gmin.app.reservations.dds2.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.ReminderScheduler;

/**
 * Reminder alarm (action "AT", set by ReminderScheduler): fires the due reminders and re-arms the
 * next ones, off the main thread.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context ctx = context.getApplicationContext();
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    new ReminderScheduler().checkReminders(ctx);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
