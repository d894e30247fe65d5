/*
 * Shows a popup with one button per resource that is not a group separator, labelled with its
 * short name, and sends the tapped resource's id to the callback. showPicker collects ids and
 * labels in the order ResourceDao returns them, and showList builds the buttons. show and
 * pickResource are other names for showPicker.
 */
package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

import java.util.ArrayList;

/**
 * Resource list popup (group separator rows left out); the tapped resource's id comes back as a
 * Long in msg.obj.
 */
public class CopyPicker {

    public static void showPicker(Activity activity, View anchor, DatabaseHelper dbHelper, Handler.Callback callback) {
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (IdValuePair r : ResourceDao.getResources(activity, dbHelper)) {
            // A missing separator value counts as a normal resource; only the value 1 leaves the
            // row out.
            Integer separator = r.getValues().getAsInteger(activity.getString(R.string.tc_res_isGroupSeparator));
            if (separator != null && separator == 1) continue;
            // ids and labels are filled together, so index i of one matches index i of the other,
            // which showList relies on.
            ids.add(r.getId());
            labels.add(r.getValues().getAsString(activity.getString(R.string.tc_res_shortName)));
        }
        showList(activity, anchor, activity.getString(R.string.text_smsResource), ids, labels, callback);
    }
    public static void show(Activity activity, View anchor, DatabaseHelper dbHelper, Handler.Callback callback) {
        showPicker(activity, anchor, dbHelper, callback);
    }
    public static void pickResource(Activity activity, View anchor, DatabaseHelper dbHelper, Handler.Callback callback) {
        showPicker(activity, anchor, dbHelper, callback);
    }

    /** One button per entry; a tap closes the popup and sends msg.obj = that entry's id (Long). */
    static void showList(Activity activity, View anchor, String title, ArrayList<Long> ids, ArrayList<String> labels,
                         final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.picker_list_dlg);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        LinearLayout list = (LinearLayout) builder.getContentView().findViewById(R.id.items_list_ll);
        for (int i = 0; i < ids.size(); i++) {
            // Each button captures its own id. With no entries, the popup holds only its title.
            final Long id = ids.get(i);
            Button item = new Button(activity);
            ThemeUtils.applyTextStyle(activity, item, R.style.dialog_menu_item_style);
            item.setSingleLine();
            item.setText(labels.get(i));
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    popup.dismiss();
                    Message m = new Message();
                    // The id travels in obj as a Long rather than in the int arg1, since resource
                    // ids are long.
                    m.obj = id;
                    new Handler(callback).sendMessage(m);
                }
            });
            // Full-width rows stacked in the list's LinearLayout, in the order of the given lists.
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
