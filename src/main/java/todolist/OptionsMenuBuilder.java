package todolist;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.dds2.free.R;

/** The to-do list's options menu; the chosen item's id comes back in msg.arg1. */
public class OptionsMenuBuilder {

    public void show(Activity activity, Handler.Callback callback) {
        PopupDialogs.showDialog(activity, callback, R.layout.todo_options_menu, new int[]{},
                activity.getString(R.string.text_tasks), Gravity.CENTER, null);
    }
}
