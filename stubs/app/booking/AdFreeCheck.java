package app.booking;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the billing check of the ad-free purchase (billing can't be had here). Every check
 * answers unpaid: this is the free version (banners shown, work timer capped at five minutes,
 * cloud backup locked). Only a test's own call to setPurchasedForTest changes that; no setting,
 * date, start or intent does. A test that sets it must set it back (the value is static).
 */
public class AdFreeCheck {
    private static boolean purchased = false;

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) { purchased = value; }

    public static boolean isAdFree(Context context) { return purchased; }

    public static boolean isAdFreeCached(Context context) { return purchased; }

    public static boolean isPurchaseValid(Context context) { return purchased; }

    /** Ads need no set-up with the ads stand-ins. */
    public static void initAds(Activity activity) { }
}
