package history;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import app.booking.TimeFormat;
import gmin.app.reservations.dds2.free.R;
import todolist.PopupDialogs;

import java.util.Calendar;

/** Options of a reservation search over a date range: save to file or select and delete (msg.arg1). */
public class OptionsDialog {

    public void show(Activity activity, Handler.Callback callback, Calendar from, Calendar to, boolean unused) {
        PopupDialogs.showDialog(activity, callback, R.layout.search_options_dlg, new int[]{},
                TimeFormat.formatDate(activity, from) + "  -  " + TimeFormat.formatDate(activity, to),
                Gravity.CENTER, null);
    }
}
