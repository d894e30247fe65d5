/*
 * Creates a PopupBuilder on each call, attaches one shared click listener to the chosen views, and
 * shows the popup in the app's popup style. The listener dismisses the window first, then posts a
 * Message through a new Handler wrapping the callback. The callback therefore runs after the click
 * handling returns, not inside it.
 */
package todolist;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.booking.ThemeUtils;
import popup.PopupBuilder;

/**
 * Shows a layout of choices as a popup. A click on one of the given ids - or, when none are
 * given, on any clickable view with an id - dismisses it and sends that id in msg.arg1.
 */
public class PopupDialogs {

    public static void showDialog(Activity activity, final Handler.Callback callback, int layoutRes, int[] ids,
                                  String title, int gravity, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, layoutRes);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        builder.setGravity(gravity);
        View.OnClickListener reply = new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                Message m = new Message();
                m.arg1 = v.getId();
                new Handler(callback).sendMessage(m);
            }
        };
        if (ids != null && ids.length > 0) {
            // Each given id must exist in the layout, because findViewById would otherwise return
            // null here.
            for (int id : ids) builder.getContentView().findViewById(id).setOnClickListener(reply);
        } else {
            // With no ids given, every clickable view that has an id in the content gets the
            // listener.
            listenToAll(builder.getContentView(), reply);
        }
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
    /**
     * Same as showDialog, under another name.
     */
    public static void show(Activity activity, Handler.Callback callback, int layoutRes, int[] ids,
                            String title, int gravity, View anchor) {
        showDialog(activity, callback, layoutRes, ids, title, gravity, anchor);
    }

    private static void listenToAll(View view, View.OnClickListener reply) {
        // Views without an id, or that are not clickable, are skipped. The recursion still visits
        // their children, so nested buttons are reached.
        if (view.getId() != View.NO_ID && view.isClickable()) view.setOnClickListener(reply);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                listenToAll(((ViewGroup) view).getChildAt(i), reply);
    }
}
