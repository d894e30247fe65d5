/*
 * Builds and shows a popup listing the persons attached to one reservation, and turns a tap or a
 * checked selection into an email, SMS, phone call, WhatsApp launch or timeline screen.
 * showPersonsDialog loads the reservation, fills the items_list_ll container with one row per
 * person between separator buttons, and wires each row according to anCen, action and the id of
 * the view that opened the dialog. With anCen 2 and several persons, rows carry ContactCheckBox
 * items, and the OK button, which starts disabled, sends to the checked ones. The private helpers
 * walk that same container to count, name and address the checked rows. buildMessageText fills the
 * configured message template, reading the date from the static reservationDate that
 * setReservationDate refreshes just before.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.timeline.ActTimeLine;
import app.reservation.view.ContactCheckBox;

import java.util.ArrayList;
import java.util.Calendar;

public class ContactPickerDialog {

    /**
     * Static, so it is shared by every dialog this class builds. showPersonsDialog sets it through
     * setReservationDate before any row is created, and buildMessageText sets it again from its
     * own reservation at send time, right before reading it.
     */
    private static String reservationDate = "";

    /**
     * Joins the email addresses (action 3) or phone numbers (action 4) of every checked contact
     * with "," and no space, so checked contacts A and B give "A,B". Any other action picks no
     * field and returns "". The result goes straight into an email or SMS recipient.
     */
    private static String collectContactAddresses(View dialogView,
            Activity activity, DatabaseHelper dbHelper, int action) {
        String result = "";
        // Rows are LinearLayouts and separators are Buttons, so the instanceof test skips the
        // separators and only searches the rows for checkboxes.
        for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            if (((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) dialogView
                        .findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox) {
                        if (((ContactCheckBox) ll.getChildAt(j)).isChecked()) {
                            // A checked box whose id yields no contact is skipped, adds no comma
                            // and leaves the joined string unchanged.
                            ContentValues contato = UserRepository.getContact(
                                    ((ContactCheckBox) ll.getChildAt(j)).contactId, activity, dbHelper);
                            if (contato == null) {
                                continue;
                            }
                            String fld = "";
                            if (action == 3) {
                                fld = activity.getString(R.string.tc_user_email);
                            } else if (action == 4) {
                                fld = activity
                                        .getString(R.string.tc_user_tel_no);
                            }
                            // For actions other than 3 and 4 the field name stays empty, so
                            // nothing is appended for any contact.
                            if (fld.trim().length() > 0) {
                                // The comma goes in only once something is already present, so
                                // there is never a leading or doubled separator.
                                if (result.length() > 0) {
                                    result += ",";
                                }
                                result += contato.getAsString(fld);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks the rows like collectContactAddresses but joins the checked contacts' formatted names
     * with ", ". fullNameStyle is passed unchanged to UserRepository.formatContactName. Two
     * checked people give "name1, name2", and none give "".
     */
    private static String collectContactNames(View dialogView, Context context,
            DatabaseHelper dbHelper, int fullNameStyle) {
        String result = "";
        for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            if (((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) dialogView
                        .findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox) {
                        if (((ContactCheckBox) ll.getChildAt(j)).isChecked()) {
                            ContentValues contato = UserRepository.getContact(
                                    ((ContactCheckBox) ll.getChildAt(j)).contactId, context, dbHelper);
                            if (contato == null) {
                                continue;
                            }
                            if (result.length() > 0) {
                                result += ", ";
                            }
                            result += UserRepository.formatContactName(context,
                                    dbHelper, ((ContactCheckBox) ll.getChildAt(j)).contactId, fullNameStyle);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts checked boxes whose contact still loads, with the same row walk as the other helpers.
     * The OK handler uses a result of 0 to abandon sending.
     */
    private static int countCheckedItems(View dialogView, Activity activity,
            DatabaseHelper dbHelper) {
        int result = 0;
        for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildCount(); i++) {
            if (((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) dialogView
                        .findViewById(R.id.items_list_ll)).getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox) {
                        if (((ContactCheckBox) ll.getChildAt(j)).isChecked()) {
                            ContentValues contato = UserRepository.getContact(
                                    ((ContactCheckBox) ll.getChildAt(j)).contactId, activity, dbHelper);
                            if (contato == null) {
                                continue;
                            }
                            result++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fills the configured message template by swapping each pattern token for reservation data.
     * String.replace swaps every occurrence, so a token used twice is filled twice.
     */
    private static String buildMessageText(View dialogView, Context context,
            ArrayList<Long> contactIds, ContentValues reservation,
            DatabaseHelper dbHelper) {
        // Recomputes the shared reservationDate from this reservation, because the static field
        // may have been overwritten by another dialog since this one opened.
        setReservationDate(context, reservation, Calendar.getInstance());
        String text = DatabaseInitializer.readConfigValue(context,
                context.getString(R.string.appCfg_msgExtTemplate));
        text = text.replace(
                context.getString(R.string.smsPattern_date),
                reservationDate);
        text = text.replace(
                context.getString(R.string.smsPattern_duration),
                TimeFormat.formatDuration(context,
                        reservation
                                .getAsInteger(context
                                        .getString(R.string.tc_reservDurMs))));
        ContentValues contentValues = ResourceDao
                .getService(reservation.getAsLong(context
                        .getString(R.string.tc_reservation_srvc_id)), context, dbHelper);
        // The resource token is only replaced when the service lookup returns data. Otherwise the
        // raw token stays in the message text.
        if (contentValues != null && contentValues.size() > 0) {
            text = text.replace(
                    context.getString(R.string.smsPattern_resource),
                    contentValues.getAsString(context
                            .getString(R.string.tc_res_note)));
        }
        // The employee name is formatted with style 2, the same style used for contact names
        // below.
        text = text
                .replace(context.getString(R.string.smsPattern_employee),
                        EmployeeDb.formatName(context,
                                dbHelper, reservation.getAsLong(
                                        context
                                                .getString(R.string.tc_rsv_emp_id)), 2));
        String contatoSurname = "";
        String contatoName = "";
        // The choice depends on the reservation's whole person list, not on which rows are
        // checked. With exactly one person, that contact's own surname and first name fill the two
        // name tokens.
        if (contactIds.size() == 1) {
            contentValues = UserRepository.getContact(contactIds.get(0), context, dbHelper);
            if (contentValues != null && contentValues.size() > 0) {
                contatoSurname = contentValues
                        .getAsString(context
                                .getString(R.string.tc_user_surname));
                contatoName = contentValues.getAsString(context
                        .getString(R.string.tc_user_name));
            }
        } else if (text.contains(context
                .getString(R.string.smsPattern_fname))) {
            // With several persons, the first-name-surname token is tested first. If the template
            // has it, the joined names of the checked contacts go there and the plain name token
            // becomes empty. Only a template without it puts the joined names into the name token.
            contatoSurname = collectContactNames(dialogView, context, dbHelper, 2);
        } else if (text.contains(context.getString(R.string.smsPattern_name))) {
            contatoName = collectContactNames(dialogView, context, dbHelper, 2);
        }
        // Both name tokens are always replaced, with an empty string when no branch above set
        // them, so no raw name token survives.
        text = text.replace(context.getString(R.string.smsPattern_fname),
                contatoSurname);
        text = text.replace(
                context.getString(R.string.smsPattern_name),
                contatoName);
        // The signature comes from a separate configuration value and is inserted last.
        text = text.replace(
                context.getString(R.string.smsPattern_signature), DatabaseInitializer.readConfigValue(
                        context, context.getString(R.string.app_cfg_param_sms_sign)));
        return text;
    }

    /**
     * Converts the reservation's start timestamp into display text in the shared static field.
     * Seconds are zeroed first, so a start at 10:15:42 is formatted as 10:15:00. Milliseconds are
     * left as they are.
     */
    private static void setReservationDate(Context context, ContentValues reservation,
            Calendar cal) {
        cal.setTimeInMillis(reservation.getAsLong(context
                .getString(R.string.tc_reservFromTs)));
        cal.set(Calendar.SECOND, 0);
        reservationDate = TimeFormat.formatDateTime(context, cal);
    }

    /**
     * Entry point. Builds the popup, fills it from the reservation, wires the handlers and shows
     * it anchored to anchorView. anCen 1 gives single-tap actions per row. anCen 2 sends a
     * message, by tapping a lone person's row or by checking rows and pressing OK. action picks
     * email (3), SMS (4) or the register variant (5).
     */
    public static void showPersonsDialog(final Activity activity,
            final DatabaseHelper dbHelper,
            final DatabaseInitializer config, final int anCen,
            final int action, // 4=SMS 3=Email
            final long reservationId, Handler.Callback callback,
            int viewId, View anchorView) {

        // create dialog
        PopupBuilder dialogBuilder = new PopupBuilder();
        dialogBuilder.create(activity, R.layout.sel_persons4msg_dlg);
        final View dialogView = dialogBuilder.getView();
        final PopupWindow dialogWindow = dialogBuilder.getWindow();
        // delete previous items
        ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).removeAllViews();
        // gather Reservation Info
        final ContentValues reservation = ReservationQueries.getReservationValues(reservationId, activity, dbHelper);
        // With no reservation the method returns before any rows are added or the popup is shown,
        // so nothing appears.
        if (reservation == null) {
            return;
        }
        // Sets the shared date before any row or handler is created. buildMessageText sets it
        // again at send time.
        setReservationDate(activity, reservation, Calendar.getInstance());
        // set dialog title, icon and adjust behavior
        if (anCen == 1 && action != 5) {
            // In call mode, other than register, each row acts on its own, so the OK button is
            // hidden with GONE and the button strip gets a different background.
            dialogBuilder.setTitle(activity.getString(R.string.text_call));
            dialogView.findViewById(R.id.ok_btn).setVisibility(8);
            dialogView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        } else if (action == 3) {
            dialogBuilder.setTitle(activity.getString(R.string.text_email));
            ((ImageView) dialogView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(R.drawable.ic_email_cn);
            dialogView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        } else if (action == 4) {
            dialogBuilder.setTitle(activity.getString(R.string.text_sms));
            ((ImageView) dialogView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(ThemeUtils.resolveAttr(activity, R.attr.ic_sms_cn));
            dialogView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        } else if (action == 5) {
            dialogBuilder.setTitle(activity.getString(R.string.text_Register));
            // Register mode also hides the OK button, because its rows act directly.
            dialogView.findViewById(R.id.ok_btn).setVisibility(8);
            dialogView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        }
        // gather Persons List
        final ArrayList<Long> personIds = ReservationQueries.parseIdList(
                reservation.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
        // define display params
        ContentValues contact = new ContentValues();
        // Shared layout params for every row: full width, centred vertically, with the same top
        // and bottom margin.
        LinearLayout.LayoutParams llParamsW = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llParamsW.gravity = Gravity.CENTER_VERTICAL;
        llParamsW.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        llParamsW.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
        // Row icons are square, with each side 1.3 times the default text size. A 20 px text size
        // gives 26 x 26 px, truncated to int.
        LinearLayout.LayoutParams ivLParams = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.3),
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.3));
        ivLParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        ivLParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams tvLParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLParams.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        tvLParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams cbLParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        cbLParams.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams separatorTopParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        separatorTopParams.setMargins(activity.getResources().getDimensionPixelSize(
                R.dimen.dialog_btn_paddingLeftRight),
                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        separatorParams.setMargins(activity.getResources().getDimensionPixelSize(
                R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);
        // Resolves the themed checkbox drawable once, and reuses it for the Select All box and
        // every row box.
        int cbBg = ThemeUtils.resolveAttr(activity, R.attr.cb_custom);
        ((RadioGroup) dialogView.findViewById(R.id.radio_grp)).removeAllViews();
        ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).removeAllViews();
        // A top separator is always added first, so the list opens with a line even when no person
        // rows follow.
        Button separatorTop = new Button(activity);
        int separatorColor = activity.getColor(R.color.menu_btns_separatorline_color);
        // The multi-select layout uses a fixed colour value instead of the themed separator
        // colour, for the top line and every later separator.
        if (anCen == 2 && personIds.size() > 1) {
            separatorColor = 1122867;
        }
        separatorTop.setBackgroundColor(
                separatorColor);
        ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(separatorTop,
                separatorTopParams);
        // Add check box "Select All"
        if (anCen == 2 && personIds.size() > 1) {
            // The Select All box carries id -1, which marks it apart from real person ids in the
            // row walks.
            ContactCheckBox cb = new ContactCheckBox(activity, -1L);
            cb.setButtonDrawable(cbBg);
            cb.setChecked(false);
            cb.setSingleLine();
            cb.setText("");
            cb.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3);
            // Checking or unchecking Select All copies its state to every enabled checkbox in the
            // list. Each change fires that box's own listener, which then updates the OK button.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LinearLayout ll;
                    for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.items_list_ll))
                            .getChildCount(); i++) {
                        if (((LinearLayout) dialogView.findViewById(R.id.items_list_ll))
                                .getChildAt(i) instanceof LinearLayout) {
                            ll = (LinearLayout) ((LinearLayout) dialogView
                                    .findViewById(R.id.items_list_ll)).getChildAt(i);
                            for (int j = 0; j < ll.getChildCount(); j++) {
                                if (ll.getChildAt(j) instanceof ContactCheckBox) {
                                    // Boxes disabled for lacking an email or phone number are left
                                    // unchanged, so Select All never checks them.
                                    if (((ContactCheckBox) ll.getChildAt(j)).isEnabled()) {
                                        ((ContactCheckBox) ll.getChildAt(j)).setChecked(isChecked);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            LinearLayout ll = new LinearLayout(activity);
            ll.setBackgroundResource(R.drawable.td_row_selector);
            ll.setLayoutParams(llParamsW);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setClickable(true);

            // The Select All row's label is empty; only the checkbox is visible.
            TextView tv = new TextView(activity);
            ThemeUtils.applyStyle(activity, tv, R.style.dataForm_labelStyle);
            ll.addView(cb, cbLParams);
            ll.addView(tv, tvLParams);
            ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(ll,
                    llParamsW);

            Button separator = new Button(activity);
            separator.setBackgroundColor(
                    separatorColor);
            ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(separator,
                    separatorParams);
        }
        // Add all items (1..n)
        int supportedMethod, mask;
        // One row per person id in the reservation. Ids whose contact cannot be loaded are skipped
        // entirely, with no row and no separator.
        for (final long i : personIds) {
            LinearLayout ll = new LinearLayout(activity);
            ll.setBackgroundResource(R.drawable.td_row_selector);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setClickable(true);
            contact = UserRepository.getContact(i, activity, dbHelper);
            if (contact == null) {
                continue;
            }
            String fld1 = "";
            final String tel = contact.getAsString(activity
                    .getString(R.string.tc_user_tel_no));
            fld1 = contact.getAsString(activity.getString(R.string.tc_user_surname));
            // The first name is appended only when a surname exists. "Smith" and "Ann" give "Smith
            // Ann", while a contact with only a first name shows that name. The display text
            // adds two leading spaces.
            if (fld1 == null) {
                fld1 = "";
            }
            if (!fld1.isEmpty()) {
                fld1 += " " + contact.getAsString(activity.getString(R.string.tc_user_name));
            } else if (contact.getAsString(activity.getString(R.string.tc_user_name)) != null) {
                fld1 = contact.getAsString(activity.getString(R.string.tc_user_name));
            }
            final String contactName = fld1;
            final String htmlText = "  " + fld1;
            // Bit 0 (value 1) means a phone number exists and bit 1 (value 2) means an email
            // exists. A contact with both gives 3, and one with only an email gives 2.
            supportedMethod = 0;
            mask = 1;
            if (!contact.getAsString(activity.getString(R.string.tc_user_tel_no)).isEmpty()) {// "SMS,Call"
                supportedMethod = supportedMethod | mask;
            }
            mask = mask << 1;
            if (!contact.getAsString(activity.getString(R.string.tc_user_email)).isEmpty()) {
                supportedMethod = supportedMethod | mask;
            }
            final TextView tv = new TextView(activity);
            ThemeUtils.applyStyle(activity, tv, R.style.dataForm_labelStyle);
            tv.setSingleLine();
            tv.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            tv.setText(htmlText);
            tv.setPadding(0, activity.getResources().getDimensionPixelSize(
                    R.dimen.dialog_btn_margin), activity.getResources()
                    .getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources()
                            .getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // The label's minimum width is a fraction of a footer-button width. A 200 px dimension
            // gives 140 px in anCen 1 and 146 px in anCen 2.
            float fontScale = .7f;
            if (anCen == 2) {
                fontScale = .73f;
            }
            tv.setMinWidth(
                    (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_2fotterBtn_minWidth) * fontScale));
            tv.setGravity(Gravity.CENTER);
            // A final copy so the anonymous listeners below can read this row's bitmask.
            final int supportedOptions = supportedMethod;
            // Multi-select mode: a checkbox and label per row, and sending happens through the OK
            // button.
            if (anCen == 2 && personIds.size() > 1) { // Add check box
                ContactCheckBox cb = new ContactCheckBox(activity, i);
                cb.setButtonDrawable(cbBg);
                cb.setChecked(false);
                cb.setSingleLine();
                cb.setText("");
                cb.setPadding(0, activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_padding), 0, activity
                        .getResources().getDimensionPixelSize(
                                R.dimen.dialog_btn_padding));
                // The row itself stops taking taps, so selection happens only through the
                // checkbox.
                ll.setClickable(false);
                // A contact without the address this action needs is dimmed to 60% and its box
                // disabled. Its box never gets a listener, so it cannot be checked.
                if (action == 3 && (supportedOptions & 0x0002) == 0) {
                    cb.setAlpha(.6f);
                    tv.setAlpha(.6f);
                    cb.setEnabled(false);
                } else if (action == 4 && (supportedOptions & 0x0001) == 0) {
                    cb.setAlpha(.6f);
                    tv.setAlpha(.6f);
                    cb.setEnabled(false);
                } else {
                    cb.setAlpha(1f);
                    tv.setAlpha(1f);
                    cb.setEnabled(true);
                    // After any change, scans all checkboxes and enables the OK button only while
                    // at least one is checked. The Select All box is also a ContactCheckBox in a
                    // row, so its checked state counts too.
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            LinearLayout ll;
                            boolean checked = false;
                            for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.items_list_ll))
                                    .getChildCount(); i++) {
                                if (((LinearLayout) dialogView.findViewById(R.id.items_list_ll))
                                        .getChildAt(i) instanceof LinearLayout) {
                                    ll = (LinearLayout) ((LinearLayout) dialogView
                                            .findViewById(R.id.items_list_ll)).getChildAt(i);
                                    for (int j = 0; j < ll.getChildCount(); j++) {
                                        if (ll.getChildAt(j) instanceof ContactCheckBox) {
                                            if (((ContactCheckBox) ll.getChildAt(j))
                                                    .isChecked()) {
                                                checked = true;
                                                // The break only leaves the inner loop of one row.
                                                // The outer loop keeps going, but checked cannot
                                                // return to false.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            ImageButton okButton = (ImageButton) dialogView.findViewById(R.id.ok_btn);
                            if (checked) {
                                okButton.setEnabled(true);
                                okButton.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.formLabelOkIco));
                            } else {
                                okButton.setEnabled(false);
                                okButton.setImageResource(R.drawable.ic_ok_off);
                            }
                        }
                    });
                }
                ll.addView(cb, cbLParams);
                ll.addView(tv, tvLParams);
                ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(ll, llParamsW);
            } else if (anCen == 2 && personIds.size() == 1) {
                // A single person is messaged directly from the row tap. The message is built at
                // tap time from this dialog's reservation.
                ImageView iv = new ImageView(activity);
                // A lone person's row shows an icon that matches the action. For other actions the
                // icon stays empty.
                if (action == 3) {
                    iv.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.ic_email_cn));
                } else if (action == 4) {
                    iv.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.ic_sms_cn));
                }
                ll.addView(iv, ivLParams);
                ll.addView(tv, tvLParams);
                final PopupWindow dw = dialogWindow;
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // SMS goes to this row's phone number with the message built at tap time.
                        // The dialog is then dismissed.
                        if (action == 4) {
                            PhoneActions.sendSms(activity, tel,
                                    buildMessageText(dialogView, activity, personIds, reservation, dbHelper));
                        } else if (action == 3) {
                            String msg = buildMessageText(
                                    dialogView, activity, personIds, reservation, dbHelper);
                            // An empty or null message stops the email before any intent is sent,
                            // and the dialog stays open.
                            if (msg == null || msg.isEmpty()) {
                                return;
                            }
                            // Looks up the contact again by id at tap time to get the email
                            // address, instead of reusing the row's contact values.
                            String emailAddress = UserRepository.getContact(i, activity, dbHelper).getAsString(activity
                                    .getString(R.string.tc_user_email));
                            // Sends the address, subject and text through a chooser for
                            // message/rfc822 apps, so the user picks the mail client.
                            Intent iSend = new Intent(Intent.ACTION_SEND);
                            iSend.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                            iSend.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            iSend.putExtra(Intent.EXTRA_TEXT, msg);
                            iSend.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(iSend,
                                    activity.getString(R.string.text_email)));
                        }
                        dw.dismiss();
                    }
                });
                ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(ll, llParamsW);
            } else if (anCen == 1) {// this dialog is used for call, WhatsApp and timeline options
                // Call-mode row. Its icon and click target depend on which view opened the dialog:
                // WhatsApp, call, or timeline.
                ImageView iv = new ImageView(activity);
                // Without a phone number the row is dimmed and disabled, except in register mode.
                // A disabled view does not deliver clicks, so even the timeline handler below does
                // not fire for such a row.
                if (action != 5 && (supportedOptions & 0x0001) == 0) {// no phone number
                    iv.setAlpha(.6f);
                    tv.setAlpha(.6f);
                    ll.setEnabled(false);
                } else {
                    iv.setAlpha(1f);
                    tv.setAlpha(1f);
                    ll.setEnabled(true);
                }
                final PopupWindow dw = dialogWindow;
                if (viewId == R.id.whatsapp_btn || viewId == R.id.whatsapp_ll) {
                    final String whatsAppTel = tel;
                    iv.setImageResource(R.drawable.ic_whatsapp);
                    // The WhatsApp handler is attached only when the phone bit is set, so rows
                    // without a number do nothing on tap.
                    if ((supportedOptions & 0x0001) != 0) {
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dw.dismiss();
                                WhatsAppSender.launch(activity, whatsAppTel, contactName);
                            }
                        });
                    }
                } else if (viewId == R.id.hour_item_menu_call
                        || viewId == R.id.hour_item_menu_call_ll
                        || viewId == R.id.cache_item_menu_call
                        || viewId == R.id.cache_item_menu_call_ll) {

                    iv.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.ic_call_cn));
                    // As with WhatsApp, the call handler exists only for contacts with a phone
                    // number.
                    if ((supportedOptions & 0x0001) != 0) {
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                dw.dismiss();
                                PhoneActions.call(activity, tel);
                            }
                        });
                    }
                } else if (viewId == R.id.timeline_btn
                        || viewId == R.id.timeline_btn_ll) {
                    iv.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.ic_historylog_small));
                    // The timeline handler is attached whatever the contact's address bits are,
                    // because it needs only the person id.
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dw.dismiss();
                            Intent oActs = new Intent(activity, ActTimeLine.class);
                            // The timeline screen receives the person id under the extra key "pi".
                            oActs.putExtra("pi", new Long(i));
                            // Started for a result, so its outcome returns to the calling
                            // activity's onActivityResult under request code 19492.
                            activity.startActivityForResult(oActs, 19492);
                        }
                    });
                }
                ll.addView(iv, ivLParams);
                ll.addView(tv, tvLParams);
                ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(ll, llParamsW);
            }

            // Added after every person whose contact loaded, even when anCen matches none of the
            // branches above and no row was added.
            Button separator = new Button(activity);
            separator.setBackgroundColor(
                    separatorColor);
            ((LinearLayout) dialogView.findViewById(R.id.items_list_ll)).addView(separator,
                    separatorParams);
        }
        // dialog building
        final PopupWindow dw = dialogWindow;
        // Only the multi-select and single-tap message modes use the OK button. In anCen 1 it was
        // hidden earlier.
        if (anCen == 2) {
            final ImageButton okButton = (ImageButton) dialogView.findViewById(R.id.ok_btn);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The popup is dismissed first, so even a press with nothing checked closes
                    // the dialog without sending.
                    dw.dismiss();
                    if (countCheckedItems(dialogView, activity, dbHelper) == 0) {
                        return;
                    }
                    // The message is built before the addresses are collected. Its name tokens
                    // follow the rules in buildMessageText, based on the full person list.
                    String msg = buildMessageText(
                            dialogView, activity, personIds, reservation, dbHelper);
                    if (action == 3) {
                        String emailAddress = collectContactAddresses(dialogView, activity, dbHelper,
                                action);
                        // The joined address list must be at least 4 characters after trimming
                        // before an email is sent. A shorter list sends nothing.
                        if (emailAddress.trim().length() >= 4) {
                            Intent iSend = new Intent(Intent.ACTION_SEND);
                            iSend.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
                            iSend.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            iSend.putExtra(Intent.EXTRA_TEXT, msg);
                            iSend.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(iSend,
                                    activity.getString(R.string.text_email)));
                            return;
                        }
                    } else if (action == 4) {
                        String tels = collectContactAddresses(dialogView, activity, dbHelper, action);
                        // The SMS goes to all checked numbers at once as one comma-joined
                        // recipient string, under the same minimum length of 4.
                        if (tels.trim().length() >= 4) {
                            PhoneActions.sendSms(activity, tels, msg);
                            return;
                        }
                    } else {
                        // Actions other than email and SMS send nothing from the OK button.
                        return;
                    }
                    dw.dismiss();
                }
            });
            // OK starts disabled with the "off" icon. Only the row checkbox listener turns it on.
            okButton.setEnabled(false);
            okButton.setImageResource(R.drawable.ic_ok_off);
        }
        // Shows the finished popup anchored to the view that triggered it, with the themed dialog
        // background.
        dialogBuilder.show(activity, anchorView, ThemeUtils.getDialogBackground(activity));
    }

}
