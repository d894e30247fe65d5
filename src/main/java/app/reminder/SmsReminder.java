/*
 * Sends reservation reminder SMS through a separate SMS library package and checks that package's
 * presence and permissions. isSmsLibInstalled resolves an explicit service intent, and
 * hasSmsPermissions reads the package's requested-permission flags.
 * ReminderScheduler.checkReminders calls both checks before sendSmsReminder. sendSmsReminder fills
 * the configured template once per reservation person who has a usable phone number, then hands
 * three index-aligned lists to the library's service. showSmsLibRequired shows a dialog telling
 * the user the library is required.
 */
package app.reminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.DatabaseHelper;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.analytics.AnalyticsConsent;
import app.common.DialogUtil;

public class SmsReminder{

    public static boolean isSmsLibInstalled(Context ctx) {
        final Intent intent = new Intent();
        intent.setClassName(ctx.getString(R.string.libsms_pkg), ctx.getString(R.string.libsms_sms_srvcD));

        final PackageManager pm = ctx.getPackageManager();
        // Installed means PackageManager resolves at least one service for the explicit package
        // and class name; the loop below does nothing.
        List<ResolveInfo> otherApps = pm.queryIntentServices(intent, 0);

        boolean b_foundSms = false;
        if (otherApps.size() > 0) {
            b_foundSms = true;
        }
        for (ResolveInfo otherApp: otherApps ) {
        }
        return b_foundSms;
    }

    public static boolean hasSmsPermissions(Context ctx)
    {
        // get list of permissions requested by SmsLib...
        PackageManager pckManager = ctx.getPackageManager();
        boolean b_hasAll = false;
        try {
            // A missing package throws NameNotFoundException, which is caught below, so the result
            // stays false.
            PackageInfo pkgInfo = pckManager.getPackageInfo(ctx.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);

            String[] requestedPermissions = pkgInfo.requestedPermissions;
            // A package that requests no permissions at all counts as fully permitted.
            if (requestedPermissions == null)
                return true;

            boolean b_granted = true;
            for (int i=0; i<requestedPermissions.length; i++) {
                if (requestedPermissions[i]==null || requestedPermissions[i].isEmpty())
                    continue;

                // Only these three permissions are checked; anything else the package requests is
                // ignored. requestedPermissionsFlags is index-aligned with requestedPermissions.
                // Example: SEND_SMS granted but READ_PHONE_STATE not granted gives false.
                if (requestedPermissions[i].equals("android.permission.READ_PHONE_STATE") ||
                        requestedPermissions[i].equals("android.permission.SEND_SMS") ||
                        requestedPermissions[i].equals("android.permission.WAKE_LOCK")
                ) {
                    if ((pkgInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0)
                        b_granted = false;
                }
            }
            b_hasAll = b_granted;
        }
        catch (Exception ex) {}
        return b_hasAll;
    }

    public static void showSmsLibRequired(Activity activity)
    {
        DialogUtil.showDialog(activity, "!", activity.getString(R.string.text_SmsLibRequired), "http://www.vendor.example/apps/SMSlib");
    }

    public void sendSmsReminder(Context ctx, DatabaseHelper dbh, long rsvID)
    {
        ContentValues r = ReservationQueries.getReservationValues(rsvID, ctx, dbh);
        if (r == null || r.size() == 0) return;

        ArrayList<String> recipients = new ArrayList<String>();
        ArrayList<String> recipientsNames = new ArrayList<String>();
        ArrayList<String> recipientsMsg = new ArrayList<String>();

        recipients.clear();
        recipientsNames.clear();
        recipientsMsg.clear();

        Calendar cal;

        int i = -1;
        String sms_txtTemplate;

        sms_txtTemplate = "";

        cal = Calendar.getInstance();

        // Recipients come from the reservation's persons list; ids without a user record or with
        // an empty one are skipped.
        ArrayList<Long> persons = ReservationQueries.parseIdList(r.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
        for (long person : persons) {
            ContentValues u = UserRepository.findUser(person, ctx, dbh);
            if (u == null) continue;
            if (u.size() == 0) continue;

                String displayName = UserRepository.getUserNamePart(ctx, dbh, person, 2);

                String phoneNo = u.getAsString(ctx.getString(R.string.tc_user_tel_no));

                // Phone numbers shorter than 4 characters after trimming are skipped, and that
                // person gets no message.
                if (phoneNo.trim().length() < 4)
                    continue;

                cal.setTimeInMillis(r.getAsLong(ctx.getResources().getString(R.string.tc_reservFromTs)));
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                // The template is re-read for every person, because the person-specific
                // placeholders are replaced in place and a reused string would keep the previous
                // person's names.
                sms_txtTemplate = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msgRmdTemplate));
                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(ctx, cal));

                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_duration), TimeFormat.formatDuration(ctx, r.getAsInteger(ctx.getString(R.string.tc_reservDurMs))));
                ContentValues res = ResourceDao.getResourceValues(r.getAsLong(ctx.getString(R.string.tc_reservation_srvc_id)), ctx, dbh);
                // The resource placeholder is replaced only when the resource record exists;
                // otherwise it stays in the text as written.
                if (res != null && res.size() > 0)
                    sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_resource), res.getAsString(ctx.getString(R.string.tc_res_note)));
                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_employee), EmployeeDb.formatName(ctx, dbh, r.getAsLong(ctx.getString(R.string.tc_rsv_emp_id)), 2));
                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_fname), UserRepository.getUserNamePart(ctx, dbh, person, 0));
                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_name),  UserRepository.getUserNamePart(ctx, dbh, person, 1));
                sms_txtTemplate = sms_txtTemplate.replace(ctx.getString(R.string.smsPattern_signature), DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));
                // Index i keeps one person's entries aligned across the three lists: the display
                // name, the phone number and the filled text. They are sent as extras "cn", "tn"
                // and "ts" respectively.
                recipients.add(++i, displayName);
                recipientsNames.add(i, phoneNo);
                recipientsMsg.add(i, sms_txtTemplate);
            }

            // i still at -1 means no person qualified, so no analytics event is logged and no
            // service is started.
            if (i <= -1)
                return; // nothing to do.

            SmsReminder sms = new SmsReminder();
            if (sms.isSmsLibInstalled(ctx)) {
                // - Firebase Analytics
                if (AnalyticsConsent.isConsentGiven(ctx)) {
                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                        Bundle bnd = new Bundle();
                        bnd.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                        bnd.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                        bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bnd);
                    } catch (Exception ex) {
                    }
                }

                Intent intent = new Intent();
                intent.setClassName(
                        ctx.getString(R.string.libsms_pkg),
                        ctx.getString(R.string.libsms_sms_srvcR));
                intent.putExtra("an", ctx.getString(R.string.app_name));

                intent.putExtra("cn", recipients);
                intent.putExtra("tn", recipientsNames);
                intent.putExtra("ts", recipientsMsg);
                intent.setAction("RUN");

                // From Android O on, the service is started as a foreground service, which obliges
                // it to call startForeground shortly after starting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ctx.startService(intent);
                } else {
                    ContextCompat.startForegroundService(ctx, intent);
                }

            }
    }

}
