/*
 * Edits one reservation row or creates a new one through a form. onCreate wires every control and
 * sets default times for a new entry. Each onStart reloads the customers and the stored row, but
 * fills only fields still at their sentinel values, so edits survive a return from a picker
 * activity. Pickers and dialogs report back through Handler.Callback fields or onActivityResult
 * request codes, and each change runs refreshServiceViews, updatePriceSummary and
 * updatePriceBreakdown to keep the price fields in step, plus updateOkButton to disable saving on
 * a conflict. Saving in onOkOrCancel checks prerequisites in turn, updates or inserts the row,
 * sends notices, reschedules alarms and reminders, then finishes with a result.
 */
package gmin.app.reservations.dds2.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.timeline.ActTimeLine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.util.BatteryOptimiser;
import app.booking.AdBannerHelper;
import app.booking.AdFreeCheck;
import app.booking.AdLoader;
import app.booking.AlarmScheduler;
import app.booking.ConfirmDialog;
import app.booking.CopyPicker;
import app.booking.CustomerMessageDialog;
import app.booking.CustomerNameAdapter;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.DbTriggers;
import app.booking.EmployeeDb;
import app.booking.EmployeePicker;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.PaymentUnitsDialog;
import app.booking.PermissionHelper;
import app.booking.PhoneActions;
import app.booking.PriceCalculator;
import app.booking.PriceLine;
import app.booking.ReminderCalculator;
import app.booking.ReservationDateTimeDialog;
import app.booking.ReservationQueries;
import app.booking.ReservationTimer;
import app.booking.ResourceDao;
import app.booking.ResourcePriceDao;
import app.booking.ServantDao;
import app.booking.ServantMap;
import app.booking.ServantSelectDialog;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.TimerDialog;
import app.booking.UserRepository;
import app.booking.WhatsAppSender;
import app.reminder.ClientSmsNotifier;
import app.reminder.EmployeeSmsNotifier;
import app.reminder.ReminderScheduler;
import app.reminder.SmsReminder;
import app.reservation.view.PersonLabel;

/**
 * Most state lives in fields whose sentinel values mean "not loaded yet": -1 for ids, -2 for
 * reminder modes, "-1" for the persons list and "?" for the service list. Several fields are
 * static, so they outlive one instance of the activity and have to be reset before use.
 */
public class AddReservationActivity extends Activity {
    private final Activity activity = this;
    /**
     * Request code for the service selection activity; onActivityResult reads the returned service
     * id list ("svi") under this code.
     */
    private final int svcRequestCode = 43612;
    /**
     * Request code used when ensureReminderPermissions opens the exact-alarm settings screen; on
     * return, onResume runs the permission checks again.
     */
    private final int exactAlarmRequestCode = 43613;
    AutoCompleteTextView customerFilterEdit;
    EditText noteEdit;
    ReservationTimer rtcDurationHelper;
    /**
     * Static, so it outlives any one instance; onCreate sets it from resources before onStart
     * queries the reservation table with it.
     */
    static String reservationTable;
    /**
     * Configuration values loaded in onCreate and again in every onStart. Its useGsm entry hides
     * the SMS reminder controls when it is "N" and is passed to the customer dialog as the GSM
     * flag.
     */
    static ContentValues appConfig;
    private DatabaseHelper dbHelper;
    private final int codeOne = 1;
    private final int codeTwo = 2;
    private DatabaseInitializer settingsStore;
    private AdLoader adLoader;
    /**
     * State of the loaded row, reset to -1 in onCreate and read on every loadReservation call.
     * Compared with APPOINTMENT_STATE_IN_CACHE to grey out the dates and to hold back notices and
     * deletion.
     */
    private static int appointmentState;
    private int initialMode = codeOne;
    /**
     * fromCalendar and fromTime, like toCalendar and toTime, are always changed together and hold
     * milliseconds since the epoch. A null calendar tells loadReservation that the stored times
     * have not been read yet.
     */
    Calendar fromCalendar = null;
    Calendar toCalendar = null;
    long fromTime = -1;
    long toTime = -1;
    boolean defaultTimes = false;
    static long selectedServantId;
    static long pendingServantId;
    /**
     * Customer matched in the search box, or -1. The add button opens the customer list when this
     * is -1 and the box is empty, and the customer editor otherwise.
     */
    static long selectedCustomerId;
    /**
     * Customer whose name onStart writes into the search box once before resetting this to -1;
     * onCreate starts it at -1.
     */
    private long pendingCustomerId;
    /**
     * Employee for the reservation; -1 means none. With -1, saving opens the employee picker
     * instead, and updateOkButton returns false without running the conflict check.
     */
    private static long employeeId = -1;
    /**
     * Group id written to the reservation. It stays -1 until loadReservation reads it from the row
     * or falls back to ServantDao.getDefaultServantId.
     */
    private static long servantId = -1;
    /**
     * Id-to-name maps. customerNames feeds the search box and is cleared and refilled by each
     * loadCustomers call.
     */
    private static ServantMap<Long, String> servantNames = new ServantMap<Long, String>();
    private static ServantMap<Long, String> customerNames = new ServantMap<Long, String>();
    static long defaultServantId = -1;
    /**
     * Becomes true once a date, time or duration is changed. It restores the white button colours,
     * sets the row state to APPOINTMENT_STATE_OK on save, and adds the new start date to the
     * result intent.
     */
    static boolean dateChanged = false;
    /**
     * Reminder modes. -2 means not yet read, so loadReservation takes the stored value. -1 means
     * no reminder, which skips the permission checks. Other values come from the pickers through
     * msg.arg1 or from the configured defaults.
     */
    int    reminderMode = -2;
    int smsReminderMode = -2;
    private static ArrayAdapter<String> customerAdapter;
    private static String[] customerNameList;
    /**
     * Resource of the reservation, first taken from the srvc_id intent extra. -1 blocks saving and
     * opens the resource picker instead.
     */
    static long resourceId = -1;
    private ArrayAdapter<CharSequence> spinnerAdapter = null;
    /**
     * Row id being edited, or -1 for a new reservation; read once in onCreate from the
     * appointment_db_id extra.
     */
    private static long appointmentId;
    /**
     * Formatted start date and time, put into outgoing message templates in place of the date
     * placeholder.
     */
    String dateLabel = "";
    /**
     * Comma-separated customer ids such as "3,7,12". "-1" means not yet loaded, so loadReservation
     * replaces it with the stored list. Adding a customer appends ",id" unless the string is
     * empty, in which case the bare id is used.
     */
    String personIds = "-1";
    /**
     * "?" means not yet loaded, so loadReservation replaces it with the stored list. onOkOrCancel
     * leaves the column out of the save while the value is still "?".
     */
    String serviceIds = "?";
    /**
     * Chosen resource price row, or -1 for none. Picking a different resource sets it back to -1.
     */
    long priceId = -1;
    /**
     * serviceTotal is the sum of the service lines from refreshServiceViews, and chargeTotal is
     * the resource price from updatePriceSummary. updatePriceBreakdown shows both values and their
     * sum.
     */
    double serviceTotal = 0;
    double chargeTotal = 0;
    /**
     * With matchCode, the total field is filled from the calculated sum. otherCode, set by typing
     * a total or by a stored unit other than the default, leaves the total to the user.
     */
    int priceEditable = PaymentUnitsDialog.matchCode;
    /**
     * Raised just before code writes the total field. The field's text watcher then treats the
     * change as automatic and clears the flag instead of switching to manual pricing.
     */
    boolean priceAutoFilled = false;
    /**
     * Created during field initialisation on the UI thread, so the runnables posted to it run on
     * that thread after the current event.
     */
    private final Handler handler=new Handler();
    /**
     * Person row clicked last. onRequestPermissionsResult clicks it again once permissions are
     * granted, which reopens its dialog.
     */
    private LinearLayout selectedPersonView = null;
    /**
     * Row whose timer fields the timer dialog and ReservationTimer use: the reservation itself
     * when editing, or the placeholder row with _id 0 for a new reservation.
     */
    long rtcId = 0;
    /**
     * Values as first loaded. onOkOrCancel compares them with the current ones to decide on
     * notices and on rescheduling alarms. Each is set only while it is still null, so later
     * onStart calls keep the first snapshot.
     */
    private Long originalFromTime = null;
    private Long originalToTime = null;
    private Integer originalState = null;
    private Long originalResourceId = null;
    private Long originalServantId = null;
    private Long originalEmployeeId = null;

    private AdView adView;

