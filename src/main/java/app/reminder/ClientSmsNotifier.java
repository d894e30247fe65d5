/*
 * Builds SMS texts for every client of one reservation when it is created (actionChanged 1) or
 * cancelled (2), and hands them to an external SMS service in a single intent. A chain of early
 * returns requires telephony, a GSM setting of exactly "Y" and an installed SMS library before
 * anything else happens. The employee notifier runs after those checks but before the per-action
 * auto-SMS switches, so the employee can be texted even when client texts are switched off. Each
 * accepted client adds one entry at the same index to three parallel lists: name, phone number and
 * text.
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
import app.booking.UserRepository;

public class ClientSmsNotifier {

    /**
     * actionChanged is 1 for a created reservation and 2 for a cancelled one; any other value
     * reaches the client loop, which returns on its first client, so no client SMS is sent.
     */
    public static void notifyClients(long reservationId, int actionChanged,
                                     Context ctx, DatabaseHelper dbConfAdapter) {

        //stub to be SMS less
        if (!PhoneActions.hasTelephony(ctx)) {
            return;
        }
        // The config value is trimmed and compared exactly, so "y" or "Yes" disables sending.
        if (!DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_useGsm)).trim().
                equals("Y")) {
            return;
        }


        SmsReminder smsSender = new SmsReminder();
        if (!smsSender.isSmsLibInstalled(ctx)) {
            return;
        }

        //also, send SMS to employee
        EmployeeSmsNotifier.notifyEmployee(reservationId, actionChanged, ctx, dbConfAdapter);

        // Each action has its own on/off setting, and only the trimmed value "1" enables it.
        if (actionChanged == 1 &&
                !DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().
                        equals("1")) {
            return;
        }

        if (actionChanged == 2 &&
                !DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().
                        equals("1")) {
            return;
        }

        ContentValues rsv = ReservationQueries.getReservationValues(reservationId, ctx, dbConfAdapter);
        if (rsv == null || rsv.size() == 0) {
            return;
        }

        ArrayList<String> contactNames = new ArrayList<>();
        ArrayList<String> tels = new ArrayList<>();
        ArrayList<String> smsTexts = new ArrayList<>();

        contactNames.clear();
        tels.clear();
        smsTexts.clear();


        int i = -1;

        Calendar rsvDate = Calendar.getInstance();
        rsvDate.set(Calendar.SECOND, 0);

        rsvDate.setTimeInMillis(rsv.getAsLong(ctx.getString(R.string.tc_reservFromTs)));
        // A reservation whose start time is already in the past gets no SMS, for example when an
        // earlier booking is entered after the fact.
        if (rsvDate.getTimeInMillis() < System.currentTimeMillis()) {
            //for the "back fill" we don't need to send SMS
            return;
        }

        long rsvTs = rsvDate.getTimeInMillis();

        // The reservation stores its clients as an id list string, and an empty parse result ends
        // the method.
        ArrayList<Long> clientIds = ReservationQueries.parseIdList(rsv.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
        if (clientIds.size() == 0) {
            //no clients for resv.
            return;
        }


        for (long clntId : clientIds) {

            // A client id with no user row is skipped instead of aborting the whole batch.
            ContentValues clnt = UserRepository.getUserValues(clntId, ctx, dbConfAdapter);
            if (clnt == null) {
                continue;
            }

            String name = UserRepository.getNameVariant(ctx, dbConfAdapter, clntId, 2);
            String tel = clnt.getAsString(ctx.getString(R.string.tc_user_tel_no));
            // Numbers shorter than four characters after trimming are skipped; for example, "123"
            // is dropped and "1234" is kept.
            if (tel.trim().length() < 4) {
                continue;
            }

            String txt = "";
            if (actionChanged == 1) {
                txt += DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
            } else if (actionChanged == 2) {
                txt += DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
            } else {
                // This returns from the whole method rather than skipping one client, so an
                // unknown action sends nothing even if earlier clients were prepared.
                return;
            }

            // Placeholders are replaced with plain String.replace, so every occurrence in the
            // template is substituted.
            txt = txt.replace(ctx.getString(R.string.smsPattern_date), TimeFormat.formatDateTime(ctx, rsvDate));
            txt = txt.replace(ctx.getString(R.string.smsPattern_duration), TimeFormat.formatDuration(ctx, rsv.getAsInteger(ctx.getString(R.string.tc_reservDurMs))));

            // The resource placeholder is filled only when a resource row exists; otherwise the
            // placeholder text stays in the message.
            ContentValues resource = ResourceDao.getResourceValues(rsv.getAsLong(ctx.getString(R.string.tc_reservation_srvc_id)), ctx, dbConfAdapter);
            if (resource != null && resource.size() > 0) {
                txt = txt.replace(ctx.getString(R.string.smsPattern_resource), resource.getAsString(ctx.getString(R.string.tc_res_note)));
            }
            txt = txt.replace(ctx.getString(R.string.smsPattern_employee), EmployeeDb.formatName(ctx, dbConfAdapter, rsv.getAsLong(ctx.getString(R.string.tc_rsv_emp_id)), 2));

            // Name variants 0 and 1 fill the fname and name placeholders, while variant 2 is used
            // for the contact name sent alongside the number.
            txt = txt.replace(ctx.getString(R.string.smsPattern_fname), UserRepository.getNameVariant(ctx, dbConfAdapter, clntId, 0));
            txt = txt.replace(ctx.getString(R.string.smsPattern_name), UserRepository.getNameVariant(ctx, dbConfAdapter, clntId, 1));

            txt = txt.replace(ctx.getString(R.string.smsPattern_signature),
                    DatabaseInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));

            // i is always the last used index, so add(i, ...) appends, and the three lists stay
            // aligned for each client.
            i++;
            contactNames.add(i, name);
            tels.add(i, tel);
            smsTexts.add(i, txt);
        }

        // i above -1 means at least one client passed every filter.
        if (i > -1) {

            if (smsSender.isSmsLibInstalled(ctx)) {

                // Analytics is logged only with consent, and any exception is swallowed so a
                // logging failure cannot stop the send.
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


                // The intent targets a service in another package by explicit class name, and its
                // extras carry the app name plus the three parallel lists.
                Intent sendService = new Intent();
                sendService.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                sendService.putExtra("an", ctx.getString(R.string.app_name));
                sendService.putExtra("cn", contactNames);
                sendService.putExtra("tn", tels);
                sendService.putExtra("ts", smsTexts);
                sendService.setAction("RUN");
                // Below Android O a plain startService is used; from O on the foreground variant
                // is needed for starts from the background.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ctx.startService(sendService);
                } else {
                    ContextCompat.startForegroundService(ctx, sendService);
                }
            }

        }

    }
}
