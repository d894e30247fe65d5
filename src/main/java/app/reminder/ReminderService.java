/*
 * Schedules, cancels and fires reservation reminders as a background IntentService. "ST" and "RM"
 * intents make handleAction load the reservations whose reminders are due, then set or cancel
 * exact alarms for them. Each alarm carries an "AT" intent to AlarmReceiver with the reminder's
 * date and time as extras. An "AT" intent takes a wake lock and runs ReminderThread for that
 * minute, waiting up to five minutes. The thread reschedules alarms, posts one notification per
 * due agenda reminder, sends due SMS texts to an external SMS service in one intent, and starts
 * alarm audio.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.Notifier;
import app.booking.ReminderCalculator;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.analytics.AnalyticsConsent;
import app.util.BatteryOptimiser;

public class ReminderService extends IntentService {

    /**
     * Holds "ST" and "RM" so that onHandleIntent can send both actions to handleAction with a
     * single matchAction test.
     */
    private IntentFilter actionFilter = new IntentFilter();
    Context appContext;

    public ReminderService() {
        // The name passed to IntentService is used for its worker thread.
        super("XTRH");

        actionFilter.addAction("ST");
        actionFilter.addAction("RM");
    }

    /**
     * Schedules ("ST") or cancels ("RM") the alarms of all reservations with due reminders.
     */
    public static void handleAction(final Context context, final String action, String notificationId ) {

        ArrayList<IdValuePair> vals = null;
        DatabaseHelper db = null;

        // The summary alarms are cancelled on every call, whatever the action, before the database
        // is opened.
        cancelSummaryAlarms( context );

        db = new DatabaseHelper(context);
        try {
            // If the query throws, the trace is printed and vals stays null, so no alarm is
            // touched, but the database is still closed below.
            vals = ReservationQueries.queryDueReminders(context, db, System.currentTimeMillis() );
        }
        catch (Exception ex ) {
            ex.printStackTrace();
        }

        if ( vals != null && vals.size() != 0) {
            for (IdValuePair vp : vals) {
                // Any action other than "ST" or "RM" leaves every reservation unchanged.
                if ("ST".equals(action)) {
                    // schedule reminder
                    scheduleAlarms( context, vp.getId() );
                } else if ("RM".equals(action)) {
                    // remove reminder
                    cancelAlarms( context, vp.getId() );
                }
            }
            db.close();
        }
        else {
            db.close();
        }
    }

    /**
     * Builds the text shown after the time in a reminder notification. A configured option picks
     * the source: the reservation title, falling back to the listed persons' names when the title
     * is blank; the persons' names only; or the group's surname and name. Any result that is blank
     * after trimming falls back to the group's surname and name, and then to " ...".
     */
    private String buildLabel( long id, Context context, DatabaseHelper db, DatabaseInitializer cfg ) {
        String label = "";
        ArrayList<Long> idsList;
        ContentValues   vals;
        ContentValues   groupVals;
        ContentValues   personVals;
        Long            groupDbId;

        // A negative id, or a missing context or config, gives an empty label at once, before any
        // database read.
        if ( id < 0 || context == null || cfg == null )
            return label;

        vals = ReservationQueries.getReservationValues(id, context, db);
        if ( vals == null || vals.size() == 0 )
            return "";

        groupDbId = vals.getAsLong( context.getResources().getString(R.string.tc_rsv_group_dbId) );
        groupVals = GroupColorRepository.getGroupValues(groupDbId, context, db);

        // The option is stored as text in the configuration; a value that is not a number makes
        // parseInt throw, and buildLabel throws with it.
        int val = Integer.parseInt(cfg.getConfigValue( context.getResources().getString(R.string.app_cfg_param_use_as_label) ));
        if (val == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE )) {
            String title = vals.getAsString( context.getString(R.string.tc_reservation_title));
            // A title made only of whitespace counts as empty. In that case the persons' names are
            // used, and if no persons are listed the blank title is kept, which the fallback below
            // then replaces.
            if ( title.trim().length() == 0 ) {
                idsList = ReservationQueries.parseIdList(vals.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                if (idsList.size() > 0) {
                    // Each person gives "Surname Name", or only the name when the surname is
                    // empty, and persons are joined with ", ". For example, persons with (S1, N1)
                    // and ("", N2) give "S1 N1, N2". Ids without a user record are skipped.
                    for (Long personId : idsList) {
                        personVals = UserRepository.getUserRecord(personId, context, db);
                        if (personVals == null)
                            continue;
                        if (label.length() > 0) label += ", ";
                        if( personVals.getAsString(context.getString(R.string.tc_user_surname)).length() > 0 ) {
                            label += personVals.getAsString(context.getString(R.string.tc_user_surname));
                            if( !personVals.getAsString(context.getString(R.string.tc_user_name)).isEmpty() ) {
                                label += " ";
                            }
                        }
                        label += personVals.getAsString(context.getString(R.string.tc_user_name));
                    }
                }
                else {
                    label = title;
                }
            }
            else {
                label = title;
            }
        }
        else if ( val == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME )) {
            idsList = ReservationQueries.parseIdList( vals.getAsString( context.getString(R.string.tc_rsv_persons_list)) );

            if ( idsList.size() > 0 ) {
                for ( Long personId : idsList ) {
                    personVals = UserRepository.getUserRecord(personId, context, db);
                    if ( personVals == null )
                        continue;
                    if( label.length() > 0 )
                        label += ", ";
                    if( personVals.getAsString(context.getString(R.string.tc_user_surname)).length() > 0 ) {
                        label += personVals.getAsString(context.getString(R.string.tc_user_surname));
                        if( !personVals.getAsString(context.getString(R.string.tc_user_name)).isEmpty() ) {
                            label += " ";
                        }
                    }
                    label += personVals.getAsString( context.getString(R.string.tc_user_name) );
                }
            }
        }
        else {
            // Surname and name are joined with no separator between them: "Ab" and "Cd" give
            // "AbCd".
            if ( groupVals != null )
                label = groupVals.getAsString( context.getResources().getString(R.string.tc_servant_surname) ) +
                        groupVals.getAsString( context.getResources().getString(R.string.tc_servant_name) );
        }

        if ( label.trim().length() == 0 ) {
            if ( groupVals != null )
                label = groupVals.getAsString( context.getResources().getString(R.string.tc_servant_surname) ) +
                        groupVals.getAsString( context.getResources().getString(R.string.tc_servant_name) );
        }

        // The final fallback makes sure the returned label is never empty.
        if ( label.trim().length() == 0 )
            label = " ...";
        return label;
    }


    /**
     * Joins fixed parts into the tag that acquireWakeLock passes to BatteryOptimiser.acquire.
     */
    public static String getKey() {
        String key = "dds2";
        key += ":";
        key += "lt:";
        key += "WL7A43k93aU";
        return key;
    }

    /**
     * Builds an explicit service intent from two string resources. The result is true when the
     * package manager resolves at least one service for it, which means the external SMS component
     * is installed.
     */
    public static boolean hasSmsService(Context context) {
        boolean hasSmsy = false;
        Intent svcIntent = new Intent();
        svcIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentServices(svcIntent, 0);

        if ( list.size() > 0 )
            hasSmsy = true;

        for ( ResolveInfo ri : list )
        {
        }
        return hasSmsy;
    }

    /**
     * Static, so acquireWakeLock, releaseWakeLock and onDestroy all share the one lock across
     * calls. It is null when the service holds no lock.
     */
    private static PowerManager.WakeLock wakeLock=null;

    public static void releaseWakeLock(Context context) {
        // Only a lock that is still held is released. The field is cleared afterwards so that the
        // next acquire creates a new lock.
        if ( wakeLock != null && wakeLock.isHeld() ) {
            BatteryOptimiser bo=new BatteryOptimiser();

            bo.release( context, wakeLock );
            wakeLock = null;

        }
    }

    /**
     * Rebuilds, for each reminder that is enabled (mode above -1), the same PendingIntent that
     * scheduleAlarms creates, then cancels it with AlarmManager. PendingIntents are matched on
     * request code, action and data URI, not on extras. So only the code and the URI have to agree
     * with the ones used when scheduling.
     */
    public static void cancelAlarms( Context context, long id ) {
        Calendar calendar;
        ContentValues      vals;

        AlarmManager alarmManager=(AlarmManager)context.
                getApplicationContext().
                getSystemService(Context.ALARM_SERVICE);



        DatabaseHelper db = new DatabaseHelper( context );
        vals = ReservationQueries.getReservationValues( id, context, db );

        // A reservation with no stored values has nothing to cancel.
        if ( vals == null || vals.size() == 0 ) {
            db.close();
            return;
        }


        calendar = Calendar.getInstance();

        Intent intent = new Intent(context, AlarmReceiver.class);

        int reminderMode=1;
        if ( vals.getAsInteger( context.getString(R.string.tc_reminder_mode)) > -1 ) {
            calendar.set(Calendar.SECOND, 0);

            calendar.setTimeInMillis( ReminderCalculator.computeReminderMillis( vals.getAsInteger(context.getString( R.string.tc_reminder_mode)), vals.getAsLong(context.getString( R.string.tc_reservFromTs)) ) );

            intent.setAction("AT");
            intent.putExtra("id", id);
            intent.putExtra("ry", calendar.get(Calendar.YEAR));
            intent.putExtra("rm", calendar.get(Calendar.MONTH));
            intent.putExtra("rd", calendar.get(Calendar.DATE));
            intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", calendar.get(Calendar.MINUTE));
            // The request code comes from the reminder's date and time: DAY_OF_YEAR*3600 + hour*60
            // + minute. For example, day 45 at 14:30 gives 45*3600 + 840 + 30 = 162870. Because
            // hour*60 + minute is below 1440, the codes differ within one year, but the same day
            // and time in another year give the same code.
            reminderMode = calendar.get(Calendar.DAY_OF_YEAR) * 60 * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            // the following would enable the transmission of a custom string to onReceive
            intent.setData(Uri.parse("myalarms://" + reminderMode));

            // FLAG_UPDATE_CURRENT returns the PendingIntent that already matches this code and
            // intent, so the cancel below removes the alarm set for it.
            PendingIntent pintent = PendingIntent.getBroadcast(context, reminderMode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT );
            alarmManager.cancel(pintent);
        }


        // The SMS reminder reuses the same intent object, so its extras overwrite the agenda ones.
        // If both reminders fall in the same minute, they produce the same code and URI and
        // address the same alarm.
        if ( vals.getAsInteger( context.getString(R.string.tc_sms_reminder_mode)) > -1 ) {
                calendar.set(Calendar.SECOND, 0);

                calendar.setTimeInMillis( ReminderCalculator.computeReminderMillis( vals.getAsInteger( context.getString(R.string.tc_sms_reminder_mode)), vals.getAsLong( context.getString(R.string.tc_reservFromTs)) ) );
                    intent.setAction("AT");
                    intent.putExtra("id", id);
                    intent.putExtra("ry", calendar.get(Calendar.YEAR));
                    intent.putExtra("rm", calendar.get(Calendar.MONTH));
                    intent.putExtra("rd", calendar.get(Calendar.DATE));
                    intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
                    intent.putExtra("rhm", calendar.get(Calendar.MINUTE));
                    reminderMode = calendar.get(Calendar.DAY_OF_YEAR) * 60 * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                    // the following would enable the transmission of a custom string to onReceive
                    intent.setData(Uri.parse("myalarms://" + reminderMode));

                    PendingIntent pintent = PendingIntent.getBroadcast(context, reminderMode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pintent);
        }

        db.close();
    }

    /**
     * Builds an "AT" intent for each of two fixed times on the next day and cancels it. The
     * intents carry date extras but no id or data, and use request code 0. Extras are ignored when
     * matching, so both passes address the same PendingIntent.
     */
    public static void cancelSummaryAlarms( Context context ) {
        // Entry i of hh, mm and ss gives the time of pass i: 00:00:16 and then 00:03:16.
        int[] hh = {0, 0};
        int[] mm = {0, 3};
        int[] ss = {16, 16};
        for (int i = 0; i < 2; i++) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.
                        getSystemService(Context.ALARM_SERVICE);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, hh[i]);
                calendar.set(Calendar.MINUTE, mm[i]);
                calendar.set(Calendar.SECOND, ss[i]);
                // Moves the date to the following day after the time is set, so the target is
                // tomorrow at that time.
                calendar.add(Calendar.DATE, 1);

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.setAction("AT");
                intent.putExtra("ry", calendar.get(Calendar.YEAR));
                intent.putExtra("rm", calendar.get(Calendar.MONTH));
                intent.putExtra("rd", calendar.get(Calendar.DATE));
                intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", calendar.get(Calendar.MINUTE));


                PendingIntent pintent = PendingIntent.getBroadcast(context,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(pintent);
            }catch (Exception ex ) {
                // A failure in one pass is printed, and the loop still tries the other time.
                ex.printStackTrace();
            }
        }
    }

    /**
     * For each reminder that is enabled (mode above -1), computes its time from the mode and the
     * reservation start. Only times still in the future get an exact alarm that may fire while the
     * device is idle; reminders already past are skipped. Codes and URIs are built the same way as
     * in cancelAlarms, so a later cancel finds the same alarm.
     */
    public static void scheduleAlarms( Context context, long id ) {
        Calendar calendar;
        ContentValues      vals;
        long reminderTime = 0;

        AlarmManager alarmManager=(AlarmManager)context.
                getApplicationContext().
                getSystemService( Context.ALARM_SERVICE );

        DatabaseHelper db = new DatabaseHelper( context );
        vals = ReservationQueries.getReservationValues( id, context, db );

        if ( vals == null || vals.size() == 0 ) {
            db.close();
            return;
        }

        calendar = Calendar.getInstance();

        // Now is read once, and both reminder checks compare against this same instant.
        long currentTime = calendar.getTimeInMillis();
        Intent intent = new Intent(context, AlarmReceiver.class);

        int reminderMode = 1;

        if ( vals.getAsInteger( context.getString(R.string.tc_reminder_mode)) > -1 ) {
            calendar.set(Calendar.SECOND, 0);

            reminderTime = ReminderCalculator.computeReminderMillis( vals.getAsInteger(context.getString( R.string.tc_reminder_mode)), vals.getAsLong(context.getString( R.string.tc_reservFromTs)) );
            if ( reminderTime > currentTime ) {

                calendar.setTimeInMillis(reminderTime);

                intent.setAction("AT");
                intent.putExtra("id", id);
                intent.putExtra("ry", calendar.get(Calendar.YEAR));
                intent.putExtra("rm", calendar.get(Calendar.MONTH));
                intent.putExtra("rd", calendar.get(Calendar.DATE));
                intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", calendar.get(Calendar.MINUTE));
                reminderMode = calendar.get(Calendar.DAY_OF_YEAR) * 60 * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                // the following would enable the transmission of a custom string to onReceive
                intent.setData(Uri.parse("myalarms://" + reminderMode));

                PendingIntent pintent = PendingIntent.getBroadcast(context, reminderMode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Type 0 is AlarmManager.RTC_WAKEUP, so reminderTime is read as wall-clock epoch
                // milliseconds and the alarm wakes the device.
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, 0, reminderTime, pintent);
            }
        }

        if ( vals.getAsInteger( context.getString(R.string.tc_sms_reminder_mode)) > -1 ) {
            calendar.set(Calendar.SECOND, 0);

            reminderTime = ReminderCalculator.computeReminderMillis( vals.getAsInteger( context.getString(R.string.tc_sms_reminder_mode)), vals.getAsLong( context.getString(R.string.tc_reservFromTs)) );

            // If the SMS time falls in the same minute as the agenda time, the PendingIntent is
            // the same, and this alarm replaces the earlier one.
            if ( reminderTime > currentTime ) {

                calendar.setTimeInMillis(reminderTime);

                intent.setAction("AT");
                intent.putExtra("id", id);
                intent.putExtra("ry", calendar.get(Calendar.YEAR));
                intent.putExtra("rm", calendar.get(Calendar.MONTH));
                intent.putExtra("rd", calendar.get(Calendar.DATE));
                intent.putExtra("rh", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", calendar.get(Calendar.MINUTE));
                reminderMode = calendar.get(Calendar.DAY_OF_YEAR) * 60 * 60 + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                // the following would enable the transmission of a custom string to onReceive
                intent.setData(Uri.parse("myalarms://" + reminderMode));

                PendingIntent pintent = PendingIntent.getBroadcast(context, reminderMode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, 0, reminderTime, pintent);
            }
        }

        db.close();
    }

    public static void acquireWakeLock(Context context) {

        // A new lock is taken only when none is held, so repeated "AT" intents do not stack locks.
        if ( wakeLock == null || !wakeLock.isHeld() ) {
            BatteryOptimiser bo = new BatteryOptimiser();

            wakeLock = bo.acquire(context, getKey());
        }
    }


    /**
     * The most recent thread started by onHandleIntent for an "AT" intent.
     */
    ReminderThread reminderThread;

    private void enableAlarmAudio() {

        // Write ALARM property to preferences
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

        editor = sp.edit();
        // commit writes the flag synchronously, so "alen" is already stored as true before
        // AlarmAudioService is prepared and started. ReminderThread later reads this flag to
        // decide whether to broadcast the reminder lists.
        editor.putBoolean("alen", true);
        editor.commit();

        AlarmAudioService.prepare( getApplicationContext() );
        // (Re)start the alarm audio service
        Intent intent = new Intent(getApplicationContext(), AlarmAudioService.class);
        startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored here so that onHandleIntent, which runs after onCreate, can pass the application
        // context to handleAction and ReminderThread.
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Releases the shared static lock if a thread left it held when the service is torn down.
        if ( wakeLock != null && wakeLock.isHeld() ) {
            BatteryOptimiser bo=new BatteryOptimiser();

            bo.release( getApplicationContext(), wakeLock );
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        String notificationId = intent.getStringExtra("notificationId");
        String channelId = getString(R.string.text_NC_ID_BgProcessing);
        // On Android O and later, the service first goes to the foreground with a silent
        // notification of minimum priority, on a channel whose importance is none, before any work
        // starts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            channel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.createNotificationChannel(channel);
            startForeground(100, new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":",""))
                    .build());
        }

        // "ST" and "RM" go to handleAction, "BT" does nothing, and "AT" runs the reminder thread.
        // Any other action does no work.
        if ( actionFilter.matchAction( action ) ) {

            handleAction( appContext, action, notificationId );
        } else if (action.equals("BT")) {
            // nothing to do for BT

        } else if (action.equals("AT")) {
            // alarm trigger
            acquireWakeLock( getApplicationContext() );

            // Each missing extra defaults to -1 in the date and time that the thread checks.
            reminderThread = new ReminderThread(appContext, intent.getIntExtra("ry", -1), intent.getIntExtra("rm", -1), intent.getIntExtra("rd", -1), intent.getIntExtra("rh", -1), intent.getIntExtra("rhm", -1) );
            reminderThread.start();

            // Polls until the thread ends or 300000 ms have passed, which keeps onHandleIntent,
            // and with it the service, alive while the thread works. The lock is then released
            // even if the thread is still running.
            long terminationTimer = System.currentTimeMillis();
            // wait for the thread, at most 5 minutes
            while (reminderThread.isAlive() && System.currentTimeMillis() - terminationTimer < 5 * 60 * 1000) {
            }

            releaseWakeLock(getApplicationContext());
        }
    }


    /**
     * An inner class, so it can use the service's getString, buildLabel and enableAlarmAudio. It
     * opens its own DatabaseHelper in the constructor, and run closes it on both of its return
     * paths.
     */
    class ReminderThread extends Thread {
        Context context;
        int year;
        int month;
        int day;
        int hour;
        int minute;

        DatabaseHelper database=null;
        Handler handler=null;

        public ReminderThread(Context con, int ry, int rm, int rd, int rh, int rhm) {
            context = con;
            database = new DatabaseHelper( context );
            year = ry;
            month = rm;
            day = rd;
            hour = rh;
            minute = rhm;
        }

        @Override
        public void run() {
            super.run();

            Calendar calNdynam;
            Calendar calDefault;

            ArrayList<IdValuePair>      vals = null;


            // Today's calendar with year, month, date, hour and minute replaced by the alarm
            // extras. Seconds and milliseconds are kept from now. Due reminders are queried as of
            // this instant.
            calNdynam = Calendar.getInstance();
            calNdynam.set(Calendar.YEAR, year);
            calNdynam.set(Calendar.MONTH, month);
            calNdynam.set(Calendar.DATE, day);
            calNdynam.set(Calendar.HOUR_OF_DAY, hour);
            calNdynam.set(Calendar.MINUTE, minute);

            DatabaseInitializer cfg = new DatabaseInitializer(context);

            ArrayList<String>    reminderTimes = new ArrayList<>();
                                 reminderTimes.clear();
            ArrayList<String>    reminderDetails = new ArrayList<>();
                                 reminderDetails.clear();

            ArrayList<String>   smsContactName  = new ArrayList<>();
                                smsContactName.clear();
            ArrayList<String>   smsContactPhone = new ArrayList<>();
                                smsContactPhone.clear();
            ArrayList<String>   smsText =  new ArrayList<>();
                                smsText.clear();

            vals = ReservationQueries.queryDueReminders(context, database, calNdynam.getTimeInMillis() );
            // When nothing is due, the thread returns without rescheduling or notifying.
            if ( vals == null || vals.size() == 0 ) {
                database.close();
                return;
            }

            // Reschedules the next alarms through handleAction, which also cancels the summary
            // alarms and opens its own database helper.
            handleAction(context, "ST", "");

            IdValuePair vp;
            long id;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            LinearLayout.LayoutParams reservationEntryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            LinearLayout.LayoutParams lpSer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpSer.leftMargin = 5;

            int cal_year = -1;
            // Index of the last agenda entry added, where -1 means none. smsCounter plays the same
            // role for SMS entries. Both counters decide the final sends.
            int cnt =-1;

            ContentValues vProvider;
            int smsCounter=-1;
            for ( Iterator iterator = vals.iterator(); iterator.hasNext(); ) {

                vp = (IdValuePair)iterator.next();

                // Reservations in the cached state never produce reminders.
                if ( vp.getValues().getAsInteger(context.getString(R.string.tc_reservation_state)) == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) )
                    continue;

                if ( vp.getValues().getAsInteger( context.getString(R.string.tc_reminder_mode) ) == -1 &&
                     vp.getValues().getAsInteger( context.getString(R.string.tc_sms_reminder_mode ) ) == -1 ) {
                     continue;
                }

                // 1. PARSE USERS AND CHECK FOR SMS REMINDER, THEN FORM DATA FOR ONE CALL TO SMS SERVICE
                if ( vp.getValues().getAsInteger( context.getString(R.string.tc_sms_reminder_mode) ) > -1 ) {

                    // The SMS time is compared with the alarm's extras down to the minute, not the
                    // second. With extras 9:15, a reminder at 9:15:40 matches, but one at 9:16
                    // does not.
                    cal.setTimeInMillis( ReminderCalculator.computeReminderMillis( vp.getValues().getAsInteger( context.getString(R.string.tc_sms_reminder_mode) ), vp.getValues().getAsLong( context.getString(R.string.tc_reservFromTs) ) ) );

                    if ( year != cal.get(Calendar.YEAR) ||
                            month != cal.get(Calendar.MONTH) ||
                            day != cal.get(Calendar.DAY_OF_MONTH) ||
                            hour != cal.get(Calendar.HOUR_OF_DAY ) ||
                            minute != cal.get(Calendar.MINUTE ) ) {
                        // not due at this minute
                    } else {
                        Long id_temp;
                        ArrayList<Long> idsList = ReservationQueries.parseIdList( vp.getValues().getAsString( context.getString( R.string.tc_rsv_persons_list ) ));
                        for( Iterator iter = idsList.iterator(); iter.hasNext(); ) {
                            // Each listed person who has a user record and a phone of at least
                            // four characters after trimming adds one message.
                            id = (long)iter.next();

                            ContentValues values = UserRepository.findUserRecord( id, context, database );
                            if ( values == null ) {continue;}


                            String name = UserRepository.getUserDisplayName( context, database, id, 2 );
                            String phone = values.getAsString( context.getString( R.string.tc_user_tel_no ) );
                            if ( phone.trim().length() < 4)
                                continue;

                            // Construct sms text...
                            cal.setTimeInMillis( vp.getValues().getAsLong( context.getString( R.string.tc_reservFromTs ) ) );
                            // Every occurrence of each placeholder from the string resources in
                            // the configured template is replaced by, in turn: the start date and
                            // time, the duration, the resource note, the employee name, two forms
                            // of the person's name and the signature.
                            String smsTxt = cfg.getConfigValue( context.getString(R.string.appCfg_msgRmdTemplate ) );

                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(context, cal));
                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_duration), TimeFormat.formatDuration(context, vp.getValues().getAsInteger( context.getString( R.string.tc_reservDurMs ) ) ));

                            id_temp = vp.getValues().getAsLong( context.getString( R.string.tc_reservation_srvc_id ) );
                            vProvider = ResourceDao.getResourceValues( id_temp, context, database );
                            // Without a resource record, the resource placeholder stays in the
                            // text unchanged.
                            if ( vProvider != null && vProvider.size() > 0 ) {
                                smsTxt = smsTxt.replace(getApplicationContext().getString(R.string.smsPattern_resource), vProvider.getAsString( getApplicationContext().getString(R.string.tc_res_note) ) );
                            }

                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_employee), EmployeeDb.formatName(context, database, vp.getValues().getAsLong( context.getString( R.string.tc_rsv_emp_id )), 2 ) );
                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_fname), UserRepository.getUserDisplayName( context, database, id, 0 ) );
                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_name), UserRepository.getUserDisplayName( context, database, id, 1 ) );
                            smsTxt = smsTxt.replace(context.getString(R.string.smsPattern_signature), cfg.getConfigValue(context.getString(R.string.app_cfg_param_sms_sign)) );

                            // The three lists grow together, so index i in each one describes the
                            // same message.
                            smsCounter +=1;
                            smsContactName.add( smsCounter, name );
                            smsContactPhone.add( smsCounter, phone );
                            smsText.add( smsCounter, smsTxt );
                        }
                    }
                }

                // 2. PREPARE AGENDA REMINDERS
                if ( vp.getValues().getAsInteger( context.getString(R.string.tc_reminder_mode) ) > -1 ) {

                    calDefault = Calendar.getInstance();
                    calDefault.setTimeInMillis(ReminderCalculator.computeReminderMillis(vp.getValues().getAsInteger( context.getString(R.string.tc_reminder_mode) ), vp.getValues().getAsLong( context.getString(R.string.tc_reservFromTs) )));

                    // The agenda reminder must fall in the alarm's exact minute, just as the SMS
                    // check requires.
                    if ( year != calDefault.get(Calendar.YEAR) ||
                            month != calDefault.get( Calendar.MONTH) ||
                            day != calDefault.get( Calendar.DAY_OF_MONTH ) ||
                            hour != calDefault.get( Calendar.HOUR_OF_DAY ) ||
                            minute != calDefault.get( Calendar.MINUTE ) ) {
                        // not due at this minute
                    } else {
                        if ( cal_year == -1 ) {
                            cal_year = calDefault.get(Calendar.YEAR);
                            calDefault.get( Calendar.MONTH);
                            calDefault.get( Calendar.DAY_OF_MONTH );
                        }
                        String msg = buildLabel(vp.getId(), context, database, cfg);
                        if (msg.trim().length() == 0) {
                            msg = "...";
                        }

                        // Resets cal to the reservation start, because the SMS step may have moved
                        // it.
                        cal.setTimeInMillis(vp.getValues().getAsLong( context.getString(R.string.tc_reservFromTs) ) );

                        String timeLabel = TimeFormat.formatDateTime(context, cal);
                        cal.setTimeInMillis( vp.getValues().getAsLong( context.getString(R.string.tc_reservFromTs) ) );
                        cnt ++;
                        reminderTimes.add( cnt, timeLabel );
                        reminderDetails.add( cnt, msg );

                        // The notification id is the reservation id reduced modulo
                        // Integer.MAX_VALUE so that it fits an int; for example, id 5 gives 5.
                        int notifId = (int) (vp.getId() % Integer.MAX_VALUE);

                        String plainMessage = timeLabel + "  " + msg;
                        Notifier.show(context, getString(R.string.text_NC_ID_Notifications_stbar), getString(R.string.text_NCname_Notifications_stbar), notifId, plainMessage, R.drawable.notify_ico_rsv);
                    }
                }
            }


            // The SMS service is called only when at least one message was built and the external
            // service resolves. The analytics event is logged first, and only when consent is
            // enabled; any error from it is ignored.
            if ( smsCounter > -1 && hasSmsService(context) ) {

                if (AnalyticsConsent.isEnabled( context )) {
                    try {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-dds2-free");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_dds2_free");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    } catch (Exception ignore) {
                    }
                }

                // All messages go in one explicit intent as three parallel lists, with the app
                // name. On O and later it is started as a foreground service.
                Intent intent = new Intent();
                intent.setClassName(context.getString( R.string.libsms_pkg), context.getString( R.string.libsms_sms_srvcR ));
                intent.putExtra("an", context.getString(R.string.app_name));
                intent.putExtra("cn", smsContactName);
                intent.putExtra("tn", smsContactPhone);
                intent.putExtra("ts", smsText);
                intent.setAction("RUN");

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    ContextCompat.startForegroundService(context, intent);
                }
            }

            if ( cnt > -1 ) {
                SharedPreferences sharedPref = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

                // The lists are broadcast locally only if an earlier run had already set "alen".
                // enableAlarmAudio below then sets the flag and starts the audio on every run that
                // has agenda entries.
                if ( true == sharedPref.getBoolean("alen", false )) {
                    Intent aIntent = new Intent( context.getPackageName() + ".adu" );

                    aIntent.putExtra("dta", reminderTimes );
                    aIntent.putExtra("ita", reminderDetails );

                    LocalBroadcastManager.getInstance(context).sendBroadcast(aIntent);
                }

                enableAlarmAudio();
            }

            if ( database != null ) {
                // The database is closed here on the normal path. The early return above closes it
                // too.
                database.close();
            }
        }
    }

}
