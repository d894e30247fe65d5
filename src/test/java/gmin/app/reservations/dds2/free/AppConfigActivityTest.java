/*
 * Drives AppConfigActivity through its buttons, popups, dialogs and sub-screens and checks what
 * lands in the config table, the shared preferences, the group order and the reservation rows.
 * Each test opens the screen with AsyncTask work run inline, so loading finishes inside setup.
 * Sub-screens are built from the intents the screen started, and their results are fed back by
 * hand; backup and restore go through document-picker intents answered with real files. The
 * DatabaseHelper field is a separate connection that sets up and inspects rows, and it is closed
 * after each test.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.GroupColorRepository;
import app.booking.ReservationQueries;
import app.booking.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own controller and helper.
     */
    private final ActivityController<AppConfigActivity> controller = Robolectric.buildActivity(AppConfigActivity.class);
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        db.close();
    }

    private AppConfigActivity open() {
        // Runnable::run makes AsyncTask work execute on the calling thread, so work started during
        // setup finishes before the screen is returned.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return controller.setup().get();
    }

    /**
     * Reads the stored config value for the key named by the given string resource.
     */
    private String config(int key) {
        return DatabaseInitializer.readConfigValue(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(key));
    }

    /**
     * The hour button starts TimePickerDlgAct; the picker is built from that intent, its hour is
     * set, and its result is passed back to the screen.
     */
    private void pickHour(Activity act, int button, int hour) {
        act.findViewById(button).performClick();
        Intent start = shadowOf(act).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(TimePickerDlgAct.class, start).setup().get();
        ((NumberPicker) picker.findViewById(R.id.hour_np)).setValue(hour);
        picker.findViewById(R.id.ok_btn).performClick();
        shadowOf(act).receiveResult(start, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Taps the button, then the option with the given view id inside the popup it opened, and
     * idles so the option's handlers run.
     */
    private void choose(Activity act, int button, int option) {
        act.findViewById(button).performClick();
        shadowOf(act.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hoursDaysShownAndKeepPeriodAreStoredOnOk() {
        AppConfigActivity act = open();
        pickHour(act, R.id.from_hr, 7);
        pickHour(act, R.id.to_hr, 20);
        // A choice of three weeks is stored as "21" days, and a one-month keep period is stored as
        // "MONTH".
        choose(act, R.id.numOfViewDays_btn, R.id.btn_numOfWeeks_3w);
        choose(act, R.id.deleteAfter_btn, R.id.btn_deleteAfter_1m);
        assertEquals(act.getString(R.string.text_3weeks), ((Button) act.findViewById(R.id.numOfViewDays_btn)).getText().toString());
        // The values are written to the config table only on OK, which the reads that follow
        // check.
        act.findViewById(R.id.ok_btn).performClick();

        assertEquals("7", config(R.string.appParam_showFromHour));
        assertEquals("20", config(R.string.appParam_showToHour));
        assertEquals("21", config(R.string.app_cfg_param_numDaysOnMainView));
        assertEquals("MONTH", config(R.string.app_cfg_param_keep_days));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void anUnreadableStartHourIsStoredInRangeLikeTheEndHour() {
        // "x" cannot be read as an hour; after OK the stored start hour is "8" and the end hour
        // reads "18".
        DatabaseInitializer.updateConfigValue(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.appParam_showFromHour), "x");
        open().findViewById(R.id.ok_btn).performClick();
        assertEquals("8", config(R.string.appParam_showFromHour));
        assertEquals("18", config(R.string.appParam_showToHour));
    }

    @Test
    public void theThemeSwitchIsStoredAndTheScreenComesBackInIt() {
        AppConfigActivity act = open();
        act.findViewById(R.id.uiThemeSel_btn).performClick();
        // Item 0 of the theme dialog is expected to be the dark theme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ThemeUtils.THEME_DARK, ThemeUtils.getThemeIndex(act));
        // The label is read through the controller, which refers to whichever activity it holds
        // after idling.
        assertEquals(act.getString(R.string.text_theme_dark),
                ((Button) controller.get().findViewById(R.id.uiThemeSel_btn)).getText().toString());
    }

    @Test
    public void afterTheGroupOrderTheDefaultGroupStaysTheSameGroup() {
        AppConfigActivity act = open();
        act.findViewById(R.id.sort_groups_btn).performClick();
        Intent order = shadowOf(act).getNextStartedActivity();
        Activity sort = Robolectric.buildActivity(SetGrpListPositionAct.class, order).setup().get();
        // One move down is made on the ordering screen, which is then left without a result.
        sort.findViewById(R.id.down_btn).performClick();
        // left with Back
        shadowOf(act).receiveResult(order, Activity.RESULT_CANCELED, null);
        act.findViewById(R.id.ok_btn).performClick();
        // After OK on the config screen the first group must still be Group 1, so the move left
        // with Back does not change which group comes first.
        assertEquals("Group 1", GroupColorRepository.getFirstGroup(act, db).getAsString(act.getString(R.string.tc_servant_surname)));
    }

    @Test
    public void anEditedTemplateIsShownOnItsButton() {
        AppConfigActivity act = open();
        act.findViewById(R.id.msg_ext_pattern_btn).performClick();
        Intent edit = shadowOf(act).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(EditMessageTemplatesAct.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.tpl_text_et)).setText("See you [date], [name]");
        editor.findViewById(R.id.ok_btn).performClick();
        // Only the editor's result code is passed back, and the button must still show the saved
        // template.
        shadowOf(act).receiveResult(edit, shadowOf(editor).getResultCode(), null);

        assertEquals("See you [date], [name]", config(R.string.appCfg_msgExtTemplate));
        assertEquals("See you [date], [name]", ((Button) act.findViewById(R.id.msg_ext_pattern_btn)).getText().toString());
    }

    @Test
    public void theBackupPasswordIsStoredInThePreferencesCutWhenTooLong() {
        AppConfigActivity act = open();
        act.findViewById(R.id.bcp_password_et).performClick();
        android.view.View popup = shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.text_input_et)).setText("0123456789012345678901234567890123456789");
        popup.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String stored = act.getSharedPreferences(act.getPackageName(), Activity.MODE_PRIVATE)
                .getString(act.getString(R.string.appBackupPass_shPrefName), null);
        // Forty characters were typed, and only the first 31 are stored; the field then shows the
        // stored value.
        assertEquals("0123456789012345678901234567890", stored);
        assertEquals(stored, ((android.widget.TextView) act.findViewById(R.id.bcp_password_et)).getText().toString());
    }

    /**
     * A one-hour reservation starting a day ahead, written directly so that the backup has a row
     * to carry.
     */
    private long reserve(Activity act) {
        ContentValues cv = new ContentValues();
        cv.put(act.getString(R.string.tc_reservFromTs), System.currentTimeMillis() + 86400000L);
        cv.put(act.getString(R.string.tc_reservDurMs), 3600000L);
        cv.put(act.getString(R.string.tc_reservation_title), "Court 1");
        return ReservationQueries.insertReservation(cv, act, db);
    }

    private boolean exists(Activity act, long id) {
        return ReservationQueries.getReservationValues(id, act, db).size() > 0;
    }

    /** Restore button: asks for the contacts permissions first, then opens the file picker with the given answer. */
    private void restoreFrom(AppConfigActivity act, Uri file) {
        act.findViewById(R.id.rst_btn).performClick();
        // The restore click first requests the contacts permissions with request code 3892; the
        // grant and the callback are simulated by hand before the file picker opens.
        assertEquals(3892, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        act.onRequestPermissionsResult(3892, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The chosen file comes back as the data of the open-document result.
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBackupThenARestoreBringsBackADeletedReservation() {
        AppConfigActivity act = open();
        long id = reserve(act);

        act.findViewById(R.id.bcp_btn).performClick();
        Intent folderPicker = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderPicker.getAction());
        // A tree URI for the primary:MyBackups folder; the backup is expected as a single file in
        // the MyBackups directory of external storage.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:MyBackups");
        shadowOf(act).receiveResult(folderPicker, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        File[] written = new File(Environment.getExternalStorageDirectory(), "MyBackups").listFiles();
        assertEquals(1, written.length);

        // The row is deleted after the backup, so only the restore can bring it back.
        ReservationQueries.deleteReservation(id, act, db);
        restoreFrom(act, Uri.fromFile(written[0]));
        assertTrue(exists(act, id));

        // After the restore, the screen closes within 400 ms and the next started activity carries
        // rst equal to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(act.isFinishing());
        assertEquals(1, shadowOf(act).getNextStartedActivity().getIntExtra("rst", 0));
    }

    @Test
    public void restoringAFileThatIsNoBackupLeavesTheDataAsItWas() throws Exception {
        AppConfigActivity act = open();
        long id = reserve(act);
        // A plain text file in the app's files directory stands for a file that is not a backup.
        File notABackup = new File(act.getFilesDir(), "notes.txt");
        try (FileWriter w = new FileWriter(notABackup)) {
            w.write("shopping list\nmilk\n");
        }

        restoreFrom(act, Uri.fromFile(notABackup));

        assertTrue(exists(act, id));
        // The failure is reported by a toast with the failed text, and the reservation is still
        // present.
        assertEquals(act.getString(R.string.text_failed), ShadowToast.getTextOfLatestToast());
    }
}
