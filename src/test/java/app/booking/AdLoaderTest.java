package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner of a screen, as the screens call it: new AdLoader().load(activity) in onCreate. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /** A screen whose layout holds the banner container, hidden until the banner is shown. */
    public static class BannerScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            LinearLayout container = new LinearLayout(this);
            container.setId(R.id.adViewContainer);
            container.setVisibility(View.GONE);
            root.addView(container);
            setContentView(root);
            new AdLoader().load(this);
        }
    }

    @After
    public void unpaid() {
        AdFreeCheck.setPurchasedForTest(false);
    }

    private LinearLayout container() {
        Activity a = Robolectric.buildActivity(BannerScreen.class).setup().get();
        return a.findViewById(R.id.adViewContainer);
    }

    @Test
    public void freeVersionShowsTheBannerInItsContainer() {
        LinearLayout c = container();
        assertEquals(View.VISIBLE, c.getVisibility());
        assertEquals(1, c.getChildCount());
        assertTrue(c.getChildAt(0) instanceof AdView);
    }

    @Test
    public void purchasedVersionHidesTheBannerContainer() {
        AdFreeCheck.setPurchasedForTest(true);
        LinearLayout c = container();
        assertEquals(View.GONE, c.getVisibility());
        assertEquals(0, c.getChildCount());
    }
}
