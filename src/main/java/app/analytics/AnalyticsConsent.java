package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gmin.app.reservations.dds2.free.R;

/**
 * Whether the user allowed the analytics events: the consent strings the consent form stores in the
 * default preferences (read as ConsentChecker reads them) grant purpose 1 (store and read data on
 * the device) and the analytics vendor (Google, vendor 755). False while nothing is stored.
 */
public class AnalyticsConsent {

    public static boolean isAnalyticsAllowed(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String purposes = prefs.getString(ctx.getString(R.string.shPref_iabtcf_pc), "");
        String vendors = prefs.getString(ctx.getString(R.string.shPref_iabtcf_vc), "");
        return purposes.startsWith("1") && vendors.length() >= 755 && vendors.charAt(754) == '1';
    }

    public static boolean isEnabled(Context ctx) {
        return isAnalyticsAllowed(ctx);
    }

    public static boolean isConsentGiven(Context ctx) {
        return isAnalyticsAllowed(ctx);
    }
}
