/*
 * Shows an alert with a title and a message. Its positive button opens the given url with
 * ACTION_VIEW, and its cancel button just closes the alert.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gmin.app.reservations.dds2.free.R;

/**
 * A message that another app is needed, with a button that opens the link where it can be had.
 */
public class DialogUtil {

    public static void showDialog(final Activity activity, String title, String msg, final String url) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.text_open_link, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        try {
                            // If no app can open the link, the exception is swallowed, so the tap
                            // closes the alert and does nothing more.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) { }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
    /**
     * This wrapper calls showDialog with the same arguments.
     */
    public static void showLinkDialog(Activity activity, String title, String msg, String url) {
        showDialog(activity, title, msg, url);
    }
}
