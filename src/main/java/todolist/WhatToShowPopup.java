/*
 * Shows the what_to_show_dlg layout in a PopupBuilder window and ticks its three boxes from the
 * to-do preferences, defaulting to true when a key was never stored. It attaches one listener to
 * the four choice views. The listener works out three flags, stores them under the three keys,
 * commits, dismisses the popup and posts the tapped id to the callback.
 */
package todolist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import app.booking.ThemeUtils;
import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * What the to-do list shows: tasks, reservation starts, reservation ends. The three quick
 * choices (calendar items only, tasks only, both) or the ticked boxes with OK are stored in the
 * to-do preferences; the tapped id (what_cal_only, what_tasks_only, what_booth, dlg_ok_btn)
 * comes back in msg.arg1.
 */
public class WhatToShowPopup {

    public static void show(final Activity activity, final Handler.Callback callback, String title, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.what_to_show_dlg);
        View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.shPref_tdl), 0);
        // keys[i] pairs with boxes[i]: index 0 is tasks, 1 is reservation starts and 2 is
        // reservation ends.
        final int[] keys = {R.string.shPref_tdl_show_tasks, R.string.shPref_tdl_show_rsvStart, R.string.shPref_tdl_show_rsvEnd};
        final CheckBox[] boxes = {(CheckBox) content.findViewById(R.id.show_tasks_cb),
                (CheckBox) content.findViewById(R.id.show_rsv_start_cb), (CheckBox) content.findViewById(R.id.show_rsv_end_cb)};
        for (int i = 0; i < 3; i++) boxes[i].setChecked(prefs.getBoolean(activity.getString(keys[i]), true));
        View.OnClickListener choose = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int id = v.getId();
                // what_cal_only gives tasks false and both reservation flags true. what_tasks_only
                // gives tasks true and both reservation flags false. what_booth gives all three
                // true.
                boolean tasks = id != R.id.what_cal_only, rsv = id != R.id.what_tasks_only;
                // OK ignores the quick-choice flags and takes the boxes' current ticks.
                boolean[] show = id == R.id.dlg_ok_btn
                        ? new boolean[]{boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked()}
                        : new boolean[]{tasks, rsv, rsv};
                SharedPreferences.Editor editor = prefs.edit();
                for (int i = 0; i < 3; i++) editor.putBoolean(activity.getString(keys[i]), show[i]);
                // commit writes synchronously before the message is posted, so a callback that
                // reads the preferences sees the new values.
                editor.commit();
                popup.dismiss();
                Message m = new Message();
                m.arg1 = id;
                new Handler(callback).sendMessage(m);
            }
        };
        for (int id : new int[]{R.id.what_cal_only, R.id.what_tasks_only, R.id.what_booth, R.id.dlg_ok_btn})
            content.findViewById(id).setOnClickListener(choose);
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
