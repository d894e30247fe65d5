package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import todolist.PopupDialogs;

/** Asks a phone number comes from the call log or is typed in; msg.arg1 = the chosen button's id. */
public class PhoneNumberDialog {

    public static void show(Activity activity, Handler.Callback callback, int layoutRes, int[] ids, String title, View anchor) {
        PopupDialogs.showDialog(activity, callback, layoutRes, ids, title, Gravity.CENTER, anchor);
    }
}