    /**
     * Returns 1 when it has sent the user elsewhere (a settings screen, a runtime permission
     * request or a dialog) and the save must stop. Returns 0 when both reminders are off or every
     * check passes. Each early return hides the progress overlay so the form is usable again.
     * onResume calls this again after the user comes back.
     */
    private int ensureReminderPermissions() {
        if (reminderMode == -1 && smsReminderMode == -1) {
            return 0;
        }
        // From API 31 (VERSION_CODES.S) the user must allow exact alarms; if that is not allowed,
        // the exact-alarm settings screen is opened for this package's uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) this.activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent permissionIntent = new Intent();
                permissionIntent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    // Any exception while hiding the overlay is ignored, so the redirect below
                    // still happens.
                    this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {}
                startActivityForResult(permissionIntent, exactAlarmRequestCode);
                return 1;
            }
        }
        // The notification checks apply only to the plain reminder; an SMS-only reminder skips
        // them.
        if (reminderMode != -1) {
            // On API 33 and up, a true result from PermissionHelper.requestPermissions means a
            // runtime request is under way, so the save waits for the user's answer.
            if (Build.VERSION.SDK_INT >= 33) {
                if (true == PermissionHelper.requestPermissions(this, handler, 6)) {
                    try {
                        this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception e) {}
                    return 1;
                }
            }
            // Opens the app's notification settings when notifications are switched off for the
            // app; onResume repeats the checks after the user returns.
            if (!NotificationManagerCompat.from(this.activity).areNotificationsEnabled()) {
                try {
                    this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {}
                Intent permissionIntent = new Intent();
                permissionIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                permissionIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(permissionIntent, 9999);
                return 1;
            }
        }
        // Any active reminder requires the battery-optimisation exemption. The dialog's callback
        // opens the matching settings screen through BatteryOptimiser.
        BatteryOptimiser batteryOptimiser = new BatteryOptimiser();
        if (!batteryOptimiser.isIgnoringOptimisations(activity)) {
            ThemeUtils.showDialog(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    batteryOptimiser.openSettings(activity);
                    return false;
                }
            });
            try {
                this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
            } catch (Exception e) {}
            return 1;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent permintAlrmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                try {
                    this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {}
                activity.startActivity(permintAlrmIntent);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns true only when ReservationQueries reports a conflict for the current times, resource
     * and employee, after disabling the OK button and dimming it to alpha 0.7. With no employee or
     * no resource it returns false and leaves the button as it is. Requires both calendars to be
     * set; the row's own appointmentId is passed along.
     */
    private boolean updateOkButton() {
        if (employeeId == -1) {
            return false;
        }
        if (resourceId == -1) {
            return false;
        }
        if (ReservationQueries.CONFLICT_NONE != ReservationQueries.checkReservationConflict(activity, dbHelper, appointmentId, fromCalendar.getTimeInMillis(), toCalendar.getTimeInMillis(), resourceId, employeeId)) {
            findViewById(R.id.ok_btn).setEnabled(false);
            findViewById(R.id.ok_btn).setAlpha(0.7f);
            return true;
        } else {
            findViewById(R.id.ok_btn).setEnabled(true);
            findViewById(R.id.ok_btn).setAlpha(1.0f);
            return false;
        }
    }


    /**
     * Sets the timer start and duration fields of the placeholder row to 0. Runs only for a new
     * reservation (appointmentId below 0): once at save time, after the values were copied into
     * the new row, and again from onDestroy.
     */
    private void persistRtcDuration() {
        if (appointmentId >= 0) {
            return;
        }
        ContentValues timerFields = new ContentValues();
        timerFields.put(getString(R.string.tc_rsv_rtc_start_ts), 0);
        timerFields.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);
        // Triggers are switched off (0) for this single write and switched on again (1) right
        // after it.
        DbTriggers.setTriggersEnabled(activity, dbHelper, 0);
        ReservationQueries.updateReservation(rtcId, timerFields, activity, dbHelper);
        DbTriggers.setTriggersEnabled(activity, dbHelper, 1);
    }

    /**
     * Makes sure a row with _id 0 exists to hold the timer for an unsaved reservation. rtcId
     * starts at 0. When the row is missing, it is inserted with only _id set, and rtcId takes the
     * id that insertReservation returns.
     */
    private void createRtcPlaceholder() {
        this.rtcId = 0;
        ContentValues rtcRow = ReservationQueries.getReservationValues(0, activity, dbHelper);
        // A null result and an empty result both mean the row is missing; the null case first gets
        // a fresh ContentValues.
        if (rtcRow == null || rtcRow.size() == 0) {
            if (rtcRow == null) {
                rtcRow = new ContentValues();
            }
            rtcRow.clear();
            rtcRow.put("_id", 0);
            DbTriggers.setTriggersEnabled(activity, dbHelper, 0);
            this.rtcId = ReservationQueries.insertReservation(rtcRow, activity, dbHelper);
            DbTriggers.setTriggersEnabled(activity, dbHelper, 1);
        }
    }

    /**
     * Returns the first non-empty token of the configured payment units, split on commas and
     * spaces. Returns the string resource default when the setting is null or empty. Example: "
     * ,EUR,USD" splits into "", "", "EUR", "USD" and gives "EUR".
     */
    private String getDefaultPayUnit() {
        String defaultUnit = this.activity.getString(R.string.text_defaultPayUnit);
        String readConfigValue = DatabaseInitializer.readConfigValue(this.activity, this.activity.getString(R.string.appCfg_paymentUnits));
        if (readConfigValue == null || readConfigValue.isEmpty()) {
            return defaultUnit;
        }
        for (String str : readConfigValue.split("[,\\ ]")) {
            if (!str.isEmpty()) {
                return str;
            }
        }
        return defaultUnit;
    }

    /**
     * Fills the autocomplete box from customerNames, storing trimmed names in customerNameList in
     * map order, and installs the selection and typing listeners. Returns at once when there are
     * no customers, so the box keeps whatever adapter it had before.
     */
    private void setupCustomerSearch() {
        if (customerNames.isEmpty()) {
            return;
        }
        customerNameList = new String[customerNames.size()];
        int i = 0;
        for (String customerName: customerNames.values()) {
            customerNameList[i] = customerName.trim();
            i++;
        }
        this.customerFilterEdit = (AutoCompleteTextView)findViewById(R.id.cu_filter_edit);
        customerAdapter = new CustomerNameAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNameList, customerNames);
        this.customerFilterEdit.setAdapter(customerAdapter);
        // Picking a suggestion adds that customer to personIds once. Then, in a posted runnable,
        // it clears the box, redraws the persons list and hides the keyboard.
        this.customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matching is on the trimmed name text. The loop does not stop at the first hit,
                // so every customer whose trimmed name equals the chosen text is added.
                for (Map.Entry<Long, String> customer : customerNames.entrySet()) {
                    if (customerAdapter.getItem(position).equals(customer.getValue().trim())) {
                        selectedCustomerId = customer.getKey();
                        // parseIdList keeps an id from being added twice. An empty list gets the
                        // bare id; otherwise ",id" is appended, so "4" becomes "4,9".
                        if (!ReservationQueries.parseIdList(personIds).contains(selectedCustomerId)) {
                            if (personIds.length() == 0) {
                                personIds = "" + selectedCustomerId;
                            } else {
                                personIds += ("," + selectedCustomerId);
                            }
                        }
                        // Posted to the handler, so it runs after this click callback has
                        // returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the text fires the TextWatcher below, which also resets
                                // selectedCustomerId and the add button icon.
                                selectedCustomerId = -1;
                                customerFilterEdit.setText("");
                                populatePersonsList(personIds);
                                InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(),0);
                                customerFilterEdit.clearFocus();
                            }
                        });
                    }
                }
            }
        });
        this.customerFilterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit drops the earlier match; afterTextChanged may set it again.
                selectedCustomerId = -1;
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Compares the trimmed text with each trimmed name and keeps the first exact
                // match. The add button then shows one of three icons: empty text gives the
                // customer-list icon, unmatched text the add-customer icon, and a match the edit
                // icon. On a match, the keyboard is also closed.
                long foundCustomerId = -1;
                String text = customerFilterEdit.getText().toString();
                if (text == null) {
                    return;
                }
                text = text.trim();
                for (Map.Entry<Long, String> customer : customerNames.entrySet()) {
                    if (text.equals(customer.getValue().trim())) {
                        foundCustomerId = customer.getKey();
                        break;
                    }
                }
                if (foundCustomerId == -1 && text.isEmpty()) {
                    ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeDrawable(activity, R.attr.ic_customers_form_btn));
                } else {
                    if (foundCustomerId == -1 && !text.isEmpty()) {
                        ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeDrawable(activity, R.attr.ic_customer_add_form_btn));
                    } else {
                        ((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(ThemeUtils.getThemeDrawable(activity, R.attr.formBtnEditIco));
                        selectedCustomerId = foundCustomerId;
                        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(customerFilterEdit.getWindowToken(),0);
                        customerFilterEdit.clearFocus();
                    }
                }
            }
        });
    }

    /**
     * Writes stored amounts into the price fields, but only into fields that are empty, so text
     * already there survives repeated onStart calls. Whole numbers get no decimals and others get
     * two: 120.0 shows "120" and 12.5 shows "12.50". Ends with updatePaymentRemainder so the rest
     * amount follows.
     */
    private void fillPriceFields(double total, double discount, double advance, double deposit) {
        String text4;
        String text5;
        if (((EditText)findViewById(R.id.pricetotal_value_et)).getText().toString() == null || ((EditText)findViewById(R.id.pricetotal_value_et)).getText().toString().isEmpty()) {
            // priceAutoFilled is raised before setText so the total field's watcher treats this
            // write as automatic.
            String text6 = (total%1.0)!=0 ? "%.2f" : "%.0f";
            priceAutoFilled = true;
            ((EditText)findViewById(R.id.pricetotal_value_et)).setText(String.format(text6, new Object[]{Double.valueOf(total)}));
        }
        // The discount is written only when it is non-zero and the field is empty; a typed or
        // stored discount already in the field is kept, and an empty field clears its label.
        if (discount != 0 && (((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString() == null || ((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty())) {
            String text7 = (discount%1.0)!=0 ? "%.2f" : "%.0f";
            ((EditText)findViewById(R.id.paydiscount_value_et)).setText(String.format(text7, new Object[]{Double.valueOf(discount)}));
            // The percent label is one decimal when fractional: 15 off 60 gives "25%" and 10 off
            // 30 gives "33.3%". With a zero total, the double division yields Infinity rather than
            // an exception.
            double percent = (discount * 100) / total;
            String text8 = (percent%1.0)!=0 ? "%.1f" : "%.0f";
            ((TextView)findViewById(R.id.paydiscount_units_tv)).setText(String.format(text8, new Object[]{Double.valueOf(percent)}) + "%");
        } else if (((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
            ((EditText)findViewById(R.id.paydiscount_value_et)).setText("");
            ((TextView)findViewById(R.id.paydiscount_units_tv)).setText("");
        }
        // Advance and deposit follow the same rule as the total: each is filled only when empty,
        // and whole values get no decimals.
        if (((EditText)findViewById(R.id.payadvance_value_et)).getText().toString() == null || ((EditText)findViewById(R.id.payadvance_value_et)).getText().toString().isEmpty()) {
            if ((advance%1.0)!=0) {
                text5 = "%.2f";
            } else {
                text5 = "%.0f";
            }
            String str8 = text5;
            ((EditText)findViewById(R.id.payadvance_value_et)).setText(String.format(str8, new Object[]{Double.valueOf(advance)}));
        }
        if (((EditText)findViewById(R.id.paydeposit_value_et)).getText().toString() == null || ((EditText)findViewById(R.id.paydeposit_value_et)).getText().toString().isEmpty()) {
            if ((deposit%1.0)!=0) {
                text4 = "%.2f";
            } else {
                text4 = "%.0f";
            }
            String str9 = text4;
            ((EditText)findViewById(R.id.paydeposit_value_et)).setText(String.format(str9, new Object[]{Double.valueOf(deposit)}));
        }
        updatePaymentRemainder();
    }

    @SuppressLint("Range")
    private boolean loadCustomers() {
        new ServantMap<Long, String>();
        String tableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] columns = {"_id", getApplicationContext().getResources().getString(R.string.tc_user_name), getApplicationContext().getResources().getString(R.string.tc_user_surname)};
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, null, null, null, null, null, null);
        customerNames.clear();
        customerNames.setSelectedId(-1L);
        if (cursor != null && cursor.moveToFirst()) {
            new Long(0L);
            do {
                // Labels are the surname, one space, then the name; the search box matches on this
                // exact text after trimming.
                String customer_name = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname))) + " " +
                        cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name)));
                customerNames.put(cursor.getLong(cursor.getColumnIndex("_id")), customer_name);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        setupCustomerSearch();
        return true;
    }

    @SuppressLint("Range")
    private void loadReservation(long appointmentID) {
        Resources resources = getApplicationContext().getResources();
        String[] columns = {resources.getString(R.string.tc_reservFromTs), resources.getString(R.string.tc_reservDurMs),
                resources.getString(R.string.tc_reservation_user_id), resources.getString(R.string.tc_reservation_note),
                resources.getString(R.string.tc_reservation_state), resources.getString(R.string.tc_reservation_srvc_id),
                getResources().getString(R.string.tc_reminder_mode), getResources().getString(R.string.tc_sms_reminder_mode),
                getResources().getString(R.string.tc_rsv_progress_note), getResources().getString(R.string.tc_reservation_title),
                getResources().getString(R.string.tc_rsv_persons_list), getResources().getString(R.string.tc_rsv_group_dbId),
                getResources().getString(R.string.tc_rsv_paymentUnit), getResources().getString(R.string.tc_rsv_paymentTotal),
                getResources().getString(R.string.tc_rsv_paymentDiscount), getResources().getString(R.string.tc_rsv_paymentAdvance),
                getResources().getString(R.string.tc_rsv_paymentDeposit), getResources().getString(R.string.tc_rsv_srvcs),
                getResources().getString(R.string.tc_rsv_res_price_id), getResources().getString(R.string.tc_rsv_price_editable),
                getResources().getString(R.string.tc_rsv_emp_id), getResources().getString(R.string.tc_rsv_adults_cnt),
                getResources().getString(R.string.tc_rsv_children_cnt)};
        String selection = "_id = ?";
        String[] selectionArgs = {"" + appointmentID};
        Cursor cursor = dbHelper.getReadableDatabase().query(reservationTable, columns, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The state is read on every call, unlike most other columns, which are taken only
            // when still unset.
            appointmentState = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_state)));
            if (originalState == null) {
                originalState = new Integer(appointmentState);
            }
            // The employee and resource snapshots are taken only when the value comes from the
            // row. For a new reservation no row exists, so they stay null.
            if (employeeId == -1) {
                employeeId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_emp_id)));
                if (originalEmployeeId == null) {
                    originalEmployeeId = new Long(employeeId);
                }
            }
            if (servantId == -1) {
                servantId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_group_dbId)));
            }
            // fromTime must be read first, since toTime is fromTime plus the stored duration. A
            // start of 36,000,000 ms with a duration of 5,400,000 ms gives toTime 41,400,000.
            if (fromCalendar == null) {
                fromTime = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservFromTs)));
                fromCalendar = Calendar.getInstance();
                fromCalendar.setTimeInMillis(fromTime);
                if (originalFromTime == null) {
                    originalFromTime = new Long(fromTime);
                }
            }
            if (toCalendar == null) {
                long duration = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservDurMs)));
                toTime = fromTime + duration;
                toCalendar = Calendar.getInstance();
                toCalendar.setTimeInMillis(toTime);
                if (originalToTime == null) {
                    originalToTime = new Long(toTime);
                }
            }
            dateLabel = TimeFormat.formatDateTime(this.activity, fromCalendar);
            if (((EditText)findViewById(R.id.title_edit)).getText().toString().trim().length() == 0) {
                ((EditText)findViewById(R.id.title_edit)).setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_title))));
            }
            // -2 means not yet read; a mode chosen in the picker before onStart runs again is
            // kept.
            if (reminderMode == -2) {
                reminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, reminderMode));
            updateReminderIcon();
            if (smsReminderMode == -2) {
                smsReminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, smsReminderMode));
            createSmsReminderIcon();
            if (resourceId == -1) {
                resourceId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_srvc_id)));
                if (originalResourceId == null) {
                    originalResourceId = new Long(resourceId);
                }
            }
            if (noteEdit.getText().toString().trim().length() == 0) {
                noteEdit.setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_note))));
            }
            if (((EditText)findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0) {
                ((EditText)findViewById(R.id.progress_edit)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note))));
            }
            // priceEditable is always taken from the row. It is then forced to otherCode when the
            // trimmed stored unit differs from the trimmed default unit, which stops the
            // calculated sum from replacing the stored total. An empty stored unit means the
            // default unit.
            priceEditable = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_price_editable)));
            String unit = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentUnit)));
            if (unit.isEmpty()) {
                unit = getDefaultPayUnit();
            } else if (!unit.trim().equals(getDefaultPayUnit().trim())) {
                priceEditable = PaymentUnitsDialog.otherCode;
            }
            // setPriceUnit runs updatePriceBreakdown first. In automatic mode with the default
            // unit, that fills the total field, so fillPriceFields leaves the total alone and the
            // later recalculations set it from the computed sum.
            setPriceUnit(unit);
            fillPriceFields(cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentTotal))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDiscount))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentAdvance))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDeposit)))
                    );
            // Persons and the adult and child counts are read together, and only on the first
            // load. A stored count of 0 shows as an empty field, which every parser in this class
            // reads back as 0.
            if (personIds.equals("-1")) {
                personIds = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_persons_list)));
                if (cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt))) == 0) {
                    ((EditText)this.findViewById(R.id.adults_value_et)).setText("");
                } else {
                    ((EditText) this.findViewById(R.id.adults_value_et)).setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt))));
                }
                if (cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt))) == 0) {
                    ((EditText) this.findViewById(R.id.children_value_et)).setText("");
                } else {
                    ((EditText) this.findViewById(R.id.children_value_et)).setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt))));
                }
            }
            if (serviceIds.equals("?")) {
                serviceIds = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
            }
            if (priceId == -1) {
                priceId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_res_price_id)));
            }
        } else {
            // No row: the default unit and zero amounts are filled in, and the discount field
            // stays empty.
            setPriceUnit(getDefaultPayUnit());
            fillPriceFields(0, 0, 0, 0);
        }
        updatePaymentRemainder();
        updateResourceButton();
        // New or non-cached reservations get white date buttons and header. A cached reservation
        // gets grey buttons and a yellow header wrapped in "**". The employee and resource
        // callbacks and updateDateTimeButtons look for that marker until dateChanged becomes true.
        if (appointmentID == -1L || appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            ((Button) this.findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) this.findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textWhiteColor));
            // An unloaded service list becomes empty, so saving a new reservation writes an empty
            // list instead of leaving the column out.
            if (this.serviceIds.equals("?")) {
                this.serviceIds = "";
            }
            this.dateLabel = TimeFormat.formatDateTime(this.activity, this.fromCalendar);
        } else {
            ((Button) this.findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((Button) this.findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((Button) this.findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((Button) this.findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((Button) this.findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            ((TextView) this.findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textYellowColor));
            ((TextView) this.findViewById(R.id.hdr_label)).setText("** " + ((TextView) this.findViewById(R.id.hdr_label)).getText() + " **");
        }
        if (!personIds.equals("-1")) {
            populatePersonsList(personIds);
        }
        // Without a stored group, the default group from ServantDao is used.
        if (servantId == -1) {
            servantId = ServantDao.getDefaultServantId(activity);
        }
        setEmployee(employeeId);
        setServant(servantId);
        if (originalServantId == null) {
            originalServantId = new Long(servantId);
        }
        // Recalculation runs after all inputs are loaded: services first, then the resource price.
        // Each of the two ends in updatePriceBreakdown.
        refreshServiceViews();
        updatePriceSummary(priceId);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Rebuilds the service lines from PriceCalculator for the current service ids, duration and
     * head counts, adds every non-summary line to serviceTotal, then refreshes the breakdown. It
     * is skipped entirely when the end is not after the start, which leaves the old lines and
     * total in place. Blank count fields count as 0.
     */
    private void refreshServiceViews() {
        if (toTime-fromTime <= 0) {
            return;
        }
        String adultsStr = ((EditText)findViewById(R.id.adults_value_et)).getText().toString();
        int adultsNo = 0;
        if (adultsStr != null && !adultsStr.isEmpty()) {
            adultsNo = Integer.parseInt(adultsStr);
        }
        String childrenStr = ((EditText)findViewById(R.id.children_value_et)).getText().toString();
        int childrenNo = 0;
        if (childrenStr != null && !childrenStr.isEmpty()) {
            childrenNo = Integer.parseInt(childrenStr);
        }
        PriceCalculator priceCalculator = new PriceCalculator();
        ((LinearLayout)findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
        // The list is cleared just above and the total reset here, so repeated calls neither
        // duplicate lines nor add twice.
        serviceTotal = 0;
        for (PriceLine priceLine2 : priceCalculator.buildPriceLines(this.activity, this.dbHelper, this.serviceIds, this.toTime - this.fromTime, adultsNo, childrenNo)) {
            // "S00R00U00N" marks the summary line
            if (priceLine2.getName().equals("S00R00U00N")) {
                TextView labelText_sum = new TextView(this.activity);
                ThemeUtils.applyStyle(this.activity, labelText_sum, R.style.dataForm_labelStyle);
                labelText_sum.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textColor_r2));
                labelText_sum.setSingleLine();
                labelText_sum.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                labelText_sum.setText(getString(R.string.text_SumC) + "  " + priceLine2.getDescription());
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(labelText_sum);
            } else {
                // Each ordinary line adds its amount and appears as a name row and a description
                // row; the summary line adds nothing to the total.
                serviceTotal += priceLine2.getAmount();
                TextView labelText = new TextView(this.activity);
                ThemeUtils.applyStyle(this.activity, labelText, R.style.dataForm_labelStyle);
                labelText.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textWhiteColor));
                labelText.setSingleLine();
                labelText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                labelText.setText(priceLine2.getName());
                TextView valueText = new TextView(this.activity);
                ThemeUtils.applyStyle(this.activity, valueText, R.style.dataForm_labelStyle);
                valueText.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textWhiteColor));
                valueText.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                valueText.setText(priceLine2.getDescription());
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(labelText);
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(valueText);
            }
        }
        updatePriceBreakdown("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (0 == PermissionHelper.onPermissionsResult(this, new Handler(),
                requestCode, permissions, grantResults)){
            if (requestCode == 3894) {
                return;
            }
            if (selectedPersonView != null) {
                selectedPersonView.performClick();
                selectedPersonView = null;
            }
        } else {
            if (requestCode == 3894 && Build.VERSION.SDK_INT >= 33) {
                Intent permissionIntent = new Intent();
                permissionIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                permissionIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(permissionIntent, 9999);

            }
        }
    }

    /**
     * Recomputes chargeTotal for price row priceId and shows the working and the sum. priceId is
     * stored first, even when it is -1 or unknown. In those cases, and when the resource is
     * missing, both texts are cleared and hidden, chargeTotal keeps its previous value and the
     * breakdown is not refreshed.
     */
    private void updatePriceSummary(long priceId) {
        this.priceId = priceId;
        // The unit symbol is the first token of the trimmed configured units, with a leading
        // space: "EUR, USD" gives " EUR".
        String unitSymbol = " " + DatabaseInitializer.readConfigValue(this.activity, this.activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        ContentValues priceValues =  ResourcePriceDao.getPriceValues(priceId, this.activity, this.dbHelper);
        if (this.priceId == -1 || priceValues == null || priceValues.size() == 0) {
            ((TextView) this.activity.findViewById(R.id.res_price_summary_tv)).setText("");
            this.activity.findViewById(R.id.res_price_summary_tv).setVisibility(View.GONE);
            ((TextView) this.activity.findViewById(R.id.res_price_calc_result_tv)).setText("");
            this.activity.findViewById(R.id.res_price_calc_result_tv).setVisibility(View.GONE);
            return;
        }
        ContentValues resourceValues = ResourceDao.getResourceValues(resourceId, this.activity, this.dbHelper);
        if (resourceValues == null || resourceValues.size() == 0) {
            ((TextView) this.activity.findViewById(R.id.res_price_summary_tv)).setText("");
            this.activity.findViewById(R.id.res_price_summary_tv).setVisibility(View.GONE);
            ((TextView) this.activity.findViewById(R.id.res_price_calc_result_tv)).setText("");
            this.activity.findViewById(R.id.res_price_calc_result_tv).setVisibility(View.GONE);
            return;
        }
        int childDiscount = resourceValues.getAsInteger(getString(R.string.tc_res_child_discount));
        String priceName = priceValues.getAsString(this.activity.getString(R.string.tc_rp_name));
        double price = priceValues.getAsDouble(this.activity.getString(R.string.tc_rp_price));
        // The child price applies the resource's child discount percent: price 50 with discount 20
        // gives 50 * 80 / 100 = 40.
        double priceChild = price * ((double) (100 - childDiscount) / 100.0d);
        int priceUnits = priceValues.getAsInteger(this.activity.getString(R.string.tc_rp_charge_type));
        String adultsStr = ((EditText)findViewById(R.id.adults_value_et)).getText().toString();
        int adultsNo = 0;
        if (adultsStr != null && !adultsStr.isEmpty()) {
            adultsNo = Integer.parseInt(adultsStr);
        }
        String childrenStr = ((EditText)findViewById(R.id.children_value_et)).getText().toString();
        int childrenNo = 0;
        if (childrenStr != null && !childrenStr.isEmpty()) {
            childrenNo = Integer.parseInt(childrenStr);
        }
        this.chargeTotal = 0;
        double calcUnits;
        String calcStr = "( ";
        // charge types -9998 and -9995 count hours, -9997 and -9996 count days
        switch (priceUnits) {
            case -9998:
            case -9995:
                // Hours are not rounded for the charge. 90 minutes give 1.5 units: the text shows
                // "2" because "%.0f" rounds half up, while the charge uses 1.5.
                calcUnits = ((double) (this.toTime - this.fromTime)) / 3600000.0d;
                calcStr = calcStr + String.format("%.0f", Double.valueOf(calcUnits)) + " " + getString(R.string.text_unit_hours);
                break;
            case -9997:
            case -9996:
                // Days are cut down to whole days: 36 hours give 1 and 20 hours give 0. Both 0 and
                // 2 or more take the plural label; 1 takes the singular.
                calcUnits = (double) ((int) ((this.toTime - this.fromTime) / 86400000.0d));
                if (calcUnits <= 0.0d || calcUnits >= 2.0d) {
                    calcStr = calcStr + String.format("%.0f", Double.valueOf(calcUnits)) + " " + getString(R.string.text_dayUnit_days);
                } else {
                    calcStr = calcStr + String.format("%.0f", Double.valueOf(calcUnits)) + " " + getString(R.string.text_dayUnit_day);
                }
                break;
            default:
                calcUnits = 1.0d;
                break;
        }
        String calcDetailStr;
        // charge types -9998 and -9997 are a flat price per unit, -9996 and -9995 are charged per person
        switch (priceValues.getAsInteger(getString(R.string.tc_rp_charge_type))) {
            case -9998:
            case -9997:
                // Flat price per unit: 40 per hour for 1.5 hours gives chargeTotal 60, shown as
                // "40 EUR * 2".
                calcDetailStr = String.format((price % 1) != 0 ? "%.2f" : "%.0f", Double.valueOf(price)) + unitSymbol + " * " + String.format("%.0f", Double.valueOf(calcUnits));
                this.chargeTotal = price * calcUnits;
                break;
            case -9996:
            case -9995:
                calcDetailStr = "";
                // Per person, adults pay the full price and children the discounted one. For 3
                // hours at 50, with 2 adults and 1 child at 40: 50*3*2 + 40*3*1 = 420. With no
                // adults and no children, the total stays 0 and the detail line is empty.
                if (adultsNo > 0) {
                    calcStr += " / " + adultsNo + " " + getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
                    calcDetailStr = String.format((price % 1) != 0 ? "%.2f" : "%.0f", Double.valueOf(price)) + unitSymbol + " * " + String.format("%.0f", Double.valueOf(calcUnits)) + " * " + adultsNo;
                    this.chargeTotal = (price * calcUnits) * ((double) adultsNo);
                }
                if (childrenNo > 0) {
                    calcStr += " / " + childrenNo + " " + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
                    if (!calcDetailStr.isEmpty()) {
                        calcDetailStr += " + ";
                    }
                    calcDetailStr += String.format((priceChild % 1) != 0 ? "%.2f" : "%.0f", Double.valueOf(priceChild)) + unitSymbol + " * " + String.format("%.0f", Double.valueOf(calcUnits)) + " * " + childrenNo;
                    this.chargeTotal += (priceChild * calcUnits) * ((double) childrenNo);
                    break;
                }
                break;
            default:
                calcDetailStr = "";
                break;
        }
        // The first line lists units, head counts and the quoted price name in brackets; the
        // second line shows the multiplication.
        calcStr += " / \"" + priceName + "\" )";
        calcDetailStr = calcStr + "\n" + calcDetailStr;
        String calcResult = getString(R.string.text_SumC) + " " + String.format((this.chargeTotal%1.0)!=0 ? "%.2f" : "%.0f", Double.valueOf(this.chargeTotal)) + " " + unitSymbol;
        ((TextView) findViewById(R.id.res_price_calc_result_tv)).setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textColor_r2));
        ((TextView) findViewById(R.id.res_price_summary_tv)).setText(calcDetailStr);
        findViewById(R.id.res_price_summary_tv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.res_price_calc_result_tv)).setText(calcResult);
        findViewById(R.id.res_price_calc_result_tv).setVisibility(View.VISIBLE);
        // Refreshes the breakdown so that, in automatic mode, the total field takes the new
        // chargeTotal.
        updatePriceBreakdown("");
    }


    /**
     * Writes both dates (day of month, short month name, four-digit year), both clock times and
     * the duration to the buttons, then rebuilds the header from the start. Both calendars must be
     * set. Once dateChanged is true, the white colours return. While it is false and the header
     * still holds the "**" marker, the rebuilt header keeps the marker.
     */
    private void updateDateTimeButtons() {
        Button fromDateBtn = (Button) findViewById(R.id.from_date_btn);
        Locale locale = Locale.getDefault();
        Calendar calendar = this.fromCalendar;
        fromDateBtn.setText(String.format(locale, "%te %tb %tY", new Object[] { calendar, calendar, calendar }));
        Button toDateBtn = (Button) findViewById(R.id.to_date_btn);
        Locale locale2 = Locale.getDefault();
        Calendar calendar2 = this.toCalendar;
        toDateBtn.setText(String.format(locale2, "%te %tb %tY", new Object[] { calendar2, calendar2, calendar2 }));
        ((Button) findViewById(R.id.from_time_btn)).setText(TimeFormat.formatClock(this.activity, this.fromCalendar.get(Calendar.HOUR_OF_DAY), this.fromCalendar.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.to_time_btn)).setText(TimeFormat.formatClock(this.activity, this.toCalendar.get(Calendar.HOUR_OF_DAY), this.toCalendar.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.rsv_duration_btn)).setText(TimeFormat.formatDuration(this.activity, this.toCalendar.getTimeInMillis() - this.fromCalendar.getTimeInMillis()));
        if (dateChanged) {
            ((Button) this.findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((Button) this.findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) this.findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.textWhiteColor));
        }
        if (!dateChanged && ((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.hdr_label)).setText("** " + TimeFormat.formatWeekday(getApplicationContext(), this.fromCalendar) + " - " + TimeFormat.formatDate(getApplicationContext(), this.fromCalendar) + " - " + TimeFormat.formatTime(getApplicationContext(), this.fromCalendar) + " **");
            return;
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(TimeFormat.formatWeekday(getApplicationContext(), this.fromCalendar) + " - " + TimeFormat.formatDate(getApplicationContext(), this.fromCalendar) + " - " + TimeFormat.formatTime(getApplicationContext(), this.fromCalendar));
    }


    /**
     * Receives the chosen employee id in msg.obj; a null or non-Long object leaves the employee
     * unchanged. The conflict check runs only outside the cached state or after a date change.
     */
    Handler.Callback employeeCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    setEmployee((Long) msg.obj);
                } catch (Exception ex) {}
            }
            if (!((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**") || dateChanged) {
                updateOkButton();
            }
            return false;
        }
    };

    /**
     * Shows the employee's label, or "surname name" when the label is empty, and stores empId. -1
     * is ignored. An id with no row resets employeeId to -1 and leaves the button text unchanged.
     */
    private void setEmployee(long empId) {
        if(empId == -1)
        {
            return;
        }
        ContentValues employeeValues = EmployeeDb.loadRow(empId, this.activity, this.dbHelper);
        if(employeeValues==null || employeeValues.size()==0)
        {
            employeeId=-1;
            return;
        }
        String empName = employeeValues.getAsString(this.activity.getString(R.string.tc_emp_label));
        if (empName.isEmpty()) {
            empName = employeeValues.getAsString(this.activity.getString(R.string.tc_emp_surname));
            if (!empName.isEmpty()) {
                empName += " ";
            }
            empName += employeeValues.getAsString(this.activity.getString(R.string.tc_emp_name));
        }
        ((TextView) this.activity.findViewById(R.id.employee_btn)).setText(empName);
        employeeId = empId;
    }

    private void updateReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderCalculator.getReminderIconRes(this.activity, reminderMode));
    }

    private void createSmsReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(ReminderCalculator.getReminderIconRes(this.activity, smsReminderMode));
    }

    /**
     * The picker sends the mode in msg.arg1 and its label in msg.obj; a null label means nothing
     * was chosen, and the mode stays as it was.
     */
    Handler.Callback reminderCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return true;
            }
            int rmdMode = msg.arg1;
            reminderMode = rmdMode;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
            updateReminderIcon();
            return true;
        }
    };

    /**
     * Same message protocol as reminderCallback, applied to the SMS reminder mode and its button.
     */
    Handler.Callback smsReminderCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return true;
            }
            int rmdMode = msg.arg1;
            smsReminderMode = rmdMode;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) msg.obj);
            createSmsReminderIcon();
            return true;
        }
    };

    Handler.Callback servantCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    setServant((Long) msg.obj);
                } catch (Exception ex) {}
            }
            return true;
        }
    };

    /**
     * Shows the group colour and the group name (surname and name joined without a space) on the
     * group button, then stores servId. An id with no group row changes nothing.
     */
    private void setServant(long servId) {
        ContentValues servantValues = GroupColorRepository.getGroupValues(servId, activity, dbHelper);
        if (servantValues == null) {
            return;
        }
        activity.findViewById(R.id.event_group_btn).setBackgroundResource(GroupColorRepository.getColorResource(activity, servantValues.getAsInteger(activity.getString(R.string.tc_servant_const_id))));
        ((Button)activity.findViewById(R.id.event_group_btn)).setTextColor(Color.WHITE);
        String servantname = servantValues.getAsString(activity.getString(R.string.tc_servant_surname)) + servantValues.getAsString(activity.getString(R.string.tc_servant_name));
        ((Button)activity.findViewById(R.id.event_group_btn)).setText(servantname);
        servantId = servId;
    }

    /**
     * msg.obj carries the new duration in ms, and msg.arg1 of 0 means no change. The end becomes
     * fromTime plus the duration, so one hour puts it 3,600,000 ms after the start. Then prices,
     * conflict state and buttons are refreshed. dateChanged is set before updateDateTimeButtons so
     * the buttons turn white.
     */
    Handler.Callback durationCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Long durationLong;
            if (msg.obj != null) {
                if (msg.arg1 == 0) {
                    return true;
                }
                durationLong = (Long) msg.obj;
                toCalendar.setTimeInMillis(fromTime + durationLong);
                toTime = fromTime + durationLong;
                ((Button)findViewById(R.id.rsv_duration_btn)).setText(TimeFormat.formatDuration(activity, toTime - fromTime));
                ((Button)activity.findViewById(R.id.to_date_btn)).setText(TimeFormat.formatDate(activity, toCalendar));
                ((Button)activity.findViewById(R.id.to_time_btn)).setText(TimeFormat.formatTime(activity, toCalendar));
                refreshServiceViews();
                updatePriceSummary(priceId);
                updateOkButton();
                dateChanged = true;
                updateDateTimeButtons();
                return true;
            } else {
                return true;
            }
        }
    };

    /**
     * Rebuilds the persons list for the ids in personsStr. Rows follow the order returned by
     * UserRepository.listUsers, not the order of the id string. A customer whose group lookup
     * gives no constant id (-1) is left out. Each row shows the group colour box and "surname
     * name"; clicking it opens CustomerMessageDialog with personCallback.
     */
    private void populatePersonsList(String personsStr) {
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
        params2.topMargin = 0;
        params2.bottomMargin = 0;
        ((LinearLayout)this.findViewById(R.id.rsv_persons_ll)).removeAllViews();
        ArrayList<IdValuePair> customers = UserRepository.listUsers(activity, dbHelper);
        ArrayList<Long> subPersonIdsList = ReservationQueries.parseIdList(personsStr);
        // A null user list leaves the area empty, since it was cleared above.
        if (customers == null) {
            return;
        }
        for (IdValuePair customer : customers) {
            if (!subPersonIdsList.contains(customer.getId())) {
                continue;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 4;
            params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 2;
            LinearLayout mainLL = new LinearLayout(activity);
            mainLL.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            mainLL.setLayoutParams(params);
            mainLL.setOrientation(LinearLayout.HORIZONTAL);
            mainLL.setBackgroundResource(R.drawable.list_text_row_sel);
            mainLL.setClickable(true);
            View groupBtn = new View(activity);
            ContentValues groupCS = null;
            int servantConstId = -1;
            groupCS = GroupColorRepository.getGroupValues(customer.getValues().getAsLong(activity.getString(R.string.tc_user_group_id)), activity, dbHelper);
            if (groupCS != null) {
                servantConstId = groupCS.getAsInteger(activity.getString(R.string.tc_servant_const_id));
            }
            if (servantConstId == -1) {
                continue;
            }
            groupBtn.setBackgroundResource(GroupColorRepository.getColorResource(activity, servantConstId));
            LinearLayout.LayoutParams groupBtnParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
            groupBtnParams.topMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 0.52f);
            groupBtnParams.bottomMargin = 0;
            groupBtn.setLayoutParams(groupBtnParams);
            PersonLabel personBtn = new PersonLabel(activity, customer.getId());
            personBtn.setSingleLine();
            personBtn.setText("  " + customer.getValues().getAsString(activity.getString(R.string.tc_user_surname)) + " " + customer.getValues().getAsString(activity.getString(R.string.tc_user_name)));
            ThemeUtils.applyStyle(activity, personBtn, R.style.dataForm_labelStyle);
            personBtn.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
            personBtn.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin), 0, activity.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin));
            mainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    selectedPersonView = (LinearLayout) view;
                    // The dialog gets the GSM flag as true unless the useGsm setting is "N"; the
                    // clicked row is remembered for the permission replay.
                    boolean isGSM = !appConfig.getAsString(activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");
                    CustomerMessageDialog.showMessageDialog(activity, dbHelper, customer.getValues().getAsString(activity.getString(R.string.tc_user_surname)) + " " + customer.getValues().getAsString(activity.getString(R.string.tc_user_name)),
                            customer.getValues().getAsString(activity.getString(R.string.tc_user_tel_no)), customer.getId(), isGSM, personCallback, personBtn);
                }
            });
            mainLL.addView(groupBtn);
            mainLL.addView(personBtn);
            ((LinearLayout)this.findViewById(R.id.rsv_persons_ll)).addView(mainLL, params);
        }
        ArrayList<Long> subIdsList = ReservationQueries.parseIdList(personsStr);
        for (int i = 0; i < subIdsList.size(); i++) {
            if (subIdsList.get(i) == -1L) {
                subIdsList.remove(i);
            }
        }
    }

    /**
     * For the OK button, the save runs in order: an employee, a resource, an available group,
     * reminder permissions and SMS prerequisites must all be in place. The first failure opens the
     * matching picker, dialog or screen and stops. Then it rechecks conflicts, updates or inserts
     * the row, sends notices, reschedules alarms and reminders, and finishes with RESULT_OK. The
     * click handlers ignore the return value.
     */
    public boolean onOkOrCancel(View view) {
        Intent i = new Intent();
        if(view.getId()==R.id.ok_btn) {
            if (employeeId == -1) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                EmployeePicker.showEmployeePicker(activity, dbHelper, view, activity.getString(R.string.text_EmployeeC), false, employeeCallback);
                return true;
            }
            if (resourceId == -1) {
                CopyPicker.showPicker(this.activity, this.findViewById(R.id.ok_btn), this.dbHelper, this.resourceCallback);
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }
            ContentValues groupValues = GroupColorRepository.getGroupValues(servantId, activity, dbHelper);
            // A missing group row, or an available flag of 0, blocks the save with a toast.
            if (groupValues == null || groupValues.getAsInteger(this.getString(R.string.tc_servant_available)) == 0) {
                ThemeUtils.showToast(activity, this.getString(R.string.text_SelectedGroupIsDisabled));
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }
            // This path returns without hiding the overlay itself, because
            // ensureReminderPermissions already hid it. The user presses OK again after dealing
            // with the redirect.
            if ((reminderMode != -1 || smsReminderMode != -1)
                    && 1 == ensureReminderPermissions()) {
                return false;
            }
            // SMS reminders need the separate SMS package installed and its permissions granted.
            // Otherwise its install notice or its own list screen is shown, and nothing is saved.
            if (PhoneActions.isSmsEnabled(activity) && smsReminderMode != -1) {
                SmsReminder smsHelper = new SmsReminder();
                if (!SmsReminder.isSmsLibInstalled(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsReminder.showSmsLibRequired(activity);
                        }
                    });
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    return true;
                } else if (!SmsReminder.hasSmsPermissions(activity)) {
                    Intent smsSetupIntent2 = new Intent();
                    smsSetupIntent2.setClassName(activity.getString(R.string.libsms_pkg), activity.getString(R.string.libsms_pkg) + ".ItemsListAct");
                    smsSetupIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    smsSetupIntent2.putExtra("po", true);
                    smsSetupIntent2.putExtra("thi", ThemeUtils.getThemeIndex(activity));
                    activity.startActivity(smsSetupIntent2);
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    return true;
                }
            }
            // A non-positive duration is saved as one hour: 60 * 60000 = 3,600,000 ms.
            long duration = toTime - fromTime;
            if (duration <= 0) duration = 60*60000;
            getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
            ContentValues values = new ContentValues();
            Calendar calendar = Calendar.getInstance();
            // After a date change, the caller gets the new start's year, month (0-based, as
            // Calendar gives it) and day as extras.
            if (dateChanged) {
                calendar.setTimeInMillis(fromTime);
                i.putExtra("y", calendar.get(Calendar.YEAR));
                i.putExtra("m", calendar.get(Calendar.MONTH));
                i.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
            }
            // The conflict check is repeated right before writing; true means a conflict, so
            // nothing is saved.
            if (updateOkButton()) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }
            values.clear();
            values.put(getResources().getString(R.string.tc_reservFromTs), fromTime);
            values.put(getResources().getString(R.string.tc_reservDurMs), duration);
            values.put(getResources().getString(R.string.tc_reservation_srvc_id), resourceId);
            values.put(getResources().getString(R.string.tc_reservation_title), ((EditText)this.findViewById(R.id.title_edit)).getText().toString().trim());
            values.put(getResources().getString(R.string.tc_reservation_note), noteEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.tc_reminder_mode), reminderMode);
            values.put(getResources().getString(R.string.tc_sms_reminder_mode), smsReminderMode);
            values.put(getResources().getString(R.string.tc_rsv_progress_note), ((EditText)this.findViewById(R.id.progress_edit)).getText().toString().trim());
            values.put(getResources().getString(R.string.tc_rsv_persons_list), personIds);
            values.put(getResources().getString(R.string.tc_rsv_group_dbId), servantId);
            values.put(getResources().getString(R.string.tc_rsv_emp_id), employeeId);
            values.put(getResources().getString(R.string.tc_rsv_price_editable), priceEditable);
            // Each amount is read with commas turned into dots and empty text taken as 0, so
            // "12,5" saves as 12.5. Text that still fails to parse is logged, and its column is
            // left out of the values.
            try {
                String unitStr = ((Button)findViewById(R.id.pricetotal_units_btn)).getText().toString();
                if (unitStr==null) {
                    unitStr = "";
                }
                values.put(getResources().getString(R.string.tc_rsv_paymentUnit), unitStr.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String totalStr = ((EditText)this.findViewById(R.id.pricetotal_value_et)).getText().toString();
                if (totalStr==null || totalStr.isEmpty()) {
                    totalStr = "0";
                }
                values.put(getResources().getString(R.string.tc_rsv_paymentTotal), Double.parseDouble(totalStr.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String discStr = ((EditText)this.findViewById(R.id.paydiscount_value_et)).getText().toString();
                if (discStr==null || discStr.isEmpty()) {
                    discStr = "0";
                }
                values.put(getResources().getString(R.string.tc_rsv_paymentDiscount), Double.parseDouble(discStr.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String advanceStr = ((EditText)this.findViewById(R.id.payadvance_value_et)).getText().toString();
                if (advanceStr==null || advanceStr.isEmpty()) {
                    advanceStr = "0";
                }
                values.put(getResources().getString(R.string.tc_rsv_paymentAdvance), Double.parseDouble(advanceStr.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String depositStr = ((EditText)this.findViewById(R.id.paydeposit_value_et)).getText().toString();
                if (depositStr==null || depositStr.isEmpty()) {
                    depositStr = "0";
                }
                values.put(getResources().getString(R.string.tc_rsv_paymentDeposit), Double.parseDouble(depositStr.replace(",", ".")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!serviceIds.equals("?")) {
                values.put(getResources().getString(R.string.tc_rsv_srvcs), serviceIds);
            }
            values.put(getResources().getString(R.string.tc_rsv_res_price_id), priceId);
            // On update, only a changed date resets the stored state to APPOINTMENT_STATE_OK; a
            // new row gets that state further down in every case.
            if (dateChanged) {
                values.put(getResources().getString(R.string.tc_reservation_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            }
            // Blank counts are saved as 0.
            String adultsStr = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
            int adultsNo = 0;
            if (adultsStr != null && !adultsStr.isEmpty()) {
                adultsNo = Integer.parseInt(adultsStr);
            }
            values.put(getResources().getString(R.string.tc_rsv_adults_cnt), adultsNo);
            String childrenStr = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
            int childrenNo = 0;
            if (childrenStr != null && !childrenStr.isEmpty()) {
                childrenNo = Integer.parseInt(childrenStr);
            }
            values.put(getResources().getString(R.string.tc_rsv_children_cnt), childrenNo);
            // Editing: notices with code 2 are sent before the row is overwritten, and those with
            // code 1 after it. Clients get them after a date change, or when the matching template
            // holds the resource placeholder and the resource changed. The employee gets them when
            // the employee changed. A cached reservation gets none. A template that cannot be read
            // leaves its flag false.
            if (appointmentId != -1) {
                boolean autoSendMsgServ = false;
                try {
                    String msgTemplateServ = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                    autoSendMsgServ = msgTemplateServ.contains(getString(R.string.smsPattern_resource));
                } catch (Exception e) {
                }
                if (((autoSendMsgServ && originalResourceId.longValue() != resourceId) || dateChanged)
                        && appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                    ClientSmsNotifier.notifyClients(appointmentId, 2, activity, dbHelper);
                }
                if (originalEmployeeId.longValue() != employeeId
                        && appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                    EmployeeSmsNotifier.notifyEmployee(appointmentId, 2, activity, dbHelper);
                }
                String whereArgs = "" + appointmentId;
                ReservationQueries.updateReservation(appointmentId, values, activity, dbHelper);
                boolean autoSendMsg = false;
                try {
                    String msgTemplate = DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                    autoSendMsg = msgTemplate.contains(getString(R.string.smsPattern_resource));
                } catch (Exception e) {
                }
                if (((autoSendMsg && originalResourceId.longValue() != resourceId) || dateChanged)
                        && appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                    ClientSmsNotifier.notifyClients(appointmentId, 1, activity, dbHelper);
                }
                if (originalEmployeeId.longValue() != employeeId
                        && appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                    EmployeeSmsNotifier.notifyEmployee(appointmentId, 1, activity, dbHelper);
                }
            } else {
                // New reservation: the timer start and duration recorded on the placeholder row
                // are copied into the new row, and the placeholder is cleared afterwards, so the
                // next new reservation starts with an empty timer.
                ContentValues rtcValues = ReservationQueries.getReservationValues(rtcId, activity, dbHelper);
                if (rtcValues != null && rtcValues.size() > 0) {
                    values.put(getString(R.string.tc_rsv_rtc_start_ts), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_start_ts)));
                    values.put(getString(R.string.tc_rsv_rtc_duration_ms), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms)));
                    persistRtcDuration();
                }
                values.put(getResources().getString(R.string.tc_reservation_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                // After the insert, both sync timestamps are touched, an alarm pass is scheduled
                // from now, and clients are notified with code 1 using the new id.
                long id = ReservationQueries.insertReservation(values, activity, dbHelper);
                DbTriggers.touchNtbcpTimestamp(activity, dbHelper);
                DbTriggers.touchWebcalTimestamp(activity, dbHelper);
                AlarmScheduler scheduler = new AlarmScheduler();
                scheduler.schedule(activity, System.currentTimeMillis(), 2);
                ClientSmsNotifier.notifyClients(id, 1, activity, dbHelper);
            }
            // Reschedules alarms when the start, end, resource, group or state differs from its
            // first loaded value; a null snapshot never counts as a change. Each Long is unboxed
            // against a primitive, so values are compared, not references.
            if ((originalFromTime != null && originalFromTime != fromTime) || (originalToTime != null && originalToTime != toTime) ||
                    (originalResourceId != null && originalResourceId != resourceId) || (originalServantId != null && originalServantId != servantId) ||
                    (originalState != null && originalState != appointmentState)) {
                AlarmScheduler scheduler = new AlarmScheduler();
                scheduler.schedule(activity, System.currentTimeMillis(), 2);
            }
            // Reminders are reprocessed on every successful save, whether the row was inserted or
            // updated.
            ReminderScheduler reminderScheduler = new ReminderScheduler();
            reminderScheduler.processReminders(getApplicationContext(), dbHelper);
            setResult(RESULT_OK, i);
            finish();
        }
        // Cancel returns -1 for both the reservation and user ids.
        if (view.getId() == R.id.cancel_btn) {
            i.putExtra("appointment_db_id", (long)-1);
            i.putExtra("user_id", (long)-1);
            setResult(RESULT_CANCELED, i);
            finish();
        }
        return true;
    }

    /**
     * Shows the resource short name and its colour; a colour of -1 selects a drawable background
     * instead of a plain colour. An unknown resource leaves the button as it is.
     */
    private void updateResourceButton() {
        ContentValues resourceValues = ResourceDao.getResourceValues(resourceId, this.activity, this.dbHelper);
        if (resourceValues == null || resourceValues.size() == 0) {
            return;
        }
        ((TextView) findViewById(R.id.resource_btn)).setText(resourceValues.getAsString(this.activity.getString(R.string.tc_res_shortName)));
        int color = resourceValues.getAsInteger(getString(R.string.tc_res_color));
        if (color == -1) {
            findViewById(R.id.resource_color_tv).setBackgroundResource(R.drawable.resource_slctr_ds);
        } else {
            findViewById(R.id.resource_color_tv).setBackgroundColor(color);

        }
    }

    /**
     * msg.obj holds the chosen resource id. The price choice is cleared, and
     * updatePriceSummary(-1) hides the summary while chargeTotal keeps its last value. The
     * conflict check follows the same cached-state rule as the employee callback.
     */
    Handler.Callback resourceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (null == msg.obj) {
                return false;
            }
            resourceId = (Long) msg.obj;
            updateResourceButton();
            if (!((TextView)findViewById(R.id.hdr_label)).getText().toString().contains("**") || dateChanged) {
                updateOkButton();
            }
            priceId = -1;
            updatePriceSummary(-1);
            return true;
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
            return;
        int addUserId = getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
        getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID);
        // Returning from the customer editor reloads the names, then adds the returned user_db_id
        // to the persons list. A result without an id ends this activity.
        if (requestCode == addUserId) {
            loadCustomers();
            selectedCustomerId = data.getLongExtra("user_db_id", -1);
            if (selectedCustomerId == -1) {
                finish();
            } else {
                if (!ReservationQueries.parseIdList(personIds).contains(selectedCustomerId)) {
                    if (personIds.length() == 0) {
                        personIds = "" + selectedCustomerId;
                    } else {
                        personIds += ("," + selectedCustomerId);
                    }
                }
                // Posted so the list is redrawn after this result handling; syncAdultsCount(false)
                // may raise the adult count by one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedCustomerId = -1;
                        customerFilterEdit.setText("");
                        populatePersonsList(personIds);
                        syncAdultsCount(false);
                    }
                });
            }
        }
        // The participants screen returns the full id list in "iss", and it replaces personIds
        // outright.
        if(requestCode==activity.getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
            if (!data.hasExtra("iss")) {
                return;
            }
            if (!data.getStringExtra("iss").isEmpty()) {
                ArrayList<Long> idList = ReservationQueries.parseIdList(data.getStringExtra("iss"));
                for (int i = 0; i < idList.size(); i++) {
                    if (idList.get(i) == -1L) {
                        idList.remove(i);
                    }
                }
            }
            personIds = data.getStringExtra("iss");
            syncAdultsCount(false);
            populatePersonsList(personIds);
        }
        if (requestCode == svcRequestCode && data != null && data.hasExtra("svi")) {
            this.serviceIds = data.getStringExtra("svi");
            refreshServiceViews();
        }
        // Date picker: y, m and d hold the picked date, and fy, fm and fd the date it started
        // with. Unchanged, incomplete or out-of-range picks (a year before 1971 or after 2100) are
        // dropped. "svi" names the button that opened the picker.
        if(requestCode==13926) {
            if (!data.hasExtra("y") || !data.hasExtra("fy") || !data.hasExtra("m") || !data.hasExtra("fm")
                    || !data.hasExtra("d") || !data.hasExtra("fd"))
                return;
            if (data.getIntExtra("y", -1)==data.getIntExtra("fy", -1) && data.getIntExtra("m", -1)==data.getIntExtra("fm", -1) && data.getIntExtra("d", -1)==data.getIntExtra("fd", -1))
                return;
            if (data.getIntExtra("y", -1)==-1 || data.getIntExtra("m", -1)==-1 || data.getIntExtra("d", -1)==-1 || data.getIntExtra("y", -1)<1971 || data.getIntExtra("y", -1)>2100)
                return;
            if(data.getIntExtra("svi", -1)==R.id.from_date_btn || data.getIntExtra("svi", -1)==R.id.to_date_btn) {
                // Only year, month and day are replaced; the time of day is kept from the current
                // start or end.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(data.getIntExtra("svi", -1)==R.id.from_date_btn ? fromTime : toTime);
                calendar.set(Calendar.YEAR, data.getIntExtra("y", -1));
                calendar.set(Calendar.MONTH, data.getIntExtra("m", -1));
                calendar.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1));
                if(data.getIntExtra("svi", -1)==R.id.from_date_btn) {
                    fromTime = calendar.getTimeInMillis();
                    fromCalendar.setTimeInMillis(fromTime);
                    ((Button)findViewById(R.id.from_date_btn)).setText(TimeFormat.formatDate(activity, calendar));
                    // The resource name and start are written into the header here, but
                    // updateDateTimeButtons at the end of this branch rewrites the header, because
                    // dateChanged is set first.
                    ContentValues resourceValues = ResourceDao.getResourceValues(resourceId, this.activity, this.dbHelper);
                    String resourceName = "";
                    if (resourceValues == null || resourceValues.size() == 0) {
                        resourceName = "";
                    } else {
                        resourceName = resourceValues.getAsString(activity.getString(R.string.tc_res_shortName));
                    }
                    ((TextView)findViewById(R.id.hdr_label)).setText(resourceName + " / " + TimeFormat.formatDateTime(activity, fromCalendar));
                    dateLabel = TimeFormat.formatDateTime(activity, fromCalendar);
                } else {
                    toTime = calendar.getTimeInMillis();
                    toCalendar.setTimeInMillis(toTime);
                    ((Button)findViewById(R.id.to_date_btn)).setText(TimeFormat.formatDate(activity, calendar));
                }
                ((Button)findViewById(R.id.rsv_duration_btn)).setText(TimeFormat.formatDuration(activity, toCalendar.getTimeInMillis() - fromCalendar.getTimeInMillis()));
                refreshServiceViews();
                updatePriceSummary(priceId);
                updateOkButton();
                dateChanged = true;
                updateDateTimeButtons();
            }
        }
        // Time picker: h and m are the picked time, fh and fm the starting one. An unchanged or
        // incomplete pick is dropped.
        if(requestCode==12763) {
            if (!data.hasExtra("h") || !data.hasExtra("fh") || !data.hasExtra("m") || !data.hasExtra("fm"))
                return;
            if (data.getIntExtra("h", -1)==data.getIntExtra("fh", -1) && data.getIntExtra("m", -1)==data.getIntExtra("fm", -1))
                return;
            if (data.getIntExtra("h", -1)==-1 || data.getIntExtra("m", -1)==-1)
                return;
            if(data.getIntExtra("svi", -1)==R.id.from_time_btn || data.getIntExtra("svi", -1)==R.id.to_time_btn) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(data.getIntExtra("svi", -1)==R.id.from_time_btn ? fromTime : toTime);
                // Seconds are zeroed and the date part is kept. If the end falls before the start,
                // refreshServiceViews skips its work and the save stores one hour.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", -1));
                calendar.set(Calendar.MINUTE, data.getIntExtra("m", -1));
                if(data.getIntExtra("svi", -1)==R.id.from_time_btn) {
                    fromTime = calendar.getTimeInMillis();
                    fromCalendar.setTimeInMillis(fromTime);
                    ((Button)findViewById(R.id.from_time_btn)).setText(TimeFormat.formatTime(activity, calendar));
                    ContentValues resourceValues = ResourceDao.getResourceValues(resourceId, this.activity, this.dbHelper);
                    String resourceName = "";
                    if (resourceValues == null || resourceValues.size() == 0) {
                        resourceName = "";
                    } else {
                        resourceName = resourceValues.getAsString(activity.getString(R.string.tc_res_shortName));
                    }
                    ((TextView)findViewById(R.id.hdr_label)).setText(resourceName + " / " + TimeFormat.formatDateTime(activity, fromCalendar));
                    dateLabel = TimeFormat.formatDateTime(activity, fromCalendar);
                } else {
                    toTime = calendar.getTimeInMillis();
                    toCalendar.setTimeInMillis(toTime);
                    ((Button)findViewById(R.id.to_time_btn)).setText(TimeFormat.formatTime(activity, calendar));
                }
                ((Button)findViewById(R.id.rsv_duration_btn)).setText(TimeFormat.formatDuration(activity, toCalendar.getTimeInMillis() - fromCalendar.getTimeInMillis()));
                refreshServiceViews();
                updatePriceSummary(priceId);
                updateOkButton();
                dateChanged = true;
                updateDateTimeButtons();
            }
        }
        // The customer list returns the picked id in "pid". Names are reloaded first so a customer
        // created there shows up.
        if(requestCode==activity.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
            loadCustomers();
            if (null == data || !data.hasExtra("pid")) return;
            if (data.getLongExtra("pid", -1) == -1L) return;
            long userId = data.getLongExtra("pid", -1L);
            if (!ReservationQueries.parseIdList(personIds).contains(userId)) {
                if (personIds.length() == 0) {
                    personIds = "" + userId;
                } else {
                    personIds += ("," + userId);
                }
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    selectedCustomerId = -1;
                    customerFilterEdit.setText("");
                    populatePersonsList(personIds);
                    syncAdultsCount(false);
                }
            });
        }
    }

    /**
     * Keeps the adult count in step with the persons list, but only when no children are entered.
     * After an add, it sets the count to the list size when the list is one longer: 2 adults and 3
     * persons give 3. With popCustomer after a removal, it does so when the list is one shorter: 3
     * adults and 2 persons give 2. Any other gap leaves a typed count alone.
     */
    private void syncAdultsCount(boolean popCustomer) {
        String adultsStr = ((EditText)findViewById(R.id.adults_value_et)).getText().toString();
        int adultsNo = 0;
        if (adultsStr != null && !adultsStr.isEmpty()) {
            adultsNo = Integer.parseInt(adultsStr);
        }
        String childrenStr = ((EditText)findViewById(R.id.children_value_et)).getText().toString();
        int childrenNo = 0;
        if (childrenStr != null && !childrenStr.isEmpty()) {
            childrenNo = Integer.parseInt(childrenStr);
        }
        ArrayList<Long> subIdsList = ReservationQueries.parseIdList(personIds);
        if (childrenNo != 0) {
            return;
        }
        if (popCustomer && subIdsList.size() == (adultsNo - 1)) {
            ((EditText) findViewById(R.id.adults_value_et)).setText("" + subIdsList.size());
        } else if (subIdsList.size() == (adultsNo + 1)) {
            ((EditText) findViewById(R.id.adults_value_et)).setText("" + subIdsList.size());
        }

    }

    /**
     * Refreshes the calculated-price block and, in automatic mode, the total. paymentUnit falls
     * back to the unit button text. Automatic mode needs that unit to equal the first configured
     * unit and priceEditable to be matchCode. Example: services 120 and a charge of 420 give total
     * "540" with the edit icon hidden; otherwise the icon shows and the total is left alone. A
     * zero sum hides the block.
     */
    private void updatePriceBreakdown(String paymentUnit) {
        String defaultPaymentUnit = DatabaseInitializer.readConfigValue(this.activity, this.activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        if (paymentUnit == null || paymentUnit.isEmpty()) {
            paymentUnit = ((Button)this.findViewById(R.id.pricetotal_units_btn)).getText().toString();
        }
        if (paymentUnit==null) {
            paymentUnit = "";
        }
        paymentUnit = paymentUnit.trim();
        if (paymentUnit.equals(defaultPaymentUnit.trim()) && this.priceEditable == PaymentUnitsDialog.matchCode) {
            double totalPayment = this.serviceTotal + this.chargeTotal;
            String price = (totalPayment %1.0)!=0 ? "%.2f" : "%.0f";
            this.priceAutoFilled = true;
            ((EditText)this.findViewById(R.id.pricetotal_value_et)).setText(String.format(price, totalPayment));
            this.findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
        }
        if (this.serviceTotal+this.chargeTotal == 0) {
            findViewById(R.id.calc_price_ll).setVisibility(View.GONE);
        } else {
            String priceA = (this.serviceTotal%1.0)!=0 ? "%.2f" : "%.0f";
            ((TextView)this.findViewById(R.id.calc_price_a_tv)).setText(String.format(priceA, this.serviceTotal));
            String priceB = (this.chargeTotal%1.0)!=0 ? "%.2f" : "%.0f";
            ((TextView)this.findViewById(R.id.calc_price_b_tv)).setText(String.format(priceB, this.chargeTotal));
            String priceSum = ((this.serviceTotal + this.chargeTotal)%1.0)!=0 ? "%.2f" : "%.0f";
            ((TextView)this.findViewById(R.id.calc_price_sum_tv)).setText(String.format(priceSum, this.serviceTotal + this.chargeTotal) + "  " + defaultPaymentUnit);
            findViewById(R.id.calc_price_ll).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Handles the buttons of the customer dialog: msg.obj is the customer id and msg.arg1 the
     * clicked view id. A customer without a record is ignored. Calls and SMS need at least 4
     * characters of phone number after trimming, and email needs 4 characters of address.
     */
    Handler.Callback personCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long customerId = (long) msg.obj;
            ContentValues customerRecord = UserRepository.getUserValues(customerId, activity, dbHelper);
            if (customerRecord == null) {
                return false;
            }
            String userTelNo = customerRecord.getAsString(activity.getString(R.string.tc_user_tel_no));
            switch (msg.arg1) {
                case R.id.call_btn:
                case R.id.call_btn_ll:
                    if (userTelNo.trim().length() < 4) {
                        return true;
                    } else {
                        PhoneActions.dial(activity, userTelNo);
                    }
                    return true;
                case R.id.email_btn:
                case R.id.email_btn_ll:
                case R.id.sms_btn:
                case R.id.sms_btn_ll:
                    // The message text comes from the external template, with the date, duration,
                    // resource note, employee, first name, name and signature placeholders
                    // replaced; the same text goes out by SMS or email.
                    String msgTemplate = settingsStore.getConfigValue(activity.getString(R.string.appCfg_msgExtTemplate));
                    msgTemplate = msgTemplate.replace(getApplicationContext().getString(R.string.smsPattern_date), dateLabel);
                    msgTemplate = msgTemplate.replace(getApplicationContext().getString(R.string.smsPattern_duration), TimeFormat.formatDuration(getApplicationContext(), toTime - fromTime));
                    ContentValues resValues = ResourceDao.getResourceValues(AddReservationActivity.resourceId, activity, dbHelper);
                    if (resValues != null && resValues.size() > 0) {
                        msgTemplate = msgTemplate.replace(getApplicationContext().getString(R.string.smsPattern_resource), resValues.getAsString(getApplicationContext().getString(R.string.tc_res_note)));
                    }
                    msgTemplate = msgTemplate.replace(getApplicationContext().getString(R.string.smsPattern_employee), EmployeeDb.formatName(getApplicationContext(), dbHelper, employeeId, 2));
                    msgTemplate = msgTemplate.replace(activity.getString(R.string.smsPattern_fname), UserRepository.getUserName(activity, dbHelper, customerId, 0));
                    msgTemplate = msgTemplate.replace(activity.getString(R.string.smsPattern_name), UserRepository.getUserName(activity, dbHelper, customerId, 1));
                    msgTemplate = msgTemplate.replace(activity.getString(R.string.smsPattern_signature), settingsStore.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
                    String msgTxt = msgTemplate;
                    if (msg.arg1 == R.id.sms_btn || msg.arg1 == R.id.sms_btn_ll) {
                        if (userTelNo.trim().length() < 4) {
                            return true;
                        } else {
                            PhoneActions.sendSms(activity, userTelNo, msgTxt);
                        }
                    } else if (msg.arg1 == R.id.email_btn || msg.arg1 == R.id.email_btn_ll) {
                        String email = customerRecord.getAsString(activity.getString(R.string.tc_user_email));
                        if (email.trim().length() < 4) {
                            return true;
                        }
                        Intent email_intent = new Intent(Intent.ACTION_SEND);
                        email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        email_intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        email_intent.putExtra(Intent.EXTRA_TEXT, msgTxt);
                        email_intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.text_email)));
                    }
                    return true;
                // Editing reuses the add-user request code, so onActivityResult reloads the names
                // and adds the id to the list if it is missing.
                case R.id.edit_btn:
                case R.id.edit_btn_ll:
                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", customerId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    return true;
                case R.id.whatsapp_btn:
                case R.id.whatsapp_ll:
                    // The name is the surname plus the name; an empty surname sends an empty name.
                    String wName = "" + customerRecord.getAsString(getString(R.string.tc_user_surname));
                    if (!wName.isEmpty()) {
                        wName = wName + " " + customerRecord.getAsString(getString(R.string.tc_user_name));
                    }
                    WhatsAppSender.sendMessage(activity, userTelNo, wName);
                    return true;
                case R.id.timeline_btn:
                    Intent tlIntent2 = new Intent(activity, ActTimeLine.class);
                    tlIntent2.putExtra("pi", new Long(customerId));
                    startActivityForResult(tlIntent2, 19492);
                    return true;
                // Removal asks for confirmation first. Only the OK button removes the id, rebuilds
                // the comma list in its old order and lowers the adult count through
                // syncAdultsCount(true).
                case R.id.delete_btn:
                case R.id.delete_btn_ll:
                    ConfirmDialog.showConfirm(findViewById(R.id.delete_btn), "?", "", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            ArrayList<Long> personIdList = ReservationQueries.parseIdList(personIds);
                            personIdList.remove(Long.valueOf(customerId));
                            personIds = "";
                            for (long personId : personIdList) {
                                if (personIds.length() == 0) {
                                    personIds = "" + personId;
                                } else {
                                    personIds += ("," + personId);
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectedCustomerId = -1;
                                    customerFilterEdit.setText("");
                                    populatePersonsList(personIds);
                                    syncAdultsCount(true);
                                }
                            });
                            return false;
                        }
                    }, false);
                    return true;
            }
            return true;
        }
    };

    /**
     * Deletes only after the OK button of the confirmation, and only for a saved reservation
     * outside the cached state. Clients get code 2 notices before the row goes, then reminders are
     * reprocessed and the activity finishes with RESULT_OK. In every other case the form stays
     * open.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }
            if (appointmentId != -1 && appointmentState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                ClientSmsNotifier.notifyClients(appointmentId, 2, activity, dbHelper);
                ReservationQueries.deleteReservation(appointmentId, activity, dbHelper);
                ReminderScheduler scheduler = new ReminderScheduler();
                scheduler.processReminders(getApplicationContext(), dbHelper);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    /**
     * Puts the unit on the total button and on the advance, rest and deposit labels, then
     * refreshes the breakdown with it. That decides whether the total stays automatic.
     */
    private void setPriceUnit(String priceUnit) {
        ((Button)this.findViewById(R.id.pricetotal_units_btn)).setText(priceUnit);
        ((TextView)this.findViewById(R.id.payadvance_units_tv)).setText(priceUnit);
        ((TextView)this.findViewById(R.id.payrest_units_tv)).setText(priceUnit);
        ((TextView)this.findViewById(R.id.paydeposit_units_tv)).setText(priceUnit);
        updatePriceBreakdown(priceUnit);
    }

    /**
     * Shows rest = total - discount - advance, plus the discount percent capped at 100. Example:
     * total 60, discount 15 and advance 20 give rest 25 and "25%". Commas count as decimal points
     * and the deposit is not subtracted. An empty or unparsable total or advance throws inside the
     * try, the exception is swallowed, and the old rest stays.
     */
    private void updatePaymentRemainder() {
        if (((EditText)findViewById(R.id.payadvance_value_et)).getText().toString() == null) {
            return;
        }
        try {
            double total = Double.parseDouble(((EditText)findViewById(R.id.pricetotal_value_et)).getText().toString().replace(",", "."));
            double discount = 0;
            if (((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString() == null || ((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
                ((TextView)findViewById(R.id.paydiscount_units_tv)).setText("");
            } else {
                discount = Double.parseDouble(((EditText)findViewById(R.id.paydiscount_value_et)).getText().toString().replace(",", "."));
                double percent = (discount * 100) / total;
                if (percent > 100) {
                    percent = 100;
                }
                String text = (percent%1.0)!=0 ? "%.1f" : "%.0f";
                ((TextView)findViewById(R.id.paydiscount_units_tv)).setText(String.format(text, new Object[]{Double.valueOf(percent)}) + "%");
            }
            double advance = Double.parseDouble(((EditText)findViewById(R.id.payadvance_value_et)).getText().toString().replace(",", "."));
            double rest = total - discount - advance;
            String text = (rest%1.0)!=0 ? "%.2f" : "%.0f";
            ((TextView)findViewById(R.id.payrest_value_et)).setText(String.format(text, new Object[]{Double.valueOf(rest)}));
        } catch (Exception e) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_appointment_layout);
        // The banner container is shown only when AdFreeCheck reports that the app is not ad-free.
        if (!AdFreeCheck.isAdFree(activity)) {
            (findViewById(R.id.adViewContainer)).setVisibility(View.VISIBLE);
            AdBannerHelper adsHelper = new AdBannerHelper();
            adsHelper.showBannerNonPersonalized(activity, (LinearLayout) (findViewById(R.id.adViewContainer)));
        } else {
            (findViewById(R.id.adViewContainer)).setVisibility(View.GONE);
        }
        dbHelper = new DatabaseHelper(getApplicationContext());
        reservationTable = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        // Static fields keep their values from an earlier instance, so they are reset here before
        // the intent is read.
        selectedServantId = -1;
        selectedCustomerId = -1;
        pendingCustomerId = -1;
        pendingServantId = -1;
        servantId = -1;
        employeeId = -1;
        dateChanged = false;
        resourceId = -1;
        appointmentState = -1;
        Intent thisIntent = getIntent();
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1);
        resourceId = thisIntent.getLongExtra("srvc_id", -1);
        thisIntent.getStringExtra("srvc_sname");
        // Delete is offered only for a saved reservation; its confirmation reports to
        // deleteCallback.
        if (appointmentId == -1L) {
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.showConfirm(v, "", getString(R.string.text_DeleteRsvQ), deleteCallback, false);
                }
            });
        }
        // New reservation: the start takes year, month and day from the extras when all three are
        // present, the hour from its extra or the configured first hour, the minute from its extra
        // or 0, and seconds 0. It is then passed to TimeFormat.roundMinutes with 15. The end is
        // the same time one day later.
        if (appointmentId == -1L) {
            fromCalendar = Calendar.getInstance();
            toCalendar = Calendar.getInstance();
            fromCalendar.set(Calendar.SECOND, 0);
            toCalendar.set(Calendar.SECOND, 0);
            if (thisIntent.getIntExtra("year", -1) != -1 && thisIntent.getIntExtra("month", -1) != -1 &&
                    thisIntent.getIntExtra("day", -1) != -1) {
                fromCalendar.set(Calendar.YEAR, thisIntent.getIntExtra("year", -1));
                fromCalendar.set(Calendar.MONTH, thisIntent.getIntExtra("month", -1));
                fromCalendar.set(Calendar.DAY_OF_MONTH, thisIntent.getIntExtra("day", -1));
            }
            if (thisIntent.getIntExtra("hour", -1) != -1) {
                fromCalendar.set(Calendar.HOUR_OF_DAY, thisIntent.getIntExtra("hour", -1));
            } else {
                fromCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(DatabaseInitializer.readConfigValue(this.activity, getString(R.string.appParam_showFromHour))));
            }
            if (thisIntent.getIntExtra("mins", -1) != -1) {
                fromCalendar.set(Calendar.MINUTE, thisIntent.getIntExtra("mins", -1));
            } else {
                fromCalendar.set(Calendar.MINUTE, 0);
            }
            TimeFormat.roundMinutes(fromCalendar, 15);
            fromTime = fromCalendar.getTimeInMillis();
            toCalendar.setTimeInMillis(fromCalendar.getTimeInMillis());
            toCalendar.add(Calendar.DAY_OF_MONTH, 1);
            toTime = toCalendar.getTimeInMillis();
            defaultTimes = true;
        }
        settingsStore = new DatabaseInitializer(getApplicationContext());
        appConfig = DatabaseInitializer.loadConfig(getApplicationContext());
        noteEdit = (EditText) findViewById(R.id.appt_note);
        customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
        customerFilterEdit.setHint(getString(R.string.text_entername_or_click_btn));
        findViewById(R.id.add_cu_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String customerStr = customerFilterEdit.getText().toString().trim();
                Intent intent = null;
                if (selectedCustomerId == -1 && customerStr.isEmpty()) {
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    activity.startActivityForResult(intent, activity.getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                } else {
                    intent = new Intent(getApplicationContext(),CreateUserActivity.class);
                    intent.putExtra("user_db_id", selectedCustomerId);
                    intent.putExtra(activity.getString(R.string.tc_user_name), customerFilterEdit.getText().toString().trim());
                    activity.startActivityForResult(intent, activity.getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                }
            }
        });
        findViewById(R.id.event_group_btn).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServantSelectDialog.showServantSelectDialog(activity, v, dbHelper, servantCallback);
            }
        }));
        findViewById(R.id.edit_event_group_btn).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent actIntent = new Intent(getApplicationContext(),UpdateServantActivity.class);
                actIntent.putExtra("servant_id", servantId);
                activity.startActivityForResult(actIntent,activity.getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
            }
        }));
        findViewById(R.id.employee_btn_ll).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmployeePicker.showEmployeePicker(activity, dbHelper, v, activity.getString(R.string.text_EmployeeC), false, employeeCallback);
            }
        }));
        findViewById(R.id.rsv_duration_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReservationDateTimeDialog.showReservationDialog(activity, v, dbHelper, true,
                        3,
                        appointmentId, resourceId, employeeId , fromTime, toTime - fromTime, durationCallback);
            }
        });
        // Editing uses the reservation's own row for the timer; a new reservation uses the
        // placeholder row.
        if (appointmentId>=0) {
            this.rtcId = appointmentId;
        } else {
            createRtcPlaceholder();
        }
        this.findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimerDialog timerDialog = new TimerDialog();
                // When the timer dialog reports back, the timer display is restarted on the same
                // row.
                timerDialog.showDurationDialog(activity, v, dbHelper, handler,
                    new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            if (rtcDurationHelper != null) {
                                rtcDurationHelper.startTimer(activity, dbHelper, handler, null,(TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcId, true);
                            }
                            return false;
                        }
                    }, rtcId);
            }
        });
        // The helper drives the timer text on rsv_rtc_duration_btn from row rtcId; onDestroy stops
        // it.
        rtcDurationHelper = new ReservationTimer(activity, dbHelper, handler, null, (TextView) this.findViewById(R.id.rsv_rtc_duration_btn), rtcId, true);
        // The date buttons start DatePickerAct with the current date and their own view id in
        // "svi"; the result comes back under request code 13926.
        this.findViewById(R.id.from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromTime);
                Intent pickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                pickerIntent.putExtra("svi", R.id.from_date_btn);
                pickerIntent.putExtra("y", calendar.get(Calendar.YEAR));
                pickerIntent.putExtra("m", calendar.get(Calendar.MONTH));
                pickerIntent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(pickerIntent, 13926);
            }
        });
        // The time buttons start TimePickerDlgAct with the current hour and minute, 5 as "mg" and
        // their view id in "svi"; the result comes back under request code 12763.
        this.findViewById(R.id.from_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fromTime);
                Intent pickerIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                pickerIntent.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                pickerIntent.putExtra("m", calendar.get(Calendar.MINUTE));
                pickerIntent.putExtra("mg", 5);
                pickerIntent.putExtra("svi", R.id.from_time_btn);
                pickerIntent.putExtra("tt", "");
                activity.startActivityForResult(pickerIntent, 12763);
            }
        });
        this.findViewById(R.id.to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(toTime);
                Intent pickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                pickerIntent.putExtra("svi", R.id.to_date_btn);
                pickerIntent.putExtra("y", calendar.get(Calendar.YEAR));
                pickerIntent.putExtra("m", calendar.get(Calendar.MONTH));
                pickerIntent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                activity.startActivityForResult(pickerIntent, 13926);
            }
        });
        this.findViewById(R.id.to_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(toTime);
                Intent pickerIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                pickerIntent.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                pickerIntent.putExtra("m", calendar.get(Calendar.MINUTE));
                pickerIntent.putExtra("mg", 5);
                pickerIntent.putExtra("svi", R.id.to_time_btn);
                pickerIntent.putExtra("tt", "");
                activity.startActivityForResult(pickerIntent, 12763);
            }
        });
        this.findViewById(R.id.resource_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CopyPicker.showPicker(activity, view, dbHelper, resourceCallback);
            }
        });
        this.findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choices are given as the layout's button ids; the SMS picker below leaves out
                // rmd_5m.
                ReminderCalculator.showReminderPicker(activity, v,
                        activity.getString(R.string.text_Remind),
                        R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11,
                                R.id.rmd_1d16, R.id.rmd_1d19},
                        reminderCallback);
            }
        });
        this.findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when PhoneActions reports that SMS is disabled.
                if (!PhoneActions.isSmsEnabled(activity)) {
                    return;
                }
                SmsReminder smsHelper = new SmsReminder();
                if (!SmsReminder.isSmsLibInstalled(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsReminder.showSmsLibRequired(activity);
                        }
                    });
                } else {
                    ReminderCalculator.showReminderPicker(activity, v,
                            activity.getString(R.string.text_SmsRemind),
                            R.layout.sel_sms_rmd_dlg,
                            new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                    R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11,
                                    R.id.rmd_1d16, R.id.rmd_1d19},
                            smsReminderCallback);
                }
            }
        });
        // New reservations take the configured default reminder modes; a missing or non-numeric
        // setting leaves -1.
        if (appointmentId == -1L) {
            this.reminderMode = -1;
            try {
                this.reminderMode = Integer.parseInt(DatabaseInitializer.readConfigValue(this.activity, getString(R.string.appCfg_defaultRsvRmd)));
            } catch (Exception ex) {
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, reminderMode));
            updateReminderIcon();
            this.smsReminderMode = -1;
            try {
                this.smsReminderMode = Integer.parseInt(DatabaseInitializer.readConfigValue(this.activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
            } catch (Exception ex) {
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, smsReminderMode));
            createSmsReminderIcon();
        }
        // The SMS reminder label and button are hidden when SMS is disabled or useGsm is "N".
        if (!PhoneActions.isSmsEnabled(activity) ||
            appConfig.getAsString(activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
            findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
        }
        // The separator and timestamp icons append text to the note; the second pair does the same
        // for the progress note.
        findViewById(R.id.ico_hrsep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) findViewById(R.id.appt_note);
                editText.append("\n------\n");
            }
        });
        findViewById(R.id.ico_dt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                EditText editText = (EditText) findViewById(R.id.appt_note);
                editText.append(" * " + formatDate.format(new Date()) + " " + formatTime.format(new Date()) + " *  ");
            }
        });
        findViewById(R.id.ico_hrsep2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) findViewById(R.id.progress_edit);
                editText.append("\n------\n");
            }
        });
        findViewById(R.id.ico_dt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                EditText editText = (EditText) findViewById(R.id.progress_edit);
                editText.append(" * " + formatDate.format(new Date()) + " " + formatTime.format(new Date()) + " *  ");
            }
        });
        // The price popup lists the prices for the current resource and returns the chosen price
        // id in msg.obj; a null result changes nothing.
        findViewById(R.id.res_price_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentUnitsDialog.showPaymentUnitsPopup(resourceId, activity, view, settingsStore,
                        dbHelper, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (message.obj == null) {
                            return false;
                        }
                        updatePriceSummary((long)message.obj);
                        return false;
                    }
                });
            }
        });
        DatabaseInitializer.readConfigValue(this.activity, this.activity.getString(R.string.appCfg_paymentUnits));
        ((EditText)this.findViewById(R.id.adults_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Changing a head count recalculates the services and the resource price, which in
                // automatic mode ends in a new total.
                refreshServiceViews();
                updatePriceSummary(priceId);
            }
        });
        ((EditText)this.findViewById(R.id.children_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                refreshServiceViews();
                updatePriceSummary(priceId);
            }
        });
        findViewById(R.id.pricetotal_units_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A unit choice returns the unit in msg.obj and the price mode in msg.arg1; a null
                // or empty choice is ignored.
                PaymentUnitsDialog.showPaymentUnits(activity, view, settingsStore, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (message.obj == null) {
                            return false;
                        } else if (((String)message.obj).isEmpty()) {
                            return false;
                        }
                        priceEditable = message.arg1;
                        setPriceUnit(((String)message.obj).trim());
                        return false;
                    }
                });
            }
        });
        priceAutoFilled = false;
        ((EditText)this.findViewById(R.id.pricetotal_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {
                updatePaymentRemainder();
                // a change made by the price calculation does not switch the price to manual
                if (!priceAutoFilled) {
                    // Typing a total switches to manual pricing and shows the edit icon; clearing
                    // the field returns to automatic mode.
                    if (!editable.toString().isEmpty()) {
                        priceEditable = PaymentUnitsDialog.otherCode;
                        findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
                    } else {
                        priceEditable = PaymentUnitsDialog.matchCode;
                        findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);

                    }
                } else {
                    priceAutoFilled = false;
                }
            }
        });
        ((EditText)this.findViewById(R.id.paydiscount_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {
                updatePaymentRemainder();
            }
        });
        ((EditText)this.findViewById(R.id.payadvance_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void afterTextChanged(Editable editable) {
                updatePaymentRemainder();
            }
        });
        (findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The service picker needs a positive duration. It gets the current ids, duration
                // and head counts and returns under svcRequestCode.
                if (toTime-fromTime <= 0) {
                    return;
                }
                String adultsStr = ((EditText)findViewById(R.id.adults_value_et)).getText().toString();
                int adultsNo = 0;
                if (adultsStr != null && !adultsStr.isEmpty()) {
                    adultsNo = Integer.parseInt(adultsStr);
                }
                String childrenStr = ((EditText)findViewById(R.id.children_value_et)).getText().toString();
                int childrenNo = 0;
                if (childrenStr != null && !childrenStr.isEmpty()) {
                    childrenNo = Integer.parseInt(childrenStr);
                }
                Intent serviceBookingIntent = new Intent(getApplicationContext(),ServiceSelectAct_dds.class);
                serviceBookingIntent.putExtra("svi", serviceIds);
                serviceBookingIntent.putExtra("dr", toTime - fromTime);
                serviceBookingIntent.putExtra("adc", adultsNo);
                serviceBookingIntent.putExtra("chc", childrenNo);
                activity.startActivityForResult(serviceBookingIntent,svcRequestCode);
            }
        });
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The overlay is shown first, and the save is posted 20 ms later on the same
                // handler, so the overlay can be drawn before the save runs.
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        onOkOrCancel(view);
                    }
                }, 20);

            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkOrCancel((ImageButton) view);
            }
        });

        adLoader = new AdLoader();
        adLoader.init(activity);
    }


    @Override
    protected void onDestroy() {
        if (rtcDurationHelper != null) {
            rtcDurationHelper.stopTimer();
        }
        if (appointmentId == -1) {
            persistRtcDuration();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reminderMode != -1 || smsReminderMode != -1) {
            ensureReminderPermissions();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appConfig = DatabaseInitializer.loadConfig(getApplicationContext());
        loadCustomers();

        loadReservation(appointmentId);

        if (pendingCustomerId != -1) {
            try {
                customerFilterEdit.setText(customerNames.get(pendingCustomerId));
            } catch (Exception ex) {}
            pendingCustomerId = -1;
        }

        // A -2 still present here means no row supplied a mode, so that reminder becomes -1.
        if (reminderMode == -2) {
            this.reminderMode = -1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, reminderMode));
            updateReminderIcon();
        }
        if (smsReminderMode == -2) {
            smsReminderMode = -1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderCalculator.getReminderLabel(this.activity, smsReminderMode));
            createSmsReminderIcon();
        }

        // Group names are read again on each start to build spinnerAdapter.
        servantNames = ServantDao.getServantNames(getApplicationContext());
        defaultServantId = ServantDao.getDefaultServantId(getApplicationContext());
        String[] servantNamesList = new String[servantNames.size()];
        servantNames.values().toArray(servantNamesList);
        this.spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, servantNamesList);
        // selectedServantId becomes the default group for a new reservation, or when none is
        // chosen, unless a pending choice is set.
        if ((appointmentId == -1 || selectedServantId == -1) && pendingServantId == -1) {
            selectedServantId = defaultServantId;
        } else {
            if (pendingServantId != -1) {
                selectedServantId = pendingServantId;
            }
            ServantDao.getServantValues(getApplicationContext(), selectedServantId).getAsInteger(getApplicationContext().getResources().getString(R.string.tc_servant_const_id)).intValue();
        }
        updateDateTimeButtons();
        updateOkButton();
    }
}
