/*
 * Checks how PaymentSummaryView.updateTotals fills the five payment text views of a table: total,
 * discount with its share of the total, advance, rest and deposit. Each test builds a table whose
 * views already read "old", so an empty result shows the view was cleared. Amounts print as four
 * spaces, the amount, two spaces and the unit.
 */
package app.booking;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentSummaryViewTest {

    private static final int[] IDS = {R.id.total_price_tv, R.id.pay_discount_tv, R.id.pay_advance_tv, R.id.pay_rest_tv, R.id.pay_deposit_tv};

    /**
     * updateTotals finds the views by id, so plain TextViews added to the table are enough.
     */
    private TableLayout table() {
        Context ctx = RuntimeEnvironment.getApplication();
        TableLayout tl = new TableLayout(ctx);
        for (int id : IDS) {
            TextView tv = new TextView(ctx);
            tv.setId(id);
            tv.setText("old");
            tl.addView(tv);
        }
        return tl;
    }

    private static String text(TableLayout tl, int id) {
        return ((TextView) tl.findViewById(id)).getText().toString();
    }

    @Test
    public void restSubtractsDiscountAndAdvanceAndZeroAmountsAreBlank() {
        TableLayout tl = table();
        // Total 60, discount 15, advance 10 and deposit 0 give a rest of 60 - 15 - 10 = 35 and a
        // discount of 15 / 60 = 25% of the total.
        new PaymentSummaryView().updateTotals(tl, "x", 60, 15, 10, 0);
        assertEquals("    60  x", text(tl, R.id.total_price_tv));
        assertEquals("( 25% )    15  x", text(tl, R.id.pay_discount_tv));
        assertEquals("    10  x", text(tl, R.id.pay_advance_tv));
        assertEquals("    35  x", text(tl, R.id.pay_rest_tv));
        // A zero deposit clears the view instead of printing 0.
        assertEquals("", text(tl, R.id.pay_deposit_tv));
    }

    @Test
    public void fractionsGetTwoDecimalsAndThePercentOneDecimal() {
        TableLayout tl = table();
        // 10 of 30 is 33.33%, shown with one decimal as 33.3; the deposit 12.5 gets two decimals,
        // while whole amounts such as 10 get none.
        new PaymentSummaryView().updateTotals(tl, "x", 30, 10, 0, 12.5);
        assertEquals("( 33.3% )    10  x", text(tl, R.id.pay_discount_tv));
        assertEquals("", text(tl, R.id.pay_advance_tv));
        assertEquals("    12.50  x", text(tl, R.id.pay_deposit_tv));
    }
}
