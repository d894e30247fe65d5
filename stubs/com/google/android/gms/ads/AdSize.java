package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads banner size (the ads SDK can't be had here). The anchored
 * adaptive banner size of a width is here a standard banner's 50dp high.
 */
public class AdSize {
    private final int widthDp;
    private final int heightDp = 50;

    private AdSize(int widthDp) { this.widthDp = widthDp; }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) { return new AdSize(widthDp); }

    /** The banner's height on this screen, as AdView measures to it. */
    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
