/*
 * Builds a confirm popup from confirm_dlg with PopupBuilder, on the Activity behind the anchor's
 * context, and fills in the title and message. It reports the tapped button to the caller's
 * callback through a Handler message. showConfirm is the same call under another name.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Yes/no question shown over the anchor's screen. The answer comes back in msg.arg1:
 * R.id.ok_btn for OK, R.id.cancel_btn for cancel.
 */
public class ConfirmDialog {

    public static void show(View anchor, String title, String text, final Handler.Callback callback, boolean unused) {
        // The anchor's context may be a wrapper, so it is unwrapped to reach the Activity the
        // popup needs.
        Activity activity = activityOf(anchor.getContext());
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.confirm_dlg);
        View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        TextView textView = (TextView) content.findViewById(R.id.main_text_tv);
        textView.setText(text);
        textView.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
        // A null or empty text hides the message line, leaving only the title and buttons.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        View.OnClickListener answer = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The popup closes before the message is sent. The callback runs later, when the
                // Handler on the tapping thread's looper delivers the message.
                popup.dismiss();
                Message m = new Message();
                m.arg1 = v.getId();
                new Handler(callback).sendMessage(m);
            }
        };
        content.findViewById(R.id.ok_btn).setOnClickListener(answer);
        content.findViewById(R.id.cancel_btn).setOnClickListener(answer);
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
    public static void showConfirm(View anchor, String title, String text, Handler.Callback callback, boolean unused) {
        show(anchor, title, text, callback, unused);
    }

    /**
     * Walks down the ContextWrapper base contexts until it reaches an Activity. A chain without
     * one ends in a plain Context, and the cast then throws ClassCastException.
     */
    static Activity activityOf(Context ctx) {
        while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper)
            ctx = ((ContextWrapper) ctx).getBaseContext();
        return (Activity) ctx;
    }
}
