/*
 * Sends one SMS to the employee assigned to a reservation when it is created (actionChanged 1) or
 * cancelled (2). It applies the same telephony, GSM and SMS-library guards as ClientSmsNotifier,
 * which calls it, plus a single employee switch that must be "1". It then loads the reservation
 * and its employee, requires a non-empty phone number and picks a display name. Finally it fills
 * the template and passes one-element name, number and text lists to the external SMS service.
 */
package app.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.analytics.AnalyticsConsent;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.PhoneActions;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TimeFormat;

public class EmployeeSmsNotifier {

    public static void notifyEmployee(long reservationId, int actionChanged,
                                      Context ctx, DatabaseHelper dbConfAdapter) {

        //stub to be SMS less
        if (!PhoneActions.hasTelephony(ctx)) {
            return;
        }
        if (!DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_useGsm)).trim().
                equals("Y")) {
            return;
        }


        SmsReminder smsSender = new SmsReminder();
        if (!smsSender.isSmsLibInstalled(ctx)) {
            return;
        }

        // One setting covers both create and cancel, unlike the separate client switches.
        if (!DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction)).trim().
                equals("1")) {
            return;
        }

        ContentValues rsv = ReservationQueries.getReservationValues(reservationId, ctx, dbConfAdapter);
        if (rsv == null || rsv.size() == 0) {
            return;
        }

        ContentValues emp = EmployeeDb.loadRow(rsv.getAsLong(ctx.getString(R.string.tc_rsv_emp_id)), ctx, dbConfAdapter);
        if (emp == null || emp.size() == 0) {
            return;
        }
        // An employee without a phone number (null or empty) ends the method silently.
        if (emp.getAsString(ctx.getString(R.string.tc_emp_tel_no)) == null ||
                emp.getAsString(ctx.getString(R.string.tc_emp_tel_no)).isEmpty()) {
            return;
        }

        // The display name falls back from the label to the name, then to the localized
        // text_Employee string; an empty name (not null) is kept as is.
        String contactName = emp.getAsString(ctx.getString(R.string.tc_emp_label));
        if (contactName == null || contactName.isEmpty()) {
            contactName = emp.getAsString(ctx.getString(R.string.tc_emp_name));
            if (contactName == null) {
                contactName = ctx.getString(R.string.text_Employee);
            }
        }

        ArrayList<String> contactNames = new ArrayList<>();
        ArrayList<String> tels = new ArrayList<>();
        ArrayList<String> smsTexts = new ArrayList<>();

        contactNames.clear();
        tels.clear();
        smsTexts.clear();
        // The number is added first and the name and text at index 0 later, so each list holds
        // exactly one entry when the intent is sent.
        tels.add(emp.getAsString(ctx.getString(R.string.tc_emp_tel_no)));


        Calendar rsvDate = Calendar.getInstance();
        rsvDate.set(Calendar.SECOND, 0);

        rsvDate.setTimeInMillis(rsv.getAsLong(ctx.getString(R.string.tc_reservFromTs)));
        // A reservation that starts in the past triggers no SMS, as in the client path.
        if (rsvDate.getTimeInMillis() < System.currentTimeMillis()) {
            //for the "back fill" we don't need to send SMS
            return;
        }
        long rsvTs = rsvDate.getTimeInMillis();


        // The same template serves both actions, and the action placeholder is filled with the New
        // or Cancelled text upper-cased in the default locale.
        String txt = DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate));

        if (actionChanged == 1) {
            txt = txt.replace(ctx.getString(R.string.smsPattern_action),
                    ctx.getString(R.string.text_New).toUpperCase());
        } else if (actionChanged == 2) {
            txt = txt.replace(ctx.getString(R.string.smsPattern_action),
                    ctx.getString(R.string.text_Cancelled).toUpperCase());
        } else {
            // Any other action value returns before anything is sent.
            return;
        }

        txt = txt.replace(ctx.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(ctx, rsvDate));
        txt = txt.replace(ctx.getString(R.string.smsPattern_duration), TimeFormat.formatDuration(ctx, rsv.getAsInteger(ctx.getString(R.string.tc_reservDurMs))));
        ContentValues resource = ResourceDao.getResourceValues(rsv.getAsLong(ctx.getString(R.string.tc_reservation_srvc_id)), ctx, dbConfAdapter);
        // Without a resource row, the resource placeholder remains in the text.
        if (resource != null && resource.size() > 0) {
            txt = txt.replace(ctx.getString(R.string.smsPattern_resource), resource.getAsString(ctx.getString(R.string.tc_res_note)));
        }

        // The signature placeholder is filled from the SMS signature setting.
        txt = txt.replace(ctx.getString(R.string.smsPattern_signature),
                DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));

        contactNames.add(0, contactName);
        smsTexts.add(0, txt);
        if (smsSender.isSmsLibInstalled(ctx)) {


            // Analytics errors are swallowed so they cannot block sending.
            if (AnalyticsConsent.isAnalyticsAllowed(ctx)) {
                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-dds2-free");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_dds2_free");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                } catch (Exception e) {
                }
            }


            // This is the same explicit-component intent and extras layout that ClientSmsNotifier
            // sends.
            Intent sendService = new Intent();
            sendService.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
            sendService.putExtra("an", ctx.getString(R.string.app_name));
            sendService.putExtra("cn", contactNames);
            sendService.putExtra("tn", tels);
            sendService.putExtra("ts", smsTexts);
            sendService.setAction("RUN");
            // startService is used below Android O and the foreground start from O on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ctx.startService(sendService);
            } else {
                ContextCompat.startForegroundService(ctx, sendService);
            }
        }
    }

}
