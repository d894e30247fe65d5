package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view (the ads SDK can't be had here). An empty view: it
 * loads and shows nothing, and measures to its size's height (nothing before a size is set) and
 * the width it is given, as a real banner does.
 */
public class AdView extends View {
    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    private AdSize adSize;

    public void setAdSize(AdSize size) { adSize = size; requestLayout(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    public void setAdUnitId(String adUnitId) { }

    public void loadAd(AdRequest request) { }
    public void destroy() { }
    public void pause() { }
    public void resume() { }
}
