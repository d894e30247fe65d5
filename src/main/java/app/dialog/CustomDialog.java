package app.dialog;

import android.app.Dialog;
import android.content.Context;

/** A plain Dialog in the given theme (the app's custom_dialog_style). */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeRes) {
        super(context, themeRes);
    }
}
