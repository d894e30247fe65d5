package history;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.dds2.free.R;
import todolist.PopupDialogs;

/** The main screen's options menu; the chosen item's id comes back in msg.arg1. */
public class OptionsMenuPopup {

    public void show(Activity activity, Handler.Callback callback) {
        PopupDialogs.showDialog(activity, callback, R.layout.app_options_menu, new int[]{},
                activity.getString(R.string.app_name), Gravity.CENTER, null);
    }
}
