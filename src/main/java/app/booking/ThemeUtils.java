/*
 * Stores the chosen theme as an index in the package-named SharedPreferences under the key "thi".
 * getThemeStyle maps that index to one of two styles. resolve looks theme attributes up in the
 * context's own theme, or in a wrapper built from the stored index, and the color and resource-id
 * getters build on it. The rest are dialog, toast, keyboard and theme-picker helpers. The picker
 * writes a new index and recreates the activity. Many one-line aliases forward to these methods
 * unchanged, several of them simply returning the stored index.
 */
package app.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gmin.app.reservations.dds2.free.R;

/**
 * The app's themes and the helpers that read them. The chosen theme is stored as an index in the
 * app's preferences: indexes below 4 are the dark family, 4 and above the light family (callers
 * pick white or dark icons by that rule).
 */
public class ThemeUtils {

    /**
     * The only two indexes the picker writes, one on each side of the 4 boundary; THEME_LIGHT is
     * also the default when nothing is stored.
     */
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 5;
    static final String PREF_THEME_INDEX = "thi";

    /**
     * Example: 3 gives the dark style, while 4 and 5 both give the light style.
     */
    public static int getThemeStyle(int themeIndex) {
        return themeIndex < 4 ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    /**
     * Android applies a theme set here only to views inflated afterwards, so this belongs before
     * setContentView.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeStyle(getThemeIndex(activity)));
    }
    public static void applyThemeDefaults(Activity activity) { applyTheme(activity); }

    public static int getThemeIndex(Context ctx) {
        // With no stored value the default 5 is returned, which selects the light style.
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .getInt(PREF_THEME_INDEX, THEME_LIGHT);
    }
    /**
     * Return the stored index itself, not a style resource id.
     */
    public static int getThemeId(Context ctx) { return getThemeIndex(ctx); }
    public static int getLuminance(Context ctx) { return getThemeIndex(ctx); }

    /**
     * commit writes synchronously; its boolean result is not checked.
     */
    static void setThemeIndex(Context ctx, int themeIndex) {
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                .edit().putInt(PREF_THEME_INDEX, themeIndex).commit();
    }

    /** Activities and dialogs carry the applied theme; other contexts get the stored one. */
    private static TypedValue resolve(Context ctx, int attr) {
        // Activities are ContextThemeWrappers and keep their own theme. Application or service
        // contexts get a wrapper built from the stored index.
        Context themed = ctx instanceof ContextThemeWrapper ? ctx
                : new ContextThemeWrapper(ctx, getThemeStyle(getThemeIndex(ctx)));
        TypedValue tv = new TypedValue();
        // If the attribute is missing from the context's theme, the stored style is tried. If that
        // fails too, tv stays at resourceId 0 and data 0.
        if (!themed.getTheme().resolveAttribute(attr, tv, true)) {
            new ContextThemeWrapper(ctx, getThemeStyle(getThemeIndex(ctx))).getTheme().resolveAttribute(attr, tv, true);
        }
        return tv;
    }

    public static int getThemeColor(Context ctx, int attr) {
        TypedValue tv = resolve(ctx, attr);
        // An inline color value is already ARGB in data.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return tv.data;
        // An attribute that refers to a color resource is read with getColor. An unresolved
        // attribute returns data 0, which is fully transparent black.
        return tv.resourceId != 0 ? ctx.getColor(tv.resourceId) : tv.data;
    }
    /**
     * Aliases of getThemeColor.
     */
    public static int resolveColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }
    public static int getAttrColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }
    public static int resolveColorAttr(Context ctx, int attr) { return getThemeColor(ctx, attr); }
    public static int resolveAttrColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }
    public static int getColor(Context ctx, int attr) { return getThemeColor(ctx, attr); }

    public static int resolveResourceId(Context ctx, int attr) {
        // Gives 0 when the attribute holds an inline value instead of a reference, or when it
        // can't be resolved.
        return resolve(ctx, attr).resourceId;
    }
    /**
     * Aliases of resolveResourceId.
     */
    public static int resolveAttr(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int getAttrResourceId(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int getAttrResId(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int getThemeDrawable(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int getThemeResource(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int getThemeResourceId(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int resolveDrawable(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int resolveResId(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int resolveResourceAttr(Context ctx, int attr) { return resolveResourceId(ctx, attr); }
    public static int resolveAttrResource(Context ctx, int attr) { return resolveResourceId(ctx, attr); }

    public static void applyTextStyle(Context ctx, TextView view, int styleRes) {
        // ctx is not used; the style is applied to the view directly.
        view.setTextAppearance(styleRes);
    }
    /**
     * Aliases of applyTextStyle.
     */
    public static void applyStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
    public static void applyLabelStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }
    public static void applyButtonStyle(Context ctx, TextView view, int styleRes) { applyTextStyle(ctx, view, styleRes); }

    /** The third argument of PopupBuilder.show: the theme index, which picks the popup colours. */
    public static int getPopupBackground(Context ctx) { return getThemeIndex(ctx); }
    /**
     * Further aliases that return the stored theme index.
     */
    public static int getPopupStyle(Context ctx) { return getThemeIndex(ctx); }
    public static int getTheme(Context ctx) { return getThemeIndex(ctx); }
    public static int dialogStyle(Context ctx) { return getThemeIndex(ctx); }
    public static int getDialogBackground(Context ctx) { return getThemeIndex(ctx); }
    public static int dialogGravity(Context ctx) { return getThemeIndex(ctx); }

    public static void showMessage(Activity activity, String text) {
        // Shown with LENGTH_LONG duration.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
    /**
     * Aliases of showMessage.
     */
    public static void showHint(Activity activity, String text) { showMessage(activity, text); }
    public static void showToast(Activity activity, String text) { showMessage(activity, text); }

    /** Message dialog with an optional red second line; OK sends arg1 = R.id.ok_btn to onOk. */
    public static void showDialog(Activity activity, String msg, String redMsg, final Handler.Callback onOk) {
        SpannableStringBuilder text = new SpannableStringBuilder(msg);
        if (redMsg != null) {
            // The span starts before the blank line and runs to the end. With msg "Saved" (length
            // 5) and a 4-character redMsg, it covers 5 to 11.
            int start = text.length();
            text.append("\n\n").append(redMsg);
            // The red comes from the textRedColor attribute of the activity's theme.
            text.setSpan(new ForegroundColorSpan(getThemeColor(activity, R.attr.textRedColor)),
                    start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // With no callback, the button only closes the dialog, which AlertDialog
                        // does after any button click.
                        if (onOk == null) return;
                        Message m = new Message();
                        m.arg1 = R.id.ok_btn;
                        // Handler(Callback) binds to the clicking thread's looper, so onOk runs
                        // later on that thread, after onClick has returned.
                        new Handler(onOk).sendMessage(m);
                    }
                }).show();
    }
    /**
     * Alias of showDialog.
     */
    public static void showAlert(Activity activity, String msg, String redMsg, Handler.Callback onOk) {
        showDialog(activity, msg, redMsg, onOk);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // Without a view, the decor view's window token is used to close the keyboard.
        View v = view != null ? view : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; then nothing is hidden.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void applyDialogTheme(Dialog dialog) {
        // A dialog without a window is left unchanged; otherwise its background becomes the
        // calActBgColor attribute's color.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getThemeColor(dialog.getContext(), R.attr.calActBgColor)));
    }

    public static void bindThemeButton(Activity activity, Button button) {
        // Same below-4 rule as getThemeStyle, so the label matches the style in use.
        button.setText(getThemeIndex(activity) < 4 ? R.string.text_theme_dark : R.string.text_theme_light);
    }

    /** Lets the user pick a theme; a change is stored and the screen restarts in it. */
    public static void openThemePicker(final Activity activity) {
        // Parallel to names: the position the user taps picks the index.
        final int[] indexes = {THEME_DARK, THEME_LIGHT};
        String[] names = {activity.getString(R.string.text_theme_dark), activity.getString(R.string.text_theme_light)};
        // Stored indexes 1 to 3 show as dark checked, and 6 or more as light.
        int current = getThemeIndex(activity) < 4 ? 0 : 1;
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Only an index equal to the stored one skips the restart. A stored 3
                        // picked as dark writes 0 and recreates, even though the style is the
                        // same.
                        if (indexes[which] == getThemeIndex(activity)) return;
                        setThemeIndex(activity, indexes[which]);
                        // recreate rebuilds the activity so the newly stored index is read when
                        // the screen is built again.
                        activity.recreate();
                    }
                }).show();
    }
}
