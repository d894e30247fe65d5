package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads entry point (the ads SDK can't be had here). a(context,
 * listener) stands for initialize: there is nothing to start, so the listener is called back once.
 */
public class MobileAds {
    public static void a(Context context, b2.c_2 listener) {
        if (listener != null) listener.a(new b2.b_2());
    }
}
