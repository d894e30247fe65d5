package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

public class PaymentUnitsDialog {

	/**
	 * The Handler binds to the calling thread's Looper, so the receiver runs after this call
	 * returns, on that thread. msg.obj carries the unit id as a Long. Always returns true.
	 */
	public static boolean sendUnitCallback(long unitId, Handler.Callback receiver){
		Handler handler = new Handler(receiver);
		Message msg = new Message();
		msg.obj = new Long(unitId);
		handler.sendMessage(msg);
		return true;
	}

	/**
	 * Button that keeps the unit id it was created for.
	 */
	static class PaymentUnitButton extends Button {
		long unitId;
		
		public PaymentUnitButton(Context context, long unitId) {
			super(context);
			this.unitId = unitId;
		}
	}

	/**
	 * Shows nothing when the payment-units config value is null or empty.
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
		// The resource short name goes in front of the title only when the resource row has that
		// column.
		if( resVal!=null && resVal.containsKey(activity.getString(R.string.tc_res_shortName)) )
			title = resVal.getAsString(activity.getString(R.string.tc_res_shortName))
				+ " / " + activity.getString(R.string.text_ChargeTypeC);
		pu.setTitle(title);

		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		blp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		// Separator params: full width, one thin-frame border high, and inset on both sides by the
		// button side padding.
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
		final ArrayList<IdValuePair> units = ResourcePriceDao.getPriceEntries(resId, activity, mDbHelper);
		for(int i=0; i<units.size(); i++) {
			final long unitId = units.get(i).getId();
			// unitId is final per pass, so each listener sends its own unit's id.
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
					// The popup is dismissed before the receiver is notified.
					pw.dismiss();
					sendUnitCallback(unitId, receiver);
				}
			});
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(lb, blp);
			separator = new Button(activity);
			separator.setBackgroundColor(btnColor);
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separator, slp);
		}
		
		// With no price entries the list still gets one separator, at least the item minimum width
		// wide.
		if( units.size()==0 ) {
			separator = new Button(activity);
			separator.setBackgroundColor(btnColor);
			separator.setMinimumWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
			((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separator, slp);
		}
		
		pu.show(activity, anchor, ThemeUtils.getPopupBackground(activity));
	}

}
