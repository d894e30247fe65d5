/*
 * Opens the purchase screen and checks that it shows the not-purchased text and that its back
 * button finishes the activity.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProdActTest {

    @Test
    public void freeVersionSaysNotPurchasedAndBackCloses() {
        PurchaseProdAct a = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        assertEquals(a.getString(R.string.text_AdFreeNotPurchased),
                ((TextView) a.findViewById(R.id.purchase_state_tv)).getText().toString());
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(a.isFinishing());
    }
}
