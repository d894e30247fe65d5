package app.booking;

import android.app.Activity;

/**
 * Prepares the screen before a long task shows its progress spinner: the soft keyboard goes away
 * so the spinner is not covered.
 */
public class ProgressOverlay {

    public static void show(Activity activity) {
        ThemeUtils.hideKeyboard(activity, activity.getCurrentFocus());
    }
}
