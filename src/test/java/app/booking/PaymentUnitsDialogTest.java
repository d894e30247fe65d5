/*
 * Checks that choosing a currency in the payment-units popup reports it to a callback. The code is
 * matchCode when the unit is the first one in the configured list and otherCode otherwise. The
 * list is configured as "EUR, USD", and the popup is shown once per pick.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentUnitsDialogTest {

    @Test
    public void theFirstConfiguredUnitIsTheMatchingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseInitializer config = new DatabaseInitializer(activity);
        config.setConfigValue(activity.getString(R.string.appCfg_paymentUnits), "EUR, USD");
        final Message[] answer = new Message[1];
        Handler.Callback cb = new Handler.Callback() {
            // The message is copied because the looper may recycle the original once handling
            // returns.
            @Override public boolean handleMessage(Message msg) { answer[0] = Message.obtain(msg); return true; }
        };
        // Child 2 is the second row because a separator follows each row, and child 0 is the first
        // row. With EUR first in the config, USD gives otherCode and EUR gives matchCode.
        int[][] picks = {{2, PaymentUnitsDialog.otherCode}, {0, PaymentUnitsDialog.matchCode}};
        String[] units = {"USD", "EUR"};
        for (int i = 0; i < 2; i++) {
            // A new popup is shown for each pick.
            PaymentUnitsDialog.showPaymentUnits(activity, activity.findViewById(android.R.id.content), config, cb);
            ViewGroup list = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.payment_units_ll);
            list.getChildAt(picks[i][0]).performClick();   // rows and separators alternate
            // The answer goes through the main looper, so the looper runs before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(units[i], answer[0].obj);
            assertEquals(picks[i][1], answer[0].arg1);
        }
    }
}
