/*
 * Fills the history log footer panel with the details of one stored history record, read by id
 * through HistoryDao.getRecordValues. A reservation start timestamp of -1 marks a task-only
 * record, which fills the to-do container. Any other value fills the reservation container with
 * dates, employee, duration, title, guest counts, participants, resource, services, payments,
 * description and progress. Almost every text field is either set and shown or cleared and hidden,
 * so values from a previously shown record do not remain. Employee and participant fields stored
 * as numeric ids are resolved to names and written back with HistoryDao.updateRecord, which
 * changes the stored record.
 */
package app.history;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import app.booking.UserRepository;
import app.booking.DatabaseHelper;
import app.booking.TimeFormat;
import app.booking.EmployeeDb;
import app.booking.HistoryDao;
import app.booking.PaymentSummaryView;
import app.booking.ThemeUtils;

import gmin.app.reservations.dds2.free.R;

import java.util.Calendar;

/**
 * Populates the history footer panel of ActHistoryLog for either a
 * reservation record or a task-only record.
 */
public class HistoryFooterBinder {
    /**
     * Works directly on the views of the given activity, so its layout must contain both footer
     * containers and every view named here; only the container for the record's kind is left
     * visible.
     */
    public void showFooter(Activity activity, DatabaseHelper dbHelper, long _id) {
        // Reads all columns of the history record with this id into one ContentValues; every later
        // lookup uses keys taken from string resources.
        ContentValues values = HistoryDao.getRecordValues(_id, activity, dbHelper);
        // Only a null result stops here, leaving the footer showing whatever it held before.
        if (values == null) return;

        Calendar calendar = Calendar.getInstance();
        // Neither branch formats this completion timestamp: each sets its own timestamp before any
        // formatting.
        calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));

        // A value of -1 in the start column selects the task-only layout; any other value,
        // including 0, is treated as a reservation.
        if (values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)) == -1) { // todos only row
            // TD due date
            if (values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {
                calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                // A due timestamp of -1, or a null or empty formatted string, clears and hides the
                // due date view.
                String dueDateTimeS = TimeFormat.formatDateTime(activity, calendar);
                if (dueDateTimeS != null && !dueDateTimeS.isEmpty()) {
                    ((TextView) (activity.findViewById(R.id.fotter_hist_td_due_date_tv))).setText(dueDateTimeS);
                    activity.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) (activity.findViewById(R.id.fotter_hist_td_due_date_tv))).setText("");
                    activity.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.GONE);
                }
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_due_date_tv))).setText("");
                activity.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.GONE);
            }
            // Todo Title
            String tTitle = values.getAsString(activity.getString(R.string.tc_hist_title));
            // Each field follows one pattern: non-empty text is set and shown, otherwise the view
            // is cleared and hidden, because the same footer views are reused for every record
            // shown.
            if (tTitle != null && !tTitle.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_title_tv))).setText(tTitle);
                activity.findViewById(R.id.fotter_hist_td_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_title_tv))).setText("");
                activity.findViewById(R.id.fotter_hist_td_title_tv).setVisibility(View.GONE);
            }
            // Todo Explanation
            String tDesc = values.getAsString(activity.getString(R.string.tc_hist_desc));
            if (tDesc != null && !tDesc.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_desc_tv))).setText(tDesc);
                activity.findViewById(R.id.fotter_hist_td_desc_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_desc_tv))).setText("");
                activity.findViewById(R.id.fotter_hist_td_desc_tv).setVisibility(View.GONE);
            }
            // Todo Progress
            String tProgress = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (tProgress != null && !tProgress.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_progress_tv))).setText(tProgress);
                activity.findViewById(R.id.fotter_hist_td_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_hist_td_progress_tv))).setText("");
                activity.findViewById(R.id.fotter_hist_td_progress_tv).setVisibility(View.GONE);
            }
            // switch visibility of FOOTER containers
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            // The containers are switched after filling, so only the to-do details are visible for
            // this record.
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);

        } else { // reservation
            // Reservation normal date and time
            calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView) (activity.findViewById(R.id.rsv_start_date))).setText(TimeFormat.formatDateTime(activity, calendar));
            // The same Calendar is reused for the end timestamp after the start text has been
            // formatted, so each format call must follow its own set.
            calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)));
            ((TextView) (activity.findViewById(R.id.rsv_end_date))).setText(TimeFormat.formatDateTime(activity, calendar));

            // visibility and emphasize
            if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0) { // start
                (activity.findViewById(R.id.rsv_start_ico)).setVisibility(View.VISIBLE);
                (activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.GONE);
                ((TextView) (activity.findViewById(R.id.rsv_start_date))).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) (activity.findViewById(R.id.rsv_start_date))).setTypeface(null, Typeface.BOLD);
                ((TextView) (activity.findViewById(R.id.rsv_end_date))).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                ((TextView) (activity.findViewById(R.id.rsv_end_date))).setTypeface(null, Typeface.ITALIC);
            } else {
                (activity.findViewById(R.id.rsv_start_ico)).setVisibility(View.GONE);
                (activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.VISIBLE);
                ((TextView) (activity.findViewById(R.id.rsv_start_date))).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGray2Color));
                ((TextView) (activity.findViewById(R.id.rsv_start_date))).setTypeface(null, Typeface.ITALIC);
                ((TextView) (activity.findViewById(R.id.rsv_end_date))).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) (activity.findViewById(R.id.rsv_end_date))).setTypeface(null, Typeface.BOLD);
            }

            // hide the end date when its timestamp is near zero
            if (values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) < 50065408) {
                (activity.findViewById(R.id.rsv_end_ico)).setVisibility(View.GONE);
                // Runs after the emphasis block, so an end timestamp below 50065408, e.g. 0 or -1,
                // hides the end icon even when the end side was chosen for emphasis above.
                activity.findViewById(R.id.rsv_end_date).setVisibility(View.GONE);
            }

            // Employee
            String empliName = "";
            empliName = values.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            // The pattern accepts an optional leading minus, then digits and commas, with at least
            // one character: "12" is parsed and looked up by EmployeeDb.displayName, while "3,5"
            // also matches but fails Long.parseLong and ends as an empty name. An empty string
            // does not match and is simply hidden below.
            if (empliName.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                long empliId = -1;
                try {
                    empliId = Long.parseLong(empliName);
                    empliName = EmployeeDb.displayName(empliId, activity, dbHelper);
                } catch (Exception ign) {
                    empliName = "";
                }
                // The resolved name is written back over the stored value, so later calls show it
                // without another lookup or write. An empty name on failure is not written back.
                ContentValues cv = new ContentValues();
                // The key is the same employee column read above, so updateRecord replaces the
                // stored id text with the resolved name.
                cv.put(activity.getString(R.string.tc_hist_rsv_employee_text), empliName);
                if (!empliName.isEmpty())
                    HistoryDao.updateRecord(_id, cv, activity, dbHelper);
            }
            // A resolved or stored name is shown framed by asterisks, e.g. "* name *".
            if (empliName != null && !empliName.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_employee_tv))).setText("* " + empliName + " *");
                (activity.findViewById(R.id.fotter_rsv_employee_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_employee_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_employee_tv)).setVisibility(View.GONE);
            }

            // Duration
            String durS = values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            ((TextView) (activity.findViewById(R.id.rsv_date_dur_tv))).setText(durS);
            (activity.findViewById(R.id.rsv_date_dur_tv)).setVisibility(View.VISIBLE);
            // Title
            String title = values.getAsString(activity.getString(R.string.tc_hist_title));
            // The title is hidden when empty, whereas the duration just above is always made
            // visible, even when its stored text is empty.
            if (!title.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_title_tv))).setText(title);
                (activity.findViewById(R.id.fotter_rsv_title_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_title_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_title_tv)).setVisibility(View.GONE);
            }
            // Adults Children
            String adultsS = "";
            // Guest counts are added only when above zero and are joined by " / ": 2 adults and 1
            // child give the adults label, two spaces and 2, then " / ", then the children label,
            // two spaces and 1; with both at 0 the view is hidden.
            if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt)) > 0)
                adultsS = activity.getString(R.string.text_AdultsC) + "  " + values.getAsString(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt)) > 0) {
                if (!adultsS.isEmpty()) adultsS += " / ";
                adultsS += activity.getString(R.string.text_ChildrenC) + "  " + values.getAsString(activity.getString(R.string.tc_hist_rsv_children_cnt));
            }
            if (!adultsS.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_adults_children_tv))).setText(adultsS);
                (activity.findViewById(R.id.fotter_rsv_adults_children_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_adults_children_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_adults_children_tv)).setVisibility(View.GONE);
            }
            // Participants
            String prtcps = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            // A participants value matching the same id pattern as the employee field is passed to
            // UserRepository.resolveContactIds, and the result is written back in every case,
            // unlike the employee field, which is written back only when non-empty.
            if (prtcps.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                prtcps = UserRepository.resolveContactIds(activity, dbHelper, prtcps);
                ContentValues cv = new ContentValues();
                cv.put(activity.getString(R.string.tc_hist_rsv_participants_text), prtcps);
                HistoryDao.updateRecord(_id, cv, activity, dbHelper);
            }
            if (prtcps != null && !prtcps.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_participants_tv))).setText(prtcps);
                (activity.findViewById(R.id.fotter_rsv_participants_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_participants_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_participants_tv)).setVisibility(View.GONE);
            }
            // Resource
            String prcsRes = values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            // Resource and services are shown exactly as stored, with no id resolution.
            if (prcsRes != null && !prcsRes.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_resource_tv))).setText(prcsRes);
                (activity.findViewById(R.id.fotter_rsv_resource_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_resource_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_resource_tv)).setVisibility(View.GONE);
            }
            // Services
            String srvcsS = values.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if (srvcsS != null && !srvcsS.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_srvcs_tv))).setText(srvcsS);
                (activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_srvcs_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setVisibility(View.GONE);
            }
            // Payments
            if (values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)) > 0) {
                // init payments totals viewer
                PaymentSummaryView paySummary = new PaymentSummaryView();
                // Reached when at least one of total, discount, advance or deposit is above zero,
                // e.g. a deposit of 20 with the rest at 0 still shows the table; updateTotals
                // receives the unit and all four amounts, and when all four are 0 or below the
                // table is hidden instead.
                paySummary.updateTotals(
                        (TableLayout) activity.findViewById(R.id.payments_fragment),
                        values.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));
                activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
            } else activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);

            // Descr.
            String descrS = values.getAsString(activity.getString(R.string.tc_hist_desc));
            // Description and progress follow the same show-or-hide pattern as the to-do fields
            // but fill the reservation container's own views.
            if (descrS != null && !descrS.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_descr_tv))).setText(descrS);
                (activity.findViewById(R.id.fotter_rsv_descr_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_descr_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_descr_tv)).setVisibility(View.GONE);
            }
// Progress
            String progressS = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progressS != null && !progressS.isEmpty()) {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_progress_tv))).setText(progressS);
                (activity.findViewById(R.id.fotter_rsv_progress_tv)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) (activity.findViewById(R.id.fotter_rsv_progress_tv))).setText("");
                (activity.findViewById(R.id.fotter_rsv_progress_tv)).setVisibility(View.GONE);
            }

            // switch visibility of FOOTER containers
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
            // Hiding the to-do container last leaves only reservation details visible, even when
            // the record shown before was task-only.
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
        }
    }
}
