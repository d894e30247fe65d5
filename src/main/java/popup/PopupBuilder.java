/*
 * Wraps a layout in a vertical frame whose first child is a title view, hidden until a non-empty
 * title is set, and puts that frame into a focusable popup window. init must run before any other
 * method, because the getters, setTitle and show all use the views it creates. Calling init again
 * replaces the frame, content and window. show colours the frame and title from a theme, then
 * places the window. The other short methods forward to init, the getters, setTitle or show.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.booking.ThemeUtils;
import gmin.app.reservations.dds2.free.R;

/**
 * A popup window holding a layout under a title header. Callers inflate the layout, look up its
 * views, set the title and show the window at an anchor view; they dismiss the window themselves.
 */
public class PopupBuilder {

    private LinearLayout frame;
    private TextView titleView;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Read by show when placing the window, so setGravity must be called before show to take
     * effect.
     */
    private int gravity = Gravity.CENTER;

    public void init(Activity activity, int layoutRes) {
        frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // The same padding is used around the frame and around the title.
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
        frame.setPadding(pad, pad, pad, pad);
        titleView = new TextView(activity);
        ThemeUtils.applyTextStyle(activity, titleView, R.style.dataForm_labelStyle);
        titleView.setPadding(pad, pad, pad, pad);
        // Starts hidden, so a popup that never gets a title has no empty header.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView);
        // Inflating against the frame without attaching lets the layout's own layout params apply.
        // Adding it after the title keeps the title on top.
        contentView = activity.getLayoutInflater().inflate(layoutRes, frame, false);
        frame.addView(contentView);
        // The final true makes the window focusable, so it takes key input. With outside touch
        // enabled and a background set, a tap outside dismisses it.
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // Kept transparent so that the colour the frame gets in show is what appears.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    public void inflate(Activity activity, int layoutRes) { init(activity, layoutRes); }
    public void create(Activity activity, int layoutRes) { init(activity, layoutRes); }
    public void setLayout(Activity activity, int layoutRes) { init(activity, layoutRes); }
    public void inflateLayout(Activity activity, int layoutRes) { init(activity, layoutRes); }

    public View getContentView() { return contentView; }
    public View getView() { return contentView; }
    public View createView() { return contentView; }

    public PopupWindow getPopupWindow() { return popupWindow; }
    public PopupWindow getWindow() { return popupWindow; }
    public PopupWindow createPopup() { return popupWindow; }
    public PopupWindow createWindow() { return popupWindow; }

    public void setTitle(String title) {
        titleView.setText(title);
        // Null or "" hides the header, and any other text shows it.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }
    public void setData(String title) { setTitle(title); }

    public void setGravity(int gravity) { this.gravity = gravity; }

    /** Shows the popup over the anchor's window (centred by default), in the colours of the given theme. */
    public void show(Activity activity, View anchor, int themeIndex) {
        // The wrapper makes the attribute lookups below resolve against the chosen theme rather
        // than the activity's own.
        Context themed = new ContextThemeWrapper(activity, ThemeUtils.getThemeStyle(themeIndex));
        frame.setBackgroundColor(ThemeUtils.getThemeColor(themed, R.attr.calActBgColor));
        titleView.setTextColor(ThemeUtils.getThemeColor(themed, R.attr.textWhiteColor));
        // Without an anchor, the decor view serves as parent. The position comes only from gravity
        // with zero offsets.
        View parent = anchor != null ? anchor : activity.getWindow().getDecorView();
        popupWindow.showAtLocation(parent, gravity, 0, 0);
    }
    public void showAt(Activity activity, View anchor, int themeIndex) { show(activity, anchor, themeIndex); }
    public void showPopup(Activity activity, View anchor, int themeIndex) { show(activity, anchor, themeIndex); }
}
