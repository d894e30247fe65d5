package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import todolist.PopupDialogs;

/** Asks how often a reminder alarm repeats; msg.arg1 = the chosen button's id. */
public class AlertPeriodDialog {

    public static void show(Activity activity, Handler.Callback callback, int layoutRes, int[] ids, String title, View anchor) {
        PopupDialogs.showDialog(activity, callback, layoutRes, ids, title, Gravity.CENTER, anchor);
    }
}
