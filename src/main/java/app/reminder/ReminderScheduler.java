/*
 * Fires due reservation and task reminders and re-arms the device alarms that wake the app for the
 * next ones. checkReminders is the entry point: with database triggers switched off, it refreshes
 * the reminder table and walks the due rows. For each it posts a notification or hands the
 * reservation to SmsReminder, and stamps each handled row with a last-fired time. It then calls
 * processReminders, which rebuilds the table and calls scheduleNextAlarms. That method cancels
 * every alarm whose request code is stored in the package preference set "rmdAlarms", arms up to
 * eleven of the earliest pending reminders and re-arms the daily alarm with request code 2. The
 * same preferences also hold the audio flag "alen" and the last used notification id.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;
import gmin.app.reservations.dds2.free.rmd.BgWorkerAudio;
import gmin.app.reservations.dds2.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.dds2.free.rmd.ReminderReceiver2;

import app.booking.DatabaseInitializer;
import app.booking.DatabaseHelper;
import app.booking.DbTriggers;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.Notifier;
import app.booking.ReminderDb;
import app.booking.ReservationQueries;
import app.booking.TaskRepository;
import app.booking.TimeFormat;
import app.booking.UserRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class ReminderScheduler {

    /** Build “Label” displayed in OS Notification. */
    private String buildLabel(long parentId, Context ctx, DatabaseHelper dbh)
    {
        String s = "";
        // Early exits return an empty string, not the " ..." placeholder the normal path ends
        // with.
        if (parentId < 0 || ctx == null) return s;

        ContentValues r = ReservationQueries.getReservationValues(parentId, ctx, dbh);
        if (r == null || r.size() == 0)
            return s;

        // The group record is looked up even when the chosen mode does not need it, because the
        // fallback at the end uses it whenever the label comes out blank.
        ContentValues gv = GroupColorRepository.getGroupValues(r.getAsLong(ctx.getResources().getString(R.string.tc_rsv_group_dbId)), ctx, dbh);

        // The label mode is stored as text in the app config and parsed here; a value that is not
        // a number makes parseInt throw NumberFormatException.
        int useAsLabelOpt = Integer.parseInt(DatabaseInitializer.readConfigValue(ctx, ctx.getResources().getString(R.string.app_cfg_param_use_as_label)));

        if (useAsLabelOpt == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            // if is empty Title, use Names instead...
            String title = r.getAsString(ctx.getString(R.string.tc_reservation_title));
            // A blank title falls back to the reservation's persons. For ids [4, 7] this gives
            // "Surname4 Name4, Surname7 Name7". A user with an empty surname adds only the name,
            // and ids whose lookup returns null are skipped. With no ids, the blank title is kept
            // and the group fallback below replaces it.
            if (title.trim().length() == 0) {
                ArrayList<Long> ids = ReservationQueries.parseIdList(r.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
                if (ids.size() > 0) {
                    for (Long id : ids) {
                        ContentValues v = UserRepository.getUser(id, ctx, dbh);
                        if (v == null) continue;
                        if (s.length() > 0) s += ", ";
                        if (v.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                            s += v.getAsString(ctx.getString(R.string.tc_user_surname));
                            if (!v.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty())
                                s += " ";
                        }
                        s += v.getAsString(ctx.getString(R.string.tc_user_name));
                    }
                } else {
                    s = title;
                }
            } else {
                s = title;
            }
        } else if (useAsLabelOpt == ctx.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            // Same person-name joining as the blank-title case, but used regardless of the title.
            ArrayList<Long> ids = ReservationQueries.parseIdList(r.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
            if (ids.size() > 0) {
                for (Long id : ids) {
                    ContentValues v = UserRepository.getUser(id, ctx, dbh);
                    if (v == null) continue;
                    if (s.length() > 0) s += ", ";
                    if (v.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                        s += v.getAsString(ctx.getString(R.string.tc_user_surname));
                        if (!v.getAsString(ctx.getString(R.string.tc_user_name)).isEmpty())
                            s += " ";
                    }
                    s += v.getAsString(ctx.getString(R.string.tc_user_name));
                }
            }
        }
        else
        {
            if (gv != null) {
                // Any other mode value uses the group's servant surname and name, joined with no
                // space between them.
                s = gv.getAsString(ctx.getResources().getString(R.string.tc_servant_surname))+gv.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
            }
        }

        // Any mode that produced only whitespace falls back to the servant names, and if those are
        // blank too the label becomes " ...". Callers therefore never receive a blank label from
        // this path.
        if (s.trim().length() == 0) {
            if (gv!=null) {
                s = gv.getAsString(ctx.getResources().getString(R.string.tc_servant_surname)) + gv.getAsString(ctx.getResources().getString(R.string.tc_servant_name));
            }
        }

        if (s.trim().length()==0)
            s = " ...";

        return s;
    }
    /**
     * Cancels the receiver alarms set before, by the request codes scheduleAlarm stored (pref
     * "rmdAlarms") and the daily alarm's code 2. PendingIntent matching
     * compares action, data, component and request code, not extras. Each cancel swallows its own
     * exception, so one failure does not skip the other.
     */
    private void cancelAlarms(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = null;
        PendingIntent pintent = null;

        SharedPreferences armed = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        // Each stored code rebuilds the receiver class, action "AT" and data URI that
        // scheduleAlarm used with that same request code, so getBroadcast returns the matching
        // PendingIntent.
        for (String n : armed.getStringSet("rmdAlarms", new HashSet<String>())) {
        i = new Intent(ctx, ReminderReceiver2.class);
        i.setAction("AT");
        i.setData(Uri.parse("myalarms://" + n));
        pintent = PendingIntent.getBroadcast(ctx, Integer.parseInt(n), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (pintent!=null) {
            try {
                alarmMgr.cancel(pintent);
            } catch (Exception ex) {}
        }
        }
        // The whole set is dropped after cancelling, so the codes recorded later by scheduleAlarm
        // describe only alarms armed after this call.
        armed.edit().remove("rmdAlarms").commit();

        // Rebuilds exactly what scheduleDailyAlarm(ctx, 2) arms, so that alarm is cancelled here
        // and set again at the end of scheduleNextAlarms.
        i = new Intent(ctx, BootCompleteReceiver.class);
        i.setAction("dds2f938uk9fd5");
        i.setData(Uri.parse("myalarms://2"));
        pintent = PendingIntent.getBroadcast(ctx, 2, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (pintent!=null) {
            try {
                alarmMgr.cancel(pintent);
            } catch (Exception ex) {}
        }
    }

    /** Post the status-bar notification for a reservation or task reminder. */
    private void postNotification(
            Context ctx,
            DatabaseHelper dbh,
            long parentId,
            String counterDown,
            int rmdType,
            int notyficationId
    )
    {
        ContentValues r = null;
        // Types 0 to 2 are reservation reminders and type 3 is a task reminder. A missing or empty
        // record returns without posting; any other type leaves r null.
        switch (rmdType) {
            case 0:
            case 1:
            case 2:
                r = ReservationQueries.getReservationValues(parentId, ctx, dbh);
                if (r == null || r.size() == 0)
                    return;
                break;
            case 3:
                r = TaskRepository.getTaskValues(parentId, ctx, dbh);
                if (r == null || r.size() == 0)
                    return;
                break;
        }

        // Only types 0 and 3 have a branch here.
        switch (rmdType) {
            case 0:
                String s_reminderNoty = buildLabel(parentId, ctx, dbh);
                if (s_reminderNoty.trim().length() == 0)
                    s_reminderNoty = " ...";
                // Text is the formatted date passed in by checkReminders, two spaces, then the
                // label.
                String s = counterDown + "  " + s_reminderNoty;

                // Each call in one checkReminders run gets a different notificationId, so posts do
                // not replace each other; an id that is reused later replaces the older
                // notification with that id.
                Notifier.showNotification(
                        ctx,
                        ctx.getString(R.string.text_NC_ID_Notifications_stbar),
                        ctx.getString(R.string.text_NCname_Notifications_stbar),
                        notyficationId,
                        s,
                        R.drawable.notify_ico_rsv
                );
                break;

            case 3:
                if (r != null) {
                    if (r.size() != 0) {
                        String s2 = r.getAsString(ctx.getString(R.string.tc_todotask_title));
                        if (s2.trim().length()==0)
                            s2 = " ...";
                        s2 = counterDown + "  " + s2;

                        Notifier.showNotification(
                                ctx,
                                ctx.getString(R.string.text_NC_ID_Notifications_stbar),
                                ctx.getString(R.string.text_NCname_Notifications_stbar),
                                notyficationId,
                                s2,
                                R.drawable.task_noty_ico
                        );
                    }
                }
                break;
        }
    }


    /**
     * Orders entries by timestamp ascending through AlarmEntry.compareTo; used as the sort
     * comparator in scheduleNextAlarms.
     */
    private static int compareAlarms(AlarmEntry a, AlarmEntry b) { return a.compareTo(b); }

    /**
     * Arms a one-shot alarm to BootCompleteReceiver. i_daily_idx serves both as request code and
     * in the data URI, which is how cancelAlarms finds it again.
     */
    private void scheduleDailyAlarm(Context ctx, int i_daily_idx)
    {
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = null;
        PendingIntent pintent = null;
        mIntent = new Intent(ctx, BootCompleteReceiver.class);
        mIntent.setAction("dds2f938uk9fd5");
        mIntent.setData(Uri.parse("myalarms://" + i_daily_idx));
        pintent = PendingIntent.getBroadcast(ctx, i_daily_idx, mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The target is 00:00:12 local time of the following day. A call at 15:40 aims at just
        // after the coming midnight, and a call at 00:00:05 also aims at the next day, not 7
        // seconds later.
        Calendar tsCal = Calendar.getInstance();
        tsCal.set(Calendar.MILLISECOND, 0);
        tsCal.set(Calendar.SECOND, 12);
        tsCal.set(Calendar.MINUTE, 0);
        tsCal.set(Calendar.HOUR_OF_DAY, 0);
        // advance to next day
        tsCal.add(Calendar.DAY_OF_YEAR, 1);

        // setAndAllowWhileIdle is inexact, so the broadcast may arrive later than the target time,
        // and it may also fire in Doze.
        AlarmManagerCompat.setAndAllowWhileIdle(manager, AlarmManager.RTC_WAKEUP, tsCal.getTimeInMillis(), pintent);
    }


    /** Set a single alarm for an AlarmEntry. */
    private void scheduleAlarm(Context ctx, AlarmEntry e, int i, boolean dateIsCronical)
    {
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent mIntent = null;
        PendingIntent pintent = null;

        // Types 0 to 3 all target ReminderReceiver2 with action "AT"; the type itself travels in
        // the "at" extra.
        switch (e.getType()) {
            case 0:
            case 1:
            case 2:
            case 3:
                mIntent = new Intent(ctx, ReminderReceiver2.class);
                mIntent.setAction("AT");
                break;
        }
        // The request code i is also put in the data URI, keeping PendingIntents for different
        // codes distinct even though extras are not compared.
        mIntent.setData(Uri.parse("myalarms://" + i));
        mIntent.putExtra("at", e.getType());

        // Two reminders in the same minute get the same code and so the same PendingIntent.
        // FLAG_UPDATE_CURRENT and the second set call then replace the first alarm with the later
        // entry's type and time.
        pintent = PendingIntent.getBroadcast(ctx, i, mIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        SharedPreferences armed = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be modified in place. commit writes the code synchronously, so cancelAlarms can find
        // it on its next run.
        HashSet<String> codes = new HashSet<>(armed.getStringSet("rmdAlarms", new HashSet<String>()));
        codes.add("" + i);
        armed.edit().putStringSet("rmdAlarms", codes).commit();

        int type = e.getType();

        // Exact wake-up at the reminder's stored timestamp, allowed to fire in Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(manager, AlarmManager.RTC_WAKEUP, e.getTimestamp(), pintent);
    }

    private void startAudioAlarm(Context ctx)
    {
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        // The "alen" flag is committed before the service is started, so it is already stored when
        // the audio service or worker runs.
        editor.putBoolean("alen", true);
        editor.commit();

        AlarmAudioService.prepare(ctx);
        Intent trigger = new Intent(ctx, AlarmAudioService.class);
        try {
            // startService can throw, for example when background service starts are not allowed.
            ctx.startService(trigger);
        } catch (Exception ext) {
            // fall back to a background worker when the service cannot be started
            Data.Builder data = new Data.Builder();
            // The worker receives "act" = "BB" as its only input.
            data.putString("act", "BB");
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BgWorkerAudio.class).setInputData(data.build()).build();
            WorkManager.getInstance(ctx).enqueue(work);
        }
    }

    /**
     * Fire the reminders that are due and reschedule the rest.
     */
    public void checkReminders(Context ctx)
    {
        long nowMs = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();

        DatabaseHelper dbh = new DatabaseHelper(ctx);
        // Triggers are switched off with 0 here and back on with 1 only after processReminders has
        // rebuilt the reminder table below.
        DbTriggers.setTriggersEnabled(ctx, dbh, 0);
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        // Notification ids start at 10 when none was stored, cycle within 10..200, and are saved
        // back after the loop.
        int id = settings.getInt(ctx.getString(R.string.shPref_lastUsedRsvNotyficationID), 10);

        ContentValues cv = new ContentValues();
        long timeStamp;
        String sDateFormatted = "";

        // The table is refreshed first, so the due list read next (flag 0) reflects current
        // reservations and tasks; scheduleNextAlarms later reads with flag 1.
        ReminderDb.refreshReminders(ctx, dbh);

        ArrayList<IdValuePair> reminders = ReminderDb.listReminders(ctx, dbh, 0);
        boolean bAlarmedList = false;
        boolean bNoSmsLibAccess = false;
        boolean bNoSmsLibInstalled = false;

        for (IdValuePair ri : reminders) {
            timeStamp = 0;
            long parentId = ri.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id));
            int rmdType = ri.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type));
            switch (rmdType) {
                case 0:
                case 1:
                case 2:
                    ContentValues r = ReservationQueries.getReservationValues(parentId, ctx, dbh);
                    if (r == null)
                        continue;
                    if (r.size() == 0) continue;

                    // Only reservations whose state equals APPOINTMENT_STATE_OK fire. Others are
                    // skipped without a last-fired stamp.
                    if (r.getAsInteger(ctx.getString(R.string.tc_reservation_state)) != ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
                        continue;

                    // The start time is cut to whole minutes; it feeds both the SMS cutoff below
                    // and the date text in the notification.
                    cal.setTimeInMillis(r.getAsLong(ctx.getResources().getString(R.string.tc_reservFromTs)));
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    timeStamp = cal.getTimeInMillis();
                    sDateFormatted = TimeFormat.formatDateTime(ctx, cal);
                    break;

                case 3:
                    ContentValues task = TaskRepository.getTaskValues(parentId, ctx, dbh);
                    if (task == null) continue;
                    if (task.size() == 0) continue;

                    long done_ts = task.getAsInteger(ctx.getString(R.string.tc_todotask_done_ts));
                    // Only tasks whose done timestamp is -1 fire; a task with any other value is
                    // skipped.
                    if (done_ts != -1) continue;

                    cal.setTimeInMillis(task.getAsLong(ctx.getString(R.string.tc_todotask_due_ts)));
                    timeStamp = cal.getTimeInMillis();
                    sDateFormatted = TimeFormat.formatDateTime(ctx, cal);
                    break;
            }

            // Example: a reservation starting 30 s from now gives 30000 < 60000 and is skipped. A
            // start already in the past gives a negative difference and is skipped too; neither is
            // stamped as fired.
            if (rmdType == 1) {
                // no SMS when the reservation starts within the next minute
                if ((timeStamp - nowMs) < 60 * 1000) {
                    continue;
                }
            }

            SmsReminder sms = new SmsReminder();
            boolean bAlarmed = true;

            switch (rmdType) {
                case 0:
                case 2:
                case 3:
                    // id is advanced before posting and the post uses id-1. With id 200 on entry,
                    // the post uses 200, id becomes 201 and wraps to 10, so posted ids stay within
                    // 10..200.
                    id++;
                    postNotification(ctx, dbh, parentId, sDateFormatted, rmdType, id-1);
                    if (id > 200) // wrap around
                        id = 10;

                    // Only ring the alarm once...
                    if (!bAlarmedList) {
                        startAudioAlarm(ctx);
                        bAlarmedList = true;
                    }
                    break;

                // SMS reminders need the SMS library installed and all its checked permissions
                // granted. Otherwise a flag is set for the error notice below and the row is left
                // unstamped.
                case 1:
                    if (!SmsReminder.isSmsLibInstalled(ctx)) {
                        bNoSmsLibInstalled = true;
                        bAlarmed = false;
                    }
                    else
                        if (!SmsReminder.hasSmsPermissions(ctx)) {
                            bNoSmsLibAccess = true;
                            bAlarmed = false;
                        } else {
                            sms.sendSmsReminder(ctx, dbh, parentId);
                        }
                    break;

                // Unknown types are neither shown nor stamped.
                default:
                    bAlarmed = false;
                    break;
            }

            if (bAlarmed == true) {
                cv.clear();
                // Stamps the wall-clock time at which this reminder was handled, not the
                // reservation or task time.
                cv.put(ctx.getString(R.string.tc_rmd_lastfired_ts), System.currentTimeMillis());
                ReminderDb.updateReminder(ri.getId(), cv, ctx, dbh);
            }
        }



        // At most one error notification per run. When both flags are set, the permission message
        // overwrites the not-installed one because it is assigned second. The notice uses the next
        // unused id without advancing it.
        if (bNoSmsLibInstalled == true || bNoSmsLibAccess == true) {
            String msg = "";
            if (bNoSmsLibInstalled)
                msg = ctx.getString(R.string.text_Err_SmsLibNotInstalled);

            boolean b_NoSmsLibAccess = false;
            if (bNoSmsLibAccess) {
                msg = ctx.getString(R.string.text_Err_SmsLibNotPermited);
                b_NoSmsLibAccess = true;
            }

            Notifier.showErrorNotification(ctx, ctx.getString(R.string.text_NC_ID_Notifications_stbar), ctx.getString(R.string.text_NCname_Notifications_stbar), id, msg, R.drawable.ic_stbar_autosms_error, b_NoSmsLibAccess);
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(ctx.getString(R.string.shPref_lastUsedRsvNotyficationID), id);
        editor.commit();

        // Rebuilds the reminder table and re-arms alarms before the triggers are turned back on
        // and the helper is closed.
        processReminders(ctx, dbh);
        DbTriggers.setTriggersEnabled(ctx, dbh, 1);
        dbh.close();
    }


    /**
     * Regenerate reminders table and (re)set alarms.
     */
    public void processReminders(Context ctx, DatabaseHelper dbh)
    {
        // The table is emptied and refilled from reservations and then from pending tasks. It must
        // be complete before scheduleNextAlarms reads it, or alarms would be set from a partial
        // list.
        ReminderDb.clearReminders(ctx, dbh);
        for (ContentValues cv : ReservationQueries.buildReminderValues(ctx, dbh)) {
            ReminderDb.insertReminder(cv, ctx, dbh);
        }
        for (ContentValues cv : TaskRepository.listPendingTasks(ctx, dbh)) {
            ReminderDb.insertReminder(cv, ctx, dbh);
        }
        scheduleNextAlarms(ctx, dbh);
    }

    /**
     * Schedule the next set of alarms (reads DB each time).
     */
    public void scheduleNextAlarms(Context ctx, DatabaseHelper dbh)
    {
        long timeStamp;
        long nowMs = System.currentTimeMillis();

        boolean dateIsCronical = false;
        Calendar cal = Calendar.getInstance();
        int nowDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        ArrayList<AlarmEntry> alarms = new ArrayList<>();
        SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), 0);

        // All previously recorded alarms are cancelled first, so a reminder that no longer exists
        // in the table does not stay armed.
        cancelAlarms(ctx);

        Calendar tsCal = Calendar.getInstance();
        ArrayList<IdValuePair> reminders;
        ContentValues relatedReservation = new ContentValues();

        reminders = ReminderDb.listReminders(ctx, dbh, 1);
        for (IdValuePair ra : reminders) {
            timeStamp = 0;
            long parentId = ra.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id));

            int type = ra.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type));

            // Rows whose reservation or task no longer exists are dropped. Every other row,
            // including types outside 0 to 3, becomes an entry with the row's stored reminder
            // time.
            switch (type) {
                case 0:
                case 1:
                case 2:
                    ContentValues r = ReservationQueries.getReservationValues(parentId, ctx, dbh);
                    if (r == null || r.size() == 0) continue;
                    dateIsCronical = false;
                    timeStamp = ra.getValues().getAsLong(ctx.getString(R.string.tc_rmd_ts));
                    tsCal.setTimeInMillis(timeStamp);
                    break;

                case 3:
                    ContentValues task = TaskRepository.getTaskValues(parentId, ctx, dbh);
                    if (task == null || task.size() == 0) continue;
                    dateIsCronical = false;
                    break;
            }
            alarms.add(new AlarmEntry(
                    ra.getId(),
                    parentId,
                    ra.getValues().getAsLong(ctx.getString(R.string.tc_rmd_ts)),
                    type
            ));
        }

        if (alarms.size() > 0) {
            // Ascending sort puts the earliest reminders first, so the cap below keeps the soonest
            // ones.
            alarms.sort((ra, rb) -> compareAlarms(ra, rb));

            for (int i = 0; i < alarms.size(); i++) {
                // request code derived from the reminder time in minutes
                int rmdTime_asid = (int)(((alarms.get(i).timestamp - 1672531201000L)/1000/60) % 2147483647);
                scheduleAlarm(ctx, alarms.get(i), rmdTime_asid, dateIsCronical);
                // The check comes after scheduling, so indices 0 through 10 are armed: at most
                // eleven alarms.
                if (i >= 10) // Don't put too many alarms
                    break;
            }
        }
        // The daily alarm is re-armed on every call, even when no reminder alarm was set.
        scheduleDailyAlarm(ctx, 2);
    }

    /**
     * Small data holder for a reminder alarm.
     */
    class AlarmEntry implements Comparable<AlarmEntry> {
        long dbId;
        long parentId;
        long timestamp;
        int type;

        public AlarmEntry(long _dbid, long _parentid, long _ts, int _type) {
            dbId = _dbid;
            parentId = _parentid;
            timestamp = _ts;
            type = _type;
        }

        public long getTimestamp() { return timestamp; }

        public int getType() { return type; }

        @Override
        public int compareTo(AlarmEntry r) {
            // Explicit comparisons are used because returning the difference of two long
            // timestamps as an int could overflow and flip the order.
            if      (timestamp < r.timestamp) return -1;
            else if (timestamp > r.timestamp) return  1;
            else                              return  0;
        }

        @Override
        public String toString() {
            // Debug text with the reminder time, alarm type and reminder row id.
            return "rmd_ts: " + timestamp + " rtcAlarmType: " + type + "  dbID: " + dbId;
        }
    }
}
