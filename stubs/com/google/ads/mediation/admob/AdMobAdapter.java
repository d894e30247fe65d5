package com.google.ads.mediation.admob;

/** Stand-in for the AdMob mediation adapter; the app uses only its class literal (ad request extras). */
public class AdMobAdapter {
}
