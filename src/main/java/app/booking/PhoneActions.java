/*
 * Checks whether the device can call or send messages, and starts calls and SMS through other
 * apps' activities. From API 33 the checks use the finer calling and messaging features; before
 * that they use the general telephony feature. call and sendSms ignore null or blank numbers and
 * trim the rest. Both hand their intent to start, which turns a missing handler app into a short
 * failure message.
 */
package app.booking;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import gmin.app.reservations.dds2.free.R;

/**
 * Calls and SMS through the phone's own apps. An empty number starts nothing.
 */
public class PhoneActions {

    public static boolean hasTelephony(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean canCall(Context ctx) {
        // FEATURE_TELEPHONY_CALLING exists only from API 33, so older releases fall back to
        // FEATURE_TELEPHONY.
        return Build.VERSION.SDK_INT >= 33
                ? ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING)
                : hasTelephony(ctx);
    }
    /**
     * Other names for canCall.
     */
    public static boolean hasCallSupport(Context ctx) { return canCall(ctx); }
    public static boolean isCallAvailable(Context ctx) { return canCall(ctx); }

    public static boolean canSms(Context ctx) {
        return Build.VERSION.SDK_INT >= 33
                ? ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)
                : hasTelephony(ctx);
    }
    /**
     * Other names for canSms.
     */
    public static boolean hasSmsSupport(Context ctx) { return canSms(ctx); }
    public static boolean isSmsAvailable(Context ctx) { return canSms(ctx); }
    public static boolean canSendSms(Context ctx) { return canSms(ctx); }
    public static boolean isSmsEnabled(Context ctx) { return canSms(ctx); }

    /** Calls the number when the call permission is granted, else opens the dialer with it. */
    public static void call(Activity activity, String tel) {
        if (tel == null || tel.trim().isEmpty()) return;
        // ACTION_CALL needs CALL_PHONE to be granted, so without it ACTION_DIAL is used. That
        // action only prefills the dialer.
        String action = activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        // Uri.fromParts encodes the number, so characters such as '#' stay part of it.
        start(activity, new Intent(action, Uri.fromParts("tel", tel.trim(), null)));
    }
    public static void dial(Activity activity, String tel) { call(activity, tel); }

    /** Opens the SMS app with the text for one number or several joined by commas. */
    public static void sendSms(Activity activity, String tels, String text) {
        if (tels == null || tels.trim().isEmpty()) return;
        // The smsto part holds the whole trimmed list, for example "123,456" for two numbers. The
        // text goes in the sms_body extra that SMS apps read.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", tels.trim(), null));
        intent.putExtra("sms_body", text);
        start(activity, intent);
    }

    /**
     * Package-private so other classes in this package can share it. Only
     * ActivityNotFoundException is caught; other exceptions reach the caller.
     */
    static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ThemeUtils.showMessage(activity, activity.getString(R.string.text_failed));
        }
    }
}
