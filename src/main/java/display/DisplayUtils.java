/*
 * Reads the screen width from the activity's display metrics.
 */
package display;

import android.app.Activity;

public class DisplayUtils {

    /** Screen width in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
