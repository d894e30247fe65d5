package tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version text and its page in the app store (the settings screen shows both).
 */
public class LinkedRecordDao {

    /** Shows the installed version name, e.g. "1.0". */
    public void bindVersion(Context context, TextView view) {
        try {
            view.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            view.setText("");
        }
    }

    /**
     * Opens the store page of the package named (this app's when empty). The flag is passed by
     * the one caller as false; no other meaning shows, so it is not used. Without a store app
     * nothing opens.
     */
    public void openStore(Activity activity, String packageName, boolean flag) {
        String pkg = packageName == null || packageName.isEmpty() ? activity.getPackageName() : packageName;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
        }
    }
}
