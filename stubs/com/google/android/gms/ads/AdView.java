package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.ids.secondary.f_2;

/**
 * Stand-in for the Google Mobile Ads banner view (the ads SDK can't be had here), under the names
 * the app calls: a() destroy, b(request) loadAd, c() pause, d() resume, and the plain
 * destroy/pause/resume. An empty view: it loads and shows nothing.
 */
public class AdView extends View {
    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdSize(AdSize size) { }
    public void setAdUnitId(String adUnitId) { }

    public void a() { }
    public void b(f_2 request) { }
    public void c() { }
    public void d() { }

    public void destroy() { }
    public void pause() { }
    public void resume() { }
}
