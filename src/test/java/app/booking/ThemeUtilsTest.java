/*
 * Checks that ThemeUtils applies a stored theme index and that its colour and resource lookups
 * differ between the dark and light themes. themedActivity stores the index on the application,
 * applies the theme before setup() creates the activity, and returns the created activity. The
 * test compares attribute values between the two activities and the application context.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    private Activity themedActivity(int themeIndex) {
        // The index is stored before the activity is built, so applyTheme and later lookups on
        // contexts without a theme of their own find it.
        ThemeUtils.setThemeIndex(RuntimeEnvironment.getApplication(), themeIndex);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class);
        // Applied before setup(), so the theme is in place before onCreate.
        ThemeUtils.applyTheme(c.get());
        return c.setup().get();
    }

    @Test
    public void darkAndLightThemesResolveDifferentColours() {
        Activity dark = themedActivity(ThemeUtils.THEME_DARK);
        int darkText = ThemeUtils.getThemeColor(dark, R.attr.textWhiteColor);
        Activity light = themedActivity(ThemeUtils.THEME_LIGHT);
        // getThemeColor, resolveColor and getAttrColor are each used here, so all three lookup
        // paths are exercised.
        int lightText = ThemeUtils.resolveColor(light, R.attr.textWhiteColor);
        assertNotEquals(darkText, lightText);
        assertNotEquals(ThemeUtils.getAttrColor(dark, R.attr.calActBgColor),
                ThemeUtils.getAttrColor(light, R.attr.calActBgColor));
        // a context without a theme of its own resolves in the stored theme
        assertEquals(lightText, ThemeUtils.getThemeColor(RuntimeEnvironment.getApplication(), R.attr.textWhiteColor));
        assertEquals(R.drawable.ic_go2cal_thl, ThemeUtils.resolveResourceId(light, R.attr.ic_go2cal_drawable));
        assertEquals(R.drawable.ic_go2cal, ThemeUtils.resolveResourceId(dark, R.attr.ic_go2cal_drawable));
    }
}
