/*
 * Fills the payment-summary rows of a TableLayout with the total price, the discount and its share
 * of the price, the advance, the remaining amount and the deposit. Each amount is blanked when it
 * is zero; otherwise it is shown with two decimals if it has a fractional part or none if it is
 * whole, followed by the unit text.
 */
package app.booking;

import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class PaymentSummaryView {

    /**
     * The remaining amount is derived as price minus discount minus advance; the deposit is shown
     * on its own and does not enter that sum.
     */
    public void updateTotals(TableLayout paymentSummaryTl, String unitLetter, double totalPrice, double totalDiscount, double advance, double deposit) {
        String localUnitLetter= " " + unitLetter;
        String formatString= "    %.2f %s";
        // x % 1 != 0 tests for a fractional part, so 12.5 shows as "12.50" and 12.0 as "12".
        if (totalPrice % 1 != 0) {
            formatString= "    %.2f %s";
        } else {
            formatString= "    %.0f %s";
        }
        if (totalPrice== 0) {
            TextView paymentTotalTv = paymentSummaryTl.findViewById (R.id.total_price_tv);
            paymentTotalTv.setText("");
        } else {
            TextView paymentTotalTv = paymentSummaryTl.findViewById (R.id.total_price_tv);
            paymentTotalTv.setText(String.format(formatString, totalPrice, localUnitLetter));
        }
        if (totalDiscount!= 0) {
            // Discount as a percentage of the total price, capped at 100. Example: price 80 and
            // discount 20 give 25, shown as "( 25% )" followed by the amount 20; price 30 and
            // discount 10 give 33.33…, shown with one decimal as 33.3. A zero price with a
            // positive discount divides to infinity and is capped at 100.
            double discountPercent= (totalDiscount * 100) / totalPrice;
            if (discountPercent > 100) discountPercent= 100;
            String discountPercentString;
            if (discountPercent % 1 != 0) {
                discountPercentString = String.format("%.1f", discountPercent) ;
            } else {
                discountPercentString = String.format("%.0f", discountPercent) ;
            }
            discountPercentString= "( " + discountPercentString + "% )";
            if (totalDiscount % 1 != 0) {
                discountPercentString+= String.format("    %.2f %s", totalDiscount, localUnitLetter);
            } else {
                discountPercentString+= String.format("    %.0f %s", totalDiscount, localUnitLetter);
            }
            TextView paymentDiscountTv = paymentSummaryTl.findViewById (R.id.pay_discount_tv);
            paymentDiscountTv.setText(discountPercentString);
        } else {
            TextView paymentDiscountTv = paymentSummaryTl.findViewById (R.id.pay_discount_tv);
            paymentDiscountTv.setText("");
        }
        if (advance== 0) {
            TextView paymentAdvanceTv = paymentSummaryTl.findViewById (R.id.pay_advance_tv);
            paymentAdvanceTv.setText("");
        } else {
            if (advance % 1 != 0) {
                formatString = "    %.2f %s";
            } else {
                formatString = "    %.0f %s";
            }
            TextView paymentAdvanceTv = paymentSummaryTl.findViewById(R.id.pay_advance_tv);
            paymentAdvanceTv.setText(String.format(formatString, advance, localUnitLetter));
        }
        // Example: price 100, discount 10 and advance 30 leave 60. A negative result is still
        // shown, since only exactly zero is blanked.
        double wRest= totalPrice - totalDiscount - advance;
        if (wRest== 0) {
            TextView paymentRestTv = paymentSummaryTl.findViewById (R.id.pay_rest_tv);
            paymentRestTv.setText("");
        } else {
            if (wRest % 1 != 0) {
                formatString = "    %.2f %s";
            } else {
                formatString = "    %.0f %s";
            }
            TextView paymentRestTv = paymentSummaryTl.findViewById(R.id.pay_rest_tv);
            paymentRestTv.setText(String.format(formatString, wRest, localUnitLetter));
        }
        if (deposit== 0) {
            TextView paymentDepositTv = paymentSummaryTl.findViewById (R.id.pay_deposit_tv);
            paymentDepositTv.setText("");
        } else {
            if (deposit % 1 != 0) {
                formatString = "    %.2f %s";
            } else {
                formatString = "    %.0f %s";
            }
            TextView paymentDepositTv = paymentSummaryTl.findViewById(R.id.pay_deposit_tv);
            paymentDepositTv.setText(String.format(formatString, deposit, localUnitLetter));
        }
    }
}
