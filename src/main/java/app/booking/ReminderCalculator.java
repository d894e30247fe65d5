package app.booking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Calendar;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Reminder modes: -1 off; 1..6 = 5, 15, 30 minutes, 1, 2, 4 hours before the start; 7..10 = the
 * day before at 08:00, 11:00, 16:00, 19:00; any other code = at the start (the table is
 * ReservationQueries.computeReminderTime).
 */
public class ReminderCalculator {

    /** Picker button of each mode: index = mode, index 0 = off (-1). */
    private static final int[] MODE_BUTTONS = {R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m,
            R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19};
    private static final int[] MODE_LABELS = {R.string.text_rmd_off, R.string.text_rmd_5m, R.string.text_rmd_15m,
            R.string.text_rmd_30m, R.string.text_rmd_1h, R.string.text_rmd_2h, R.string.text_rmd_4h,
            R.string.text_rmd_1d8, R.string.text_rmd_1d11, R.string.text_rmd_1d16, R.string.text_rmd_1d19};

    /** Reminder instant of a mode for a reservation starting at startTs; 0 when off. */
    public static long getReminderTime(int mode, long startTs) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTs);
        return ReservationQueries.computeReminderTime(start, mode);
    }

    public static long computeReminderMillis(int mode, long startTs) {
        return getReminderTime(mode, startTs);
    }

    public static String getReminderLabel(Context ctx, int mode) {
        if (mode == -1) return ctx.getString(R.string.text_rmd_off);
        if (mode < 1 || mode > 10) return ctx.getString(R.string.text_rmd_atStart);
        return ctx.getString(MODE_LABELS[mode]);
    }

    public static String formatMinutes(Context ctx, int mode) {
        return getReminderLabel(ctx, mode);
    }

    public static int getReminderIconRes(Context ctx, int mode) {
        return mode == -1 ? R.drawable.bell_off : R.drawable.bell;
    }

    public static int reminderIcon(Context ctx, int mode) {
        return getReminderIconRes(ctx, mode);
    }

    /**
     * Popup of reminder modes (layoutRes holds the buttons ids). A click sends arg1 = the mode
     * (-1 off) and obj = its label.
     */
    public static void showReminderPicker(Activity activity, View anchor, String title, int layoutRes, int[] ids, final Handler.Callback callback) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.init(activity, layoutRes);
        View content = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(title);
        for (int id : ids) {
            int index = 0;
            while (MODE_BUTTONS[index] != id) index++;
            final int mode = index == 0 ? -1 : index;
            final String label = getReminderLabel(activity, mode);
            content.findViewById(id).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Message m = new Message();
                    m.arg1 = mode;
                    m.obj = label;
                    new Handler(callback).sendMessage(m);
                }
            });
        }
        popupBuilder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
