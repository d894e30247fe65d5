package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

public class PaymentUnitsDialog2 {

    /**
     * Values sent in arg1: matchCode when the chosen unit equals the first configured unit,
     * otherCode otherwise.
     */
    public static int matchCode = 0;
    public static int otherCode = 1;

    /**
     * Single quotes are stripped from the unit before it is sent.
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
        // Nothing is shown when no units are configured.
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
        // Splits on commas and spaces. "EUR, USD" yields an empty token between the two codes,
        // which the loop skips. A leading separator makes units[0] empty, so no unit then gets
        // matchCode.
        String[] units = paymentUnits.split("[,\\ ]");
        // A string of separators only, such as ",,", splits to an empty array.
        if ((units == null) || (units.length == 0)) {
            return; // payment units are not given
        }
        String defaultUnit = units[0];
        for (String code : paymentUnits.split("[,\\ ]")) {
            if (code.isEmpty()) {
                continue;
            }
            TextView tv = new TextView(parent);
            tv.setClickable(false);
            ThemeUtils.applyTextStyle(parent, tv, R.style.dataForm_labelStyle);
            tv.setMinWidth(parent.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth) - parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_minHeight) );
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ThemeUtils.getAttrColor(parent, R.attr.textWhiteColor));
            tv.setPadding(parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), parent.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            tv.setBackgroundColor(0x112233);
            // The label drops quotes. Codes longer than four characters are cut to three: "EURO1"
            // shows "EUR", while "EURO" stays whole.
            int firstCodeLength = code.replace("'", "").length();
            String firstCode3Chars = code.replace("'", "").trim();
            if (firstCodeLength > 4) {
                firstCode3Chars = firstCode3Chars.substring(0, 3);
            }
            tv.setText(firstCode3Chars);
            LinearLayout llRow = new LinearLayout(parent);
            llRow.setBackgroundResource(R.drawable.td_row_selector);
            llRow.setClickable(true);
            // Dismisses the popup, then sends the trimmed code. The code is compared with the
            // first configured unit.
            llRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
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

        if (paymentUnitsLayout.getChildCount() == 0) {
            Button separatorButton = new Button(parent);
            separatorButton.setBackgroundColor(separatorColor);
            separatorButton.setMinimumWidth(parent.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            ((LinearLayout) popupView.findViewById(R.id.payment_units_ll)).addView(separatorButton, btnSeparatorParams);
        }
        dlg.show(parent, btn, ThemeUtils.getPopupStyle(parent));
    }
}
