/*
 * Checks the popup helpers that answer through a Handler.Callback: the confirm dialog, the choice
 * popup, the text input dialogs, the resource picker and the employee picker. Each test shows a
 * popup anchored to the activity content and finds it as the latest popup Robolectric recorded. It
 * then clicks a view and runs the main looper so the answer arrives. The callback copies each
 * message into answer, which starts as null in each new test instance, so a test can also see that
 * no answer came. The picker tests fill the database first and check which rows reach the list.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupHelpersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View anchor = activity.findViewById(android.R.id.content);
    /**
     * Holds the latest reported message and stays null until the callback runs.
     */
    private Message answer;
    private final Handler.Callback callback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            // Copied so its fields survive after the looper recycles the delivered message.
            answer = Message.obtain(msg);
            return true;
        }
    };

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /**
     * Clicks the view with that id, delivers any posted answer and requires the click to have
     * dismissed the popup.
     */
    private void tap(int id) {
        PopupWindow p = popup();
        p.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.isShowing());
    }

    @Test
    public void confirmReportsOkAndCancelDistinctly() {
        ConfirmDialog.show(anchor, "?", "Delete?", callback, false);
        tap(R.id.ok_btn);
        // arg1 carries the id of the pressed button, which tells OK and Cancel apart.
        assertEquals(R.id.ok_btn, answer.arg1);

        // An empty message text still gives a working dialog.
        ConfirmDialog.showConfirm(anchor, "?", "", callback, false);
        tap(R.id.cancel_btn);
        assertEquals(R.id.cancel_btn, answer.arg1);
    }

    @Test
    public void choicePopupReportsThePickedOption() {
        // Each option reports its own button id in arg1, both for DAY_OPTIONS and for
        // CHARGE_TYPES.
        ChoicePopup.show(activity, anchor, "Days", ChoicePopup.DAY_OPTIONS, callback);
        tap(R.id.btn_numOfWeeks_3w);
        assertEquals(R.id.btn_numOfWeeks_3w, answer.arg1);

        ChoicePopup.show(activity, anchor, "?", ChoicePopup.CHARGE_TYPES, callback);
        tap(R.id.btn_resChargePerDayAndPerson_dds);
        assertEquals(R.id.btn_resChargePerDayAndPerson_dds, answer.arg1);
    }

    @Test
    public void textInputAnswersOnlyOk() {
        DialogUtils.showTextInput(activity, anchor, "Password", "old", callback);
        // Cancel sends nothing, so answer stays null.
        tap(R.id.cancel_btn);
        assertNull(answer);

        DialogUtils.showInputDialog(activity, anchor, "Folder", "old", callback);
        ((EditText) popup().getContentView().findViewById(R.id.text_input_et)).setText("new");
        tap(R.id.ok_btn);
        assertEquals(R.id.ok_btn, answer.arg1);
        assertEquals("new", answer.obj);
    }

    @Test
    public void resourcePickerListsResourcesWithoutSeparatorsAndReportsTheId() {
        DatabaseHelper db = new DatabaseHelper(activity);
        ContentValues room = new ContentValues();
        room.put(activity.getString(R.string.tc_res_shortName), "Room A");
        long roomId = ResourceDao.insertResource(room, activity, db);
        ContentValues separator = new ContentValues();
        separator.put(activity.getString(R.string.tc_res_shortName), "Upstairs");
        // Marked as a group separator, so this row must not appear in the picker.
        separator.put(activity.getString(R.string.tc_res_isGroupSeparator), 1);
        ResourceDao.insertResource(separator, activity, db);

        CopyPicker.pickResource(activity, anchor, db, callback);
        ViewGroup list = (ViewGroup) popup().getContentView().findViewById(R.id.items_list_ll);
        // Only one child: the separator row is left out and no divider views are added between
        // entries.
        assertEquals(1, list.getChildCount());
        Button item = (Button) list.getChildAt(0);
        assertEquals("Room A", item.getText().toString());
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clicked entry reports the resource row id as a Long in obj.
        assertEquals(Long.valueOf(roomId), answer.obj);
        db.close();
    }

    @Test
    public void employeePickerOffersAllAndTheEnabledEmployees() {
        DatabaseHelper db = new DatabaseHelper(activity);
        String[] names = {"Ann", "Bob"};
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues e = new ContentValues();
            e.put(activity.getString(R.string.tc_emp_label), names[i]);
            // Ann is enabled and Bob is not.
            e.put(activity.getString(R.string.tc_emp_enabled), i == 0 ? 1 : 0);
            ids[i] = EmployeeDb.insert(e, activity, db);
        }
        EmployeePicker.show(activity, db, anchor, "Employees", true, callback);
        ViewGroup list = (ViewGroup) popup().getContentView().findViewById(R.id.items_list_ll);
        // The list holds the All entry first and then Ann; disabled Bob is left out.
        assertEquals(2, list.getChildCount());
        assertEquals(activity.getString(R.string.text_All), ((Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking Ann reports her employee id.
        assertEquals(Long.valueOf(ids[0]), answer.obj);
        db.close();
    }
}
