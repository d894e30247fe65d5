/*
 * Turns a reservation's service string into priced display lines for a stay of period milliseconds
 * with the given head counts. For each service found in the database it derives a quantity from
 * the charge type, a cost that is either flat or split between adults and discounted children, and
 * a two-line label. It then appends a final line named totalItemName that holds the summed cost.
 * The currency suffix is the first code of the payment-units config value.
 */
package app.booking;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.DateUtils;

import app.reservation.view.ServiceTotals;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class PriceCalculator {

	// name of the line that carries the total
	public final String totalItemName = "S00R00U00N"; 
	
	private void reviewLines(ArrayList<PriceLine> priceLines) {
		for(PriceLine pLine: priceLines) {
		}
	}	
	
	public ArrayList<PriceLine> buildPriceLines(
			Context context,
			DatabaseHelper mDbHelper,
			String servicesStr,
			long period, int adults, int children) {
		ArrayList<PriceLine> priceLines = new ArrayList<PriceLine>();

		// A zero or negative period yields an empty list, with no total line.
		if( period<=0 )
			return priceLines;
		
		String tmp = DatabaseInitializer.readConfigValue(context, context.getString(R.string.appCfg_paymentUnits));
		// For example, "EUR, USD" gives "EUR", which becomes " EUR" once the leading space is
		// added.
		String currUnit = tmp.trim().split("[,\\ ]")[0];
		currUnit = " " + currUnit;

		double total = 0.0;
		boolean hasPriceLines = false;
		for(ServiceTotals servicesItems: ReservationQueries.parseServiceEntries(servicesStr)) {
			ContentValues values = ServiceTable.getServiceValues(servicesItems.getServiceId(), context, mDbHelper);
			if( values==null || values.size()<=0 )
				continue;

			// An entry amount of -1 means the service's stored price is used instead.
			double price = servicesItems.getAmount() != -1 ? servicesItems.getAmount()
				: values.getAsDouble(context.getString(R.string.tc_srvc_price));
			
			int childDiscount = values.getAsInteger(context.getString(R.string.tc_srvc_child_discount));
			
			// charged per adult and per child
			boolean perPerson =
					-9994 ==
					values.getAsInteger(context.getString(R.string.tc_srvc_charge_per));
			
			double quantity = 1;
			switch( values.getAsInteger(context.getString(R.string.tc_srvc_charge_type)) ) {
			case -9998: {
				// hourly: a started hour counts as a whole hour
				double hourTry = (double)period / DateUtils.HOUR_IN_MILLIS;
				double hourTryMod = hourTry % 1;
				if( hourTryMod>0.0 ) {
					hourTry = hourTry - hourTryMod + 1.0;
				}
				quantity = hourTry;
				break;
			}
			case -9997: {
				// daily: only whole days count
				double dayTry = (double)period / DateUtils.DAY_IN_MILLIS;
				quantity = (int) dayTry;
				break;	
			}
			case -9996: {
				// The quantity comes from the service entry's own count.
				quantity = (double)servicesItems.getCount();
				break;
			}
			default:
				quantity = 1;
			}

			double priceCost;
			
			// For example, price 40 with child discount 25 gives 0.75 * 40 = 30.
			double priceChild =
					((double)(100-childDiscount)/(double)100)
					*(double)price;
				String formatPrice = priceChild % 1 != 0? "%.2f" : "%.0f";
			
			String lname = values.getAsString(context.getString(R.string.tc_srvc_name));
			String label1 = "( " + String.format("%.0f", quantity);

			if (-9997 ==
					values.getAsInteger(context.getString(R.string.tc_srvc_charge_type))) {
				// Only a quantity of 1 takes the singular day word; 0, and 2 or more, take the
				// plural.
				label1 += quantity>0 && quantity<2? 
					" " + context.getString(R.string.text_dayUnit_day)
					:" " + context.getString(R.string.text_dayUnit_days);
			} else
			if (-9998 ==
					values.getAsInteger(context.getString(R.string.tc_srvc_charge_type))) {
				label1 += " " + context.getString(R.string.text_unit_hours);
			}

			String label2 = "";
			String label3 = "";

			if( perPerson ) {
				
				double num = adults+children;
				double personQuantity;
				if (num>0)
					personQuantity = num * quantity;
				else
					personQuantity = 0; 
				priceCost = 0;
				
				// Adults pay the full price and children the discounted one. For example, price
				// 40, 3 days, 2 adults and 1 child at 25% off give 240 + 90 = 330.
				if( adults>0 ) {
					label2 = price + currUnit + " * " + String.format("%.0f", quantity);
					priceCost = price * quantity * adults + 0.0;
					label1 += " / "+adults+" "+context.getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
					label2 += " * " + adults;
				}
				
				if( children>0 ) {
					String priceAmount = String.format(formatPrice, priceChild) + currUnit
							+ " * " + String.format("%.0f", quantity);
					String chlbl1 = " / " + children + " " + context.getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
					priceCost += priceChild * quantity * children;
					label1 += chlbl1;
					label3 = priceAmount +" * " + children;
				}

				// from here on the quantity counts every person
				quantity = personQuantity;

			} else {
				label2 = price + currUnit + " * " + String.format("%.0f", quantity);
				priceCost = price * quantity;
			}

			label1 = label1 + " )";
			total += priceCost;
			
			formatPrice = priceCost % 1 != 0? "%.2f" : "%.0f";
			String label;
			if( children>0 && perPerson ) {
				if( adults==0 )
					label = label1+"\n"+label3 + " = " + String.format(formatPrice, priceCost) + " " + currUnit;
				else
					label = label1+"\n"+label2 + " + " + label3 + " = " + String.format(formatPrice, priceCost) + " " + currUnit;
			} else {
				// label2 is empty only for a per-person service with no adults and no children.
				// That line costs 0 and its label keeps just the bracketed quantity.
				if( !label2.isEmpty() ) 
					label = label1+"\n"+label2 + " = " + String.format(formatPrice, priceCost) + " " + currUnit;
				else
					label = label1;
			}

			// The stored quantity is truncated to int. For per-person services it is the person
			// count times the time quantity, so 3 people for 3 days gives 9.
			priceLines.add(
					new PriceLine(lname, label, priceCost,
							servicesItems.getServiceId(), (int)quantity) ); 
			hasPriceLines = true;
		}
		
		// Added only when at least one service line was added, and it carries unit id -1 and
		// quantity 1.
		if( hasPriceLines==true ) {
			String formatPrice = total % 1 != 0? "%.2f" : "%.0f";
			priceLines.add(
					new PriceLine(totalItemName, "   "
								+ String.format(formatPrice, total) + currUnit,
							total, -1L, 1) );			
		}

		reviewLines(priceLines);
		return priceLines;
	}
	
}
