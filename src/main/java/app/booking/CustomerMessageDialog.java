package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Actions for one customer of a reservation: call, SMS, e-mail, WhatsApp, timeline, edit,
 * remove. Call and SMS are offered when phone use is on and the device can do them, WhatsApp
 * when it is installed and a number exists. The tapped id comes back in msg.arg1, the customer
 * id (Long) in msg.obj.
 */
public class CustomerMessageDialog {

    public static void showMessageDialog(Activity activity, DatabaseHelper dbHelper, String displayName, String tel,
                                         final long customerId, boolean useGsm, final Handler.Callback callback, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.customer_msg_dlg);
        View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        boolean hasTel = tel != null && !tel.trim().isEmpty();
        builder.setTitle(hasTel ? displayName + "\n" + tel.trim() : displayName);
        content.findViewById(R.id.call_btn).setVisibility(useGsm && hasTel && PhoneActions.canCall(activity) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.sms_btn).setVisibility(useGsm && hasTel && PhoneActions.canSms(activity) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.whatsapp_btn).setVisibility(hasTel && WhatsAppSender.isInstalled(activity) ? View.VISIBLE : View.GONE);
        View.OnClickListener reply = new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                Message m = new Message();
                m.arg1 = v.getId();
                m.obj = Long.valueOf(customerId);
                new Handler(callback).sendMessage(m);
            }
        };
        for (int id : new int[]{R.id.call_btn, R.id.sms_btn, R.id.email_btn, R.id.whatsapp_btn, R.id.timeline_btn,
                R.id.edit_btn, R.id.delete_btn})
            content.findViewById(id).setOnClickListener(reply);
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
