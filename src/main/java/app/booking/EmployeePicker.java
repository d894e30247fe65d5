package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

/**
 * Employee list popup (disabled employees left out, an "All" entry first when asked for); the
 * tapped employee's id comes back as a Long in msg.obj, -1 for "All".
 */
public class EmployeePicker {

    public static void showEmployeePicker(Activity activity, DatabaseHelper dbHelper, View anchor, String title,
                                          boolean withAll, Handler.Callback callback) {
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        if (withAll) {
            ids.add(-1L);
            labels.add(activity.getString(R.string.text_All));
        }
        for (IdValuePair e : EmployeeDb.listSummaries(activity, dbHelper)) {
            if ("0".equals(e.getValues().getAsString(activity.getString(R.string.tc_emp_enabled)))) continue;
            ids.add(e.getId());
            labels.add(EmployeeDb.displayName(e.getId(), activity, dbHelper));
        }
        CopyPicker.showList(activity, anchor, title, ids, labels, callback);
    }
    public static void show(Activity activity, DatabaseHelper dbHelper, View anchor, String title,
                            boolean withAll, Handler.Callback callback) {
        showEmployeePicker(activity, dbHelper, anchor, title, withAll, callback);
    }
}
