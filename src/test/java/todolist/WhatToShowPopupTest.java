/*
 * Opens the what-to-show popup against a bare activity and checks that each answer is passed to
 * the callback in arg1 and also written to the to-do list's shared preferences. show() records the
 * reply in the answer field and returns the popup's content view. pref() reads a flag with true as
 * its default, so a false reading proves the popup wrote false.
 */
package todolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatToShowPopupTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int answer;

    private View show() {
        WhatToShowPopup.show(activity, new Handler.Callback() {
            // The callback copies arg1, which the assertions expect to carry the id of the control
            // that closed the popup.
            @Override public boolean handleMessage(Message msg) { answer = msg.arg1; return true; }
        }, "?", null);
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private boolean pref(int key) {
        SharedPreferences p = activity.getSharedPreferences(activity.getString(R.string.shPref_tdl), 0);
        return p.getBoolean(activity.getString(key), true);
    }

    @Test
    public void choicesAreStoredWhereTheTaskListReadsThem() {
        show().findViewById(R.id.what_tasks_only).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.what_tasks_only, answer);
        // "Tasks only" keeps tasks on and turns off both the reservation-start and reservation-end
        // rows.
        assertTrue(pref(R.string.shPref_tdl_show_tasks));
        assertFalse(pref(R.string.shPref_tdl_show_rsvStart));
        assertFalse(pref(R.string.shPref_tdl_show_rsvEnd));

        View content = show();
        // On reopening, the end checkbox shows the stored end flag as unchecked.
        assertFalse(((CheckBox) content.findViewById(R.id.show_rsv_end_cb)).isChecked());
        ((CheckBox) content.findViewById(R.id.show_rsv_end_cb)).setChecked(true);
        content.findViewById(R.id.dlg_ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.dlg_ok_btn, answer);
        assertFalse(pref(R.string.shPref_tdl_show_rsvStart));
        // Checking only the end box leaves the start flag false and sets the end flag to true.
        assertTrue(pref(R.string.shPref_tdl_show_rsvEnd));
    }
}
