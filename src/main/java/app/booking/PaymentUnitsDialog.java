/*
 * Shows two anchored popups built with PopupBuilder and reports the user's pick back through a
 * Handler.Callback. showPaymentUnitsPopup lists the price entries stored for one resource as
 * buttons and sends the chosen entry id. showPaymentUnits lists the unit codes from the
 * payment-units config value and sends the chosen code with matchCode or otherCode in arg1. Both
 * return without showing anything when that config value is null or empty, dismiss the popup
 * before sending, and add a thin separator after each row.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import popup.PopupBuilder;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class PaymentUnitsDialog {

	/**
	 * The Handler binds to the calling thread's Looper, so it must be called on a thread that has
	 * one, such as the UI thread. The callback then runs later on that thread, not inside this
	 * call. The id travels boxed in msg.obj, and the result is always true.
	 */
	public static boolean sendUnitCallback(long unitId, Handler.Callback receiver){
		Handler handler = new Handler(receiver);
		Message msg = new Message();
		msg.obj = new Long(unitId);
		handler.sendMessage(msg);
		return true;
	}

	/**
	 * Button that remembers the price entry id it stands for.
	 */
	static class PaymentUnitButton extends Button {
		long unitId;
		
		public PaymentUnitButton(Context context, long unitId) {
			super(context);
			this.unitId = unitId;
		}
	}

	/**
	 * The config check only gates the popup. The rows come from the resource's price entries, not
	 * from the config string.
	 */
	public static void showPaymentUnitsPopup(final long resId, final Activity activity,
			final View anchor,
			DatabaseInitializer mDbInitializer,
			DatabaseHelper mDbHelper,
			final Handler.Callback receiver) {
		String values = mDbInitializer.getConfigValue(activity.getString(R.string.appCfg_paymentUnits));
		if( values==null || values.isEmpty() )
			return;

		PopupBuilder pu = new PopupBuilder();
		pu.create(activity, R.layout.total_price_popup);
		final View popupView = pu.getView();
		final PopupWindow pw = pu.getPopupWindow();
		
		String title = activity.getString(R.string.text_ChargeTypeC);
		ContentValues resVal = ResourceDao.getResourceValues(resId, activity, mDbHelper);
		// The title becomes "<short name> / <label>" when the resource row has a short name, and
		// just the label otherwise.
		if( resVal!=null && resVal.containsKey(activity.getString(R.string.tc_res_shortName)) )
			title = resVal.getAsString(activity.getString(R.string.tc_res_shortName))
				+ " / " + activity.getString(R.string.text_ChargeTypeC);
		pu.setTitle(title);

		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		slp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0,
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0);
		int btnColor = activity.getColor(R.color.menu_btns_separatorline_color);
		Button separator = new Button(activity);
		separator.setBackgroundColor(btnColor);
		
		((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).removeAllViews();
		// Each entry adds a button followed by a newly made separator, because a View can have
		// only one parent and cannot be added twice.
		final ArrayList<IdValuePair> units = ResourcePriceDao.getPriceEntries(resId, activity, mDbHelper);
		for(int i=0; i<units.size(); i++) {
			// Captured as a final local so each click listener sends its own entry id.
			final long unitId = units.get(i).getId();
			PaymentUnitButton lb = new PaymentUnitButton(activity, unitId);
			ThemeUtils.applyStyle( activity, lb, R.style.dataForm_labelStyle);
			lb.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
			lb.setSingleLine();
			lb.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
			lb.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			lb.setBackgroundResource(R.drawable.td_row_selector);
			lb.setText(units.get(i).getValues().getAsString(activity.getString(R.string.tc_rp_name)));
			lb.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view){
					// The popup is closed before the message is posted, so it is gone by the time
					// the callback handles the id.
					pw.dismiss();
					sendUnitCallback(unitId, receiver);
				}
			});
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(lb, blp);
			separator = new Button(activity);
			separator.setBackgroundColor(btnColor);
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separator, slp);
		}
		
		// With no price entries, a single separator with the item minimum width is added so the
		// popup is not empty.
		if( units.size()==0 ) {
			separator = new Button(activity);
			separator.setBackgroundColor(btnColor);
			separator.setMinimumWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separator, slp);
		}
		
		pu.show(activity, anchor, ThemeUtils.getPopupBackground(activity));
	}

	public static int matchCode = 0;
	public static int otherCode = 1;

	/**
	 * Single quotes are stripped from the selection, so "'EUR'" is sent as "EUR", and the case
	 * code goes in arg1. As with sendUnitCallback, delivery happens later on the caller's Looper
	 * and the result is always true.
	 */
	public static boolean sendSelection(String selection, int caseCode, Handler.Callback callback){
		Handler messageHandler = new Handler(callback);
		Message m = new Message();
		m.obj = selection.replace("'", "");
		m.arg1 = caseCode;
		messageHandler.sendMessage(m);
		return true;
	}

	/**
	 * Shows the popup listing the configured payment units.
	 * A click sends the chosen unit to the callback, with matchCode for the first unit and otherCode for the rest.
	 */
	public static void showPaymentUnits(Activity parent, View btn, DatabaseInitializer cfgDb, Handler.Callback callback) {
		String paymentUnits = cfgDb.getConfigValue(parent.getString(R.string.appCfg_paymentUnits));
		if ( (paymentUnits == null) || paymentUnits.isEmpty()) {
			return;
		}

		PopupBuilder dlg = new PopupBuilder();
		dlg.init(parent, R.layout.total_price_popup);
		View popupView = dlg.getContentView();
		final PopupWindow popupWindow  = dlg.getPopupWindow();
		dlg.setTitle(parent.getString(R.string.text_PaymentsUnitC));

		LinearLayout.LayoutParams btnMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnMarginParams.setMargins(parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );
		ViewGroup.MarginLayoutParams btnSeparatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parent.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));

		btnSeparatorParams.setMargins( parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
		int separatorColor = parent.getColor(R.color.menu_btns_separatorline_color);
		Button separatorButton1 = new Button(parent);
		separatorButton1.setBackgroundColor(separatorColor);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams vSeparatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		vSeparatorParams.setMargins(parent.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 0, 0);

		LinearLayout paymentUnitsLayout = (LinearLayout) popupView.findViewById(R.id.payment_units_ll);
		paymentUnitsLayout.removeAllViews();
		// Splits on commas and single spaces, so "USD, EUR" gives "USD", "", "EUR". The empty
		// token is skipped in the loop below.
		String[] units = paymentUnits.split("[,\\ ]");
		// split never returns null. However, a value made only of separators, such as ",", gives
		// an empty array, and then no popup is shown.
		if ((units == null) || (units.length == 0)) {
			return; // payment units are not given
		}
		// The first token is the unit reported with matchCode. Any later row with the same trimmed
		// text, as the second USD in "USD,EUR,USD", also sends matchCode.
		String defaultUnit = units[0];
		for (String code : paymentUnits.split("[,\\ ]")) {
			if (code.isEmpty()) {
				continue;
			}
			TextView tv = new TextView(parent);
			// The label is not clickable, so taps fall through to the row, whose listener does the
			// sending.
			tv.setClickable(false);
			ThemeUtils.applyTextStyle(parent, tv, R.style.dataForm_labelStyle);
			tv.setMinWidth(parent.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth) - parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_minHeight) );
			tv.setSingleLine();
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(ThemeUtils.getAttrColor(parent, R.attr.textWhiteColor));
			tv.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			tv.setBackgroundColor(0x112233);
			// Quotes are removed before measuring. Only codes longer than four characters are cut
			// to three, so "EURO1" shows "EUR" while a four-character code shows whole.
			int firstCodeLength = code.replace("'", "").length();
			String firstCode3Chars = code.replace("'", "").trim();
			if (firstCodeLength > 4) {
				firstCode3Chars = firstCode3Chars.substring(0, 3);
			}
			tv.setText(firstCode3Chars);
			LinearLayout llRow = new LinearLayout(parent);
			llRow.setBackgroundResource(R.drawable.td_row_selector);
			llRow.setClickable(true);
			llRow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupWindow.dismiss();
					// The full trimmed code is sent, not the shortened label text.
					sendSelection(code.trim(),
							(code.trim().equals(defaultUnit.trim())) ? matchCode : otherCode,
							callback);
					return;
				}
			});

			llRow.setOrientation(LinearLayout.HORIZONTAL);
			llRow.addView(tv, btnParams);
			Button separatorButton = new Button(parent);
			separatorButton.setBackgroundColor(separatorColor);
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(llRow, btnParams);
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separatorButton, btnSeparatorParams);
		}

		// If no row was added, one separator with the item minimum width is shown on its own.
		if (paymentUnitsLayout.getChildCount() == 0) {
			Button separatorButton = new Button(parent);
			separatorButton.setBackgroundColor(separatorColor);
			separatorButton.setMinimumWidth(parent.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separatorButton, btnSeparatorParams);
		}
		dlg.show(parent, btn, ThemeUtils.getPopupStyle(parent));
	}
}
