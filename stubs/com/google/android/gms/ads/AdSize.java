package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads banner size (the ads SDK can't be had here). a(context, dp)
 * stands for the anchored adaptive banner size of that width; a plain value.
 */
public class AdSize {
    private final int widthDp;

    private AdSize(int widthDp) { this.widthDp = widthDp; }

    public static AdSize a(Context context, int widthDp) { return new AdSize(widthDp); }
}
