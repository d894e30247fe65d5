package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

public class GroupMsgDialog {

    // Dispatches button click on sub-menu
    public static boolean dispatchButtonClick(View button, Handler.Callback callback) {
        Handler messageHandler = new Handler(callback);
        Message m = new Message();
        m.arg1 = button.getId(); // id of the clicked button
        m.obj = ((Button)button).getText().toString();  // label of the clicked button
        messageHandler.sendMessage(m);

        return true;
    }
    /**
     * Shows the popup for choosing the group message target.
     * Each button dismisses the popup and dispatches its click to the callback.
     */
    public static void showTargetDialog(Activity parent, View v, String recipientTitle, Handler.Callback callback)
    {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.init(parent, R.layout.mass_msg_target_dlg_dds2);
        View popup3 = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(recipientTitle);

        // Every id must exist in the layout, or findViewById returns null and setting the listener
        // throws.
        int[] idArray = new int[]{ R.id.btn_grpmsg_mode_cugrp, R.id.btn_grpmsg_mode_rsvgrp, R.id.btn_grpmsg_mode_rsvdate, R.id.btn_grpmsg_mode_resource, R.id.btn_grpmsg_mode_employee };
        for (int btnId : idArray) {
            popup3.findViewById(btnId).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupWindow.dismiss();
                    dispatchButtonClick(v, callback);
                }
            });
        }
        popupBuilder.show(parent, v, ThemeUtils.getPopupStyle(parent));
    }
}
