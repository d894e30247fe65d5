/*
 * Shows a centered change-password dialog and reports the outcome through a Handler.Callback. OK
 * with non-empty text and Cancel each send one Message whose arg1 is the clicked button's view id
 * and whose obj is the entered text or an empty string, then dismiss the dialog. The callback
 * tells the two outcomes apart by arg1.
 */
package app.ui.password;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import gmin.app.reservations.dds2.free.R;

import app.dialog.CustomDialog;
import app.booking.ThemeUtils;

public class PasswordDialogs {

    // dlg_chgpass
    public static boolean sendResultAndDismiss(String resultText, final View v, final Dialog dialog, final Handler.Callback callback) {
        // new Handler(callback) binds to the calling thread's Looper, so the message is queued and
        // the callback runs after this click handler returns and the dialog is dismissed.
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = resultText;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showChangePasswordDialog( final Context context, final String title, final Handler.Callback callback )
    {
        final CustomDialog dialog = new CustomDialog(context, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dlg_chgpass);
        dialog.setTitle(title);

        ThemeUtils.applyDialogTheme( dialog );

        // A back-key cancel dismisses the dialog without sending any message, so the callback is
        // not called in that case.
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        dialog.show();


        dialog.findViewById(R.id.ok_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) dialog.findViewById(R.id.newpass_et);
                String selectablestring = et.getText().toString(); // entered text, passed to the callback
                // Empty input is ignored and the dialog stays open, so within this dialog an empty
                // obj comes only from Cancel.
                if(selectablestring == null || selectablestring.isEmpty()){
                    return;
                }
                sendResultAndDismiss(selectablestring, v, dialog, callback );
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener( new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendResultAndDismiss("", v, dialog, callback );
                    }
                }
        );
    }
}
