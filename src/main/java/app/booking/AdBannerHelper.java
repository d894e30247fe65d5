/*
 * Puts an adaptive anchored banner ad into a given LinearLayout and starts loading it. Each public
 * show method starts Mobile Ads initialization with an empty completion listener, replaces the
 * container's content with a new AdView, sets the ad unit, and then calls loadAd. loadAd sizes the
 * banner to the screen width and picks the request type through ConsentChecker. The three show
 * methods differ only in the Boolean they pass to loadAd: null, false or true.
 */
package app.booking;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Each show method clears the container first, so repeated calls replace the banner instead of
 * stacking another. It returns the banner, for the screen to pause, resume and destroy.
 */
public class AdBannerHelper {

    /**
     * Converts the display width from pixels to density-independent units, because the adaptive
     * size call takes a width in dp; for example, 1080 pixels at density 2.625 gives 411.
     */
    private AdSize createAdSize(Activity activity ) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;


        // The cast truncates, so a width of 411.4 dp becomes 411.
        int adWidth = ((int) (widthPixels / density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);

    }

    /**
     * A null collapsibleTop builds the plain request. true or false builds the collapsible request
     * with that value.
     */
    private void loadAd( Activity activity, AdView adView, Boolean collapsibleTop )
    {
        ConsentChecker consentChecker = new ConsentChecker();

        // The size is set before the load call, because an AdView needs its size before a request
        // goes out.
        adView.setAdSize(createAdSize(activity) );

        if (collapsibleTop == null)
            adView.loadAd(consentChecker.createAdRequest(activity));
        else
            adView.loadAd(consentChecker.createCollapsibleAdRequest(activity, collapsibleTop));
    }


    public AdView showBanner(Activity activity, LinearLayout linearLayoutContainer ) {

        // The completion callback does nothing, and the code goes on to load the ad without
        // waiting for initialization to finish.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });



        linearLayoutContainer.removeAllViews();
        // The banner is placed in the container before it loads, so it shows up in the layout as
        // soon as content arrives.
        AdView adView = new AdView( activity );
        linearLayoutContainer.addView(adView);


        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd( activity, adView, null);
        return adView;

    }


    /**
     * Same steps as showBanner, but loadAd gets false, so it uses the collapsible request with
     * that value.
     */
    public AdView showBannerNonPersonalized(Activity activity, LinearLayout linearLayoutContainer) {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        linearLayoutContainer.removeAllViews();
        AdView adView = new AdView( activity );
        linearLayoutContainer.addView(adView);

        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd( activity, adView, false);
        return adView;

    }


    /**
     * Same steps again, passing true to the collapsible request.
     */
    public AdView showBannerPersonalized(Activity activity, LinearLayout linearLayoutContainer) {

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        linearLayoutContainer.removeAllViews();
        AdView adView = new AdView( activity );
        linearLayoutContainer.addView(adView);

        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        loadAd( activity, adView, true);
        return adView;

    }


}
