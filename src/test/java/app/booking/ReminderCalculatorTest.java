/*
 * Checks that the reminder picker reports the mode of the pressed button together with its label,
 * then closes. The SMS layout and its list of button ids are passed in. The reported mode must be
 * the button's own mode even though the list skips an entry, and getReminderLabel must give the
 * same label for that mode.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReminderCalculatorTest {

    /** The SMS picker lacks "5 min": a button gives its own mode, not its position in the list. */
    @Test
    public void pickedButtonSendsItsModeAndLabel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Message[] got = new Message[1];
        // rmd_15m sits at index 1 of this array.
        ReminderCalculator.showReminderPicker(activity, activity.findViewById(android.R.id.content), "SMS reminder",
                R.layout.sel_sms_rmd_dlg,
                new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h,
                        R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                msg -> { got[0] = Message.obtain(msg); return true; });

        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.rmd_15m).performClick();
        // The answer is posted, so the main looper runs before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The reported mode is 2, not the index 1, and obj holds the label that getReminderLabel
        // also gives for mode 2.
        assertEquals(2, got[0].arg1);
        assertEquals("15 min before", got[0].obj);
        assertEquals("15 min before", ReminderCalculator.getReminderLabel(activity, 2));
        // The popup closes after a pick.
        assertFalse(popup.isShowing());
    }
}
