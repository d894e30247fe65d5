package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import gmin.app.reservations.dds2.free.R;
import todolist.PopupDialogs;

/**
 * Fixed option popups. Each option set is a layout of buttons; the tapped button's id comes back
 * in msg.arg1.
 */
public class ChoicePopup {

    public static final int DAY_OPTIONS = R.layout.choice_days;
    public static final int KEEP_OPTIONS = R.layout.choice_keep;
    public static final int LABEL_OPTIONS = R.layout.choice_label;
    public static final int CHARGE_TYPES = R.layout.choice_charge;
    public static final int COLOR_OPTIONS = R.layout.choice_color;
    public static final int ADD_PRICE_OPTIONS = R.layout.choice_add_price;

    public static void show(Activity activity, View anchor, String title, int optionSet, Handler.Callback callback) {
        PopupDialogs.showDialog(activity, callback, optionSet, new int[]{}, title, Gravity.CENTER, anchor);
    }
}
