/*
 * Opens a screen that carries a banner and checks its container: with the purchase flag off the
 * container is visible and holds one AdView, and with the flag on it is gone and empty.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.view.View;

import app.booking.AdFreeCheck;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A screen's banner (AdLoader in onCreate), shown in the free version and gone once bought. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    /**
     * The purchase flag is static, so it is cleared after each test and later tests run on the
     * unpaid path.
     */
    @After
    public void unpaid() {
        AdFreeCheck.setPurchasedForTest(false);
    }

    /**
     * setup() runs the full create, start and resume path, so the banner is already placed when
     * the container is read.
     */
    private LinearLayout bannerContainer() {
        return Robolectric.buildActivity(ResourceSeparatorAct.class).setup().get()
                .findViewById(R.id.adViewContainer);
    }

    @Test
    public void freeVersionShowsTheBanner() {
        LinearLayout c = bannerContainer();
        assertEquals(View.VISIBLE, c.getVisibility());
        assertEquals(1, c.getChildCount());
        assertTrue(c.getChildAt(0) instanceof AdView);
    }

    @Test
    public void purchasedVersionHasNoBanner() {
        AdFreeCheck.setPurchasedForTest(true);
        LinearLayout c = bannerContainer();
        assertEquals(View.GONE, c.getVisibility());
        assertEquals(0, c.getChildCount());
    }
}
