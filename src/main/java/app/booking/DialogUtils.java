/*
 * Shows a popup with one text field prefilled with the initial text. Tapping OK dismisses the
 * popup and posts the field's current text to the caller's callback through a new Handler. Cancel
 * only dismisses it, so the callback hears nothing in that case.
 */
package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Text input popup. Only OK answers: msg.arg1 = R.id.ok_btn, msg.obj = the text; cancel just
 * closes it.
 */
public class DialogUtils {

    /**
     * The popup is anchored on anchor with the app's popup style; the callback may run once at
     * most, and only after OK.
     */
    public static void showTextInput(Activity activity, View anchor, String title, String initial, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.text_input_dlg);
        View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        final EditText input = (EditText) content.findViewById(R.id.text_input_et);
        input.setText(initial);
        content.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The popup is dismissed before the message is sent, so a callback that opens
                // another popup does not open it over this one.
                popup.dismiss();
                Message m = new Message();
                m.arg1 = R.id.ok_btn;
                m.obj = input.getText().toString();
                // The Handler is built inside the click, on the UI thread that runs it, so the
                // callback runs later from that thread's message queue rather than inside the
                // click.
                new Handler(callback).sendMessage(m);
            }
        });
        content.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { popup.dismiss(); }
        });
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
    /**
     * Another name for showTextInput with the same arguments and result.
     */
    public static void showInputDialog(Activity activity, View anchor, String title, String initial, Handler.Callback callback) {
        showTextInput(activity, anchor, title, initial, callback);
    }
}
