package app.booking;

import android.content.Context;

import app.reminder.ReminderService;

/**
 * Arms the per-reservation reminder alarms of app.reminder.ReminderService (its action "ST": one
 * alarm per enabled reminder of every upcoming reservation, delivered through AlarmReceiver).
 * Called after each change of reservations, and on main-screen start.
 */
public class AlarmScheduler {

    /** nowMs and mode come from the callers (mode 2, or 1 after a change of shown hours); the service reads the time itself. */
    public void schedule(Context ctx, long nowMs, int mode) {
        ReminderService.handleAction(ctx.getApplicationContext(), "ST", null);
    }

    public void scheduleAlarm(Context ctx, long nowMs, int mode) {
        schedule(ctx, nowMs, mode);
    }

    public static void refreshAlarms(Context ctx) {
        new AlarmScheduler().schedule(ctx, System.currentTimeMillis(), 2);
    }
}
