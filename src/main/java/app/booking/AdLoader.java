package app.booking;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

/**
 * The banner of a screen and the main screen's footer info panel. load (also called init and
 * start) shows the banner in the screen's adViewContainer unless the ad-free version is bought;
 * closeOverlay (also called refresh) hides the footer info panel listview_footerA.
 */
public class AdLoader {

    public void load(Activity activity) {
        View container = activity.findViewById(R.id.adViewContainer);
        if (container == null)
            return;
        if (AdFreeCheck.isAdFree(activity)) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        new AdBannerHelper().showBanner(activity, (LinearLayout) container);
    }

    public void init(Activity activity) { load(activity); }

    public void start(Activity activity) { load(activity); }

    public void closeOverlay(Activity activity) {
        activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
    }

    public void refresh(Activity activity) { closeOverlay(activity); }
}
