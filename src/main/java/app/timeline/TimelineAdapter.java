/*
 * Shows history entries in a RecyclerView, each row with a header summary and a details section
 * that is filled and shown only while the entry's expanded flag is set. Every bind looks up the
 * entry's stored record by id through HistoryDao, so the list supplies only id, kind, timestamp
 * and the expanded flag. Tapping a header flips that flag, stores the tapped position in
 * expandedPosition and rebinds all rows, and only the row at that position fades its details in or
 * out. While filling reservation details, numeric employee and participant values are resolved to
 * names and written back to the record. The edit icon of an expanded row opens the entry editor
 * for a result.
 */
package app.timeline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActEditHistoryEntry;
import gmin.app.reservations.dds2.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.HistoryDao;
import app.booking.PaymentSummaryView;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;

/**
 * Rows are recycled, so each bind sets both the text and the visibility of every optional view;
 * clearing the text and hiding the view together keeps a reused row from showing a previous
 * entry's values.
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineRowHolder> {
    /**
     * One fade-in and one fade-out instance are shared by all rows; the fade-out gets a new
     * listener each time it is started.
     */
    Animation showAnimation;
    Animation hideAnimation;
    private boolean pendingFlag = false;
    /**
     * Position of the header tapped last, or -1 before any tap; it decides which row animates when
     * rows rebind, while every other row changes visibility at once.
     */
    private int expandedPosition = -1;

    private DatabaseHelper dbHelper;
    /**
     * Held by reference, not copied, so the expanded flags that header taps change in place are
     * seen by the caller too.
     */
    private ArrayList<HistoryEntry> entries;
    private Activity activity;

    /**
     * The activity is the context for string keys, theme attributes and date formatting, and it
     * launches the editor, so the editor's result returns to it.
     */
    public TimelineAdapter(ActTimeLineRsv activity, DatabaseHelper dbHelper, ArrayList<HistoryEntry> entries) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.entries = entries;

        // Fades from fully transparent to opaque over 300 ms; its listener does nothing.
        showAnimation = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades out over 120 ms; animateDetailsVisibility attaches the listener that hides the
        // view when the fade ends.
        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(120);

    }

    /**
     * Fills the details section for the row at position from the stored record: completion date
     * and closing comment for every entry, then either the reservation footer or the task footer,
     * showing one and hiding the other. If the record lookup returns null it returns at once,
     * leaving the section as the holder last showed it.
     */
    private void fillDetails(TimelineRowHolder holder, int position) {

        ContentValues values = HistoryDao.getRecordValues(entries.get(position).id, activity, dbHelper);
        if (values == null) {
            return;
        }

        String closing_date = null;
        String employee = null;

        // One calendar is reused for each timestamp in turn, so each use sets its time before
        // formatting.
        Calendar cal = Calendar.getInstance();
        // The completion timestamp must be present in the record, since the Long from getAsLong is
        // unboxed here.
        cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));
        // Hour plus minute is zero only when both are zero, so a completion at exactly midnight
        // shows the date alone: 00:00 gives a date, while 00:05 gives a sum of 5 and a date with
        // time.
        if (cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) == 0)
            closing_date = TimeFormat.formatDate(activity, cal);
        else
            closing_date = TimeFormat.formatDateTime(activity, cal);
        ((TextView) holder.rowLayout.findViewById(R.id.row2_completed_date_tv)).setText(closing_date);
        // The completion date is shown for every entry, reservation or not.
        holder.rowLayout.findViewById(R.id.row2_completed_date_tv).setVisibility(View.VISIBLE);

        String comment = values.getAsString(activity.getString(R.string.tc_hist_closing_comment));
        // A null or empty comment hides the view and clears its text, so a recycled row shows no
        // stale comment.
        if (comment != null && !comment.isEmpty()) {
            ((TextView) holder.rowLayout.findViewById(R.id.row2_closing_comment_tv)).setText(comment);
            holder.rowLayout.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.rowLayout.findViewById(R.id.row2_closing_comment_tv)).setText("");
            holder.rowLayout.findViewById(R.id.row2_closing_comment_tv).setVisibility(View.GONE);
        }

        // Reservations fill the fotter_rsv views and other entries the fotter_hist_td views; each
        // branch ends by showing its own footer and hiding the other.
        if (entries.get(position).isReservation) {

            String end_date = null;
            String dur = null;
            String participants = null;

            // Stored employee ids are resolved to names and written back to the record
            employee = values.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            // A purely numeric value is an id. A value containing commas makes parseLong throw, so
            // it resolves to an empty name, and an empty name is not written back.
            if (employee.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                // Example: a stored value of 42 is parsed to 42L and looked up with
                // EmployeeDb.displayName; a leading minus, as in -7, also parses.
                String resolved = "";
                try {
                    resolved = EmployeeDb.displayName(Long.parseLong(employee), activity, dbHelper);
                } catch (Exception e) {
                    resolved = "";
                }
                // The shown value becomes the resolved name even when it is empty, so an id
                // without a name shows no employee line.
                employee = resolved;
                ContentValues contentValues = new ContentValues();
                contentValues.put(activity.getString(R.string.tc_hist_rsv_employee_text), resolved);
                // Writing back only non-empty names keeps the stored id in the record, so the
                // lookup runs again the next time these details are filled.
                if (!resolved.isEmpty())
                    HistoryDao.updateRecord(entries.get(position).id, contentValues, (Activity) activity, dbHelper);
            }
            // A shown employee is framed as "* name *".
            if (employee != null && !employee.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_employee_tv)).setText("* " + employee + " *");
                holder.rowLayout.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_employee_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);
            }

            // cal now holds the start time; it is formatted only when an end timestamp is present.
            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));

            // An end timestamp above 1000000 selects start and end dates with a computed duration;
            // a value at or below it, such as 0, takes the branch that shows the stored duration
            // text.
            if (values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) > 1000000L) {

                // end_date first carries the formatted start time for rsv_start_date and is then
                // reassigned for the end view.
                end_date = TimeFormat.formatDateTime(activity, cal);
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_start_date)).setText(end_date);
                holder.rowLayout.findViewById(R.id.rsv_start_date).setVisibility(View.VISIBLE);

                cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)));
                end_date = TimeFormat.formatDateTime(activity, cal);
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_end_date)).setText(end_date);
                holder.rowLayout.findViewById(R.id.rsv_end_date).setVisibility(View.VISIBLE);

                // Duration is end minus start in milliseconds: for a start at 09:00 and an end at
                // 10:30 formatDuration receives 5400000.
                dur = TimeFormat.formatDuration(activity, values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)) - values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_dur_tv)).setText(dur);

                // An end_task of 0 emphasizes the start date (start icon, bold white text) and
                // mutes the end date (italic gray); any other value swaps the two. The header uses
                // the same flag to pick which time to show.
                if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0) {
                    holder.rowLayout.findViewById(R.id.rsv_start_ico).setVisibility(View.VISIBLE);
                    holder.rowLayout.findViewById(R.id.rsv_end_ico).setVisibility(View.GONE);
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.BOLD);
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGray2Color));
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.ITALIC);
                } else {
                    holder.rowLayout.findViewById(R.id.rsv_start_ico).setVisibility(View.GONE);
                    holder.rowLayout.findViewById(R.id.rsv_end_ico).setVisibility(View.VISIBLE);
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGray2Color));
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.ITALIC);
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
                    ((TextView) holder.rowLayout.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.BOLD);
                }

            } else {
                // Without an end timestamp all date views and both icons are hidden, leaving only
                // the stored duration text.
                holder.rowLayout.findViewById(R.id.rsv_start_date).setVisibility(View.GONE);
                holder.rowLayout.findViewById(R.id.rsv_start_ico).setVisibility(View.GONE);
                holder.rowLayout.findViewById(R.id.rsv_end_date).setVisibility(View.GONE);
                holder.rowLayout.findViewById(R.id.rsv_end_ico).setVisibility(View.GONE);
                dur = values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_dur_tv)).setText(dur);
            }
            // The duration view is shown in both branches, even when its text is null.
            holder.rowLayout.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);

            String title = values.getAsString(activity.getString(R.string.tc_hist_title));
            // isEmpty is called directly here, so a reservation record must carry a non-null
            // title.
            if (!title.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_title_tv)).setText(title);
                holder.rowLayout.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            // Adult and child counts are added only when above zero: 2 adults and 1 child give the
            // adults label, two spaces and 2, then " / " and the children label with 1; 0 adults
            // and 3 children give only the children part. Both counts must be present, since they
            // are unboxed.
            String pax = "";
            if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_adults_cnt)) > 0) {
                pax += activity.getString(R.string.text_AdultsC) + "  " + values.getAsString(activity.getString(R.string.tc_hist_rsv_adults_cnt));
            }
            if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_children_cnt)) > 0) {
                if (!pax.isEmpty()) {
                    pax += " / ";
                }
                pax += activity.getString(R.string.text_ChildrenC) + "  " + values.getAsString(activity.getString(R.string.tc_hist_rsv_children_cnt));
            }
            if (!pax.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_adults_children_tv)).setText(pax);
                holder.rowLayout.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_adults_children_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);
            }

            participants = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            // The same numeric pattern as for the employee marks stored participant ids; the value
            // must not be null at this point.
            if (participants.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                // UserRepository.resolveNames receives the whole string, commas included. Unlike
                // the employee value, the result is written back even when empty, replacing the
                // stored ids.
                String resolved = UserRepository.resolveNames(
                        activity, dbHelper, participants);
                participants = resolved;
                ContentValues contentValues = new ContentValues();
                contentValues.put(activity.getString(R.string.tc_hist_rsv_participants_text), resolved);
                HistoryDao.updateRecord(entries.get(position).id, contentValues, (Activity) activity, dbHelper);
            }
            if (participants != null && !participants.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_participants_tv)).setText(participants);
                holder.rowLayout.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }

            // Resource, services, description and progress each follow one rule: shown with their
            // text when non-empty, hidden and cleared otherwise.
            String res = values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            if (res != null && !res.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_resource_tv)).setText(res);
                holder.rowLayout.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            String services = values.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if (services != null && !services.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(services);
                holder.rowLayout.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            // The payment table is shown when any of total, discount, advance or deposit is above
            // zero, so a total of 0 with an advance of 50 still shows it. All four amounts must be
            // present, since each is unboxed for the comparison.
            if (values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)) > 0 ||
                    values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)) > 0) {

                // A new PaymentSummaryView is made on each fill and writes the unit and the four
                // amounts into this row's payments TableLayout.
                PaymentSummaryView psv = new PaymentSummaryView();
                psv.updateTotals((TableLayout) holder.rowLayout.findViewById(R.id.payments_fragment),
                        values.getAsString(activity.getString(R.string.tc_hist_rsv_paymentUnit)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentTotal)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDiscount)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentAdvance)),
                        values.getAsDouble(activity.getString(R.string.tc_hist_rsv_paymentDeposit)));
                holder.rowLayout.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
            } else
                holder.rowLayout.findViewById(R.id.payments_fragment).setVisibility(View.GONE);

            String memo = values.getAsString(activity.getString(R.string.tc_hist_desc));
            if (memo != null && !memo.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_descr_tv)).setText(memo);
                holder.rowLayout.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            String progress = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progress != null && !progress.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_progress_tv)).setText(progress);
                holder.rowLayout.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }


            // Hiding the task footer keeps a recycled row that last held a task from showing both
            // footers.
            holder.rowLayout.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
        } else {
            // Task entries show due date, title, description and progress; memo holds the
            // formatted due date first and the description afterwards.
            String memo = null;
            String title = null;
            String progress = null;

            // A due timestamp of -1 means no due date, which hides and clears the due-date view.
            if (values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)) != -1) {
                cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                memo = TimeFormat.formatDateTime(activity, cal);
                if (memo != null && !memo.isEmpty()) {
                    ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(memo);
                    holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.GONE);
                }
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_hist_td_due_date_tv).setVisibility(View.GONE);
            }

            // Unlike the reservation branch, the title is null-checked here.
            title = values.getAsString(activity.getString(R.string.tc_hist_title));
            if (title != null && !title.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_title_tv)).setText(title);

                holder.rowLayout.findViewById(R.id.fotter_hist_td_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_hist_td_title_tv).setVisibility(View.GONE);
            }


            memo = values.getAsString(activity.getString(R.string.tc_hist_desc));
            if (memo != null && !memo.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_desc_tv)).setText(memo);
                holder.rowLayout.findViewById(R.id.fotter_hist_td_desc_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_hist_td_desc_tv).setVisibility(View.GONE);
            }


            progress = values.getAsString(activity.getString(R.string.tc_hist_progress));
            if (progress != null && !progress.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_progress_tv)).setText(progress);
                holder.rowLayout.findViewById(R.id.fotter_hist_td_progress_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                holder.rowLayout.findViewById(R.id.fotter_hist_td_progress_tv).setVisibility(View.GONE);
            }


            // Hiding the reservation footer keeps a recycled row that last held a reservation from
            // showing both footers.
            holder.rowLayout.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        }


    }

    /**
     * A null list counts as empty, so no rows are bound.
     */
    @Override
    public int getItemCount() {
        if (entries == null) return 0;
        return entries.size();
    }

    /**
     * When visible is true it fades the details in; the caller must already have made the view
     * visible, since the fade-in does not change visibility. Otherwise it fades the view out and
     * sets it GONE once the fade ends.
     */
    public void animateDetailsVisibility(LinearLayout details, boolean visible) {
        if (visible && showAnimation != null) {
            details.startAnimation(showAnimation);
        } else if (hideAnimation != null) {
            // The listener is replaced on each hide so that it refers to this call's details view;
            // the view disappears only after the 120 ms fade, not when it starts.
            hideAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    details.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            details.startAnimation(hideAnimation);
        }
    }

    /**
     * Binds the header from the stored record and, for expanded entries, the details; reservation
     * headers show resource, employee and a start or end time, other headers show the list
     * timestamp and title.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(TimelineRowHolder holder, @SuppressLint("RecyclerView") int position) {
        // Defaults are reset first because the holder may last have shown the other kind of entry:
        // date and employee visible, title hidden.
        holder.rowLayout.findViewById(R.id.row_date_tv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.VISIBLE);
        holder.rowLayout.findViewById(R.id.row_title_tv).setVisibility(View.GONE);
        Calendar cal = Calendar.getInstance();
        // Task rows get the task icon and hide the resource and employee views; reservation rows
        // set those views in the checks below.
        if (!entries.get(position).isReservation) {
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_tdl_tasksonly_drawable));
            holder.rowLayout.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
        } else {
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.resolveResId(activity, R.attr.ic_go2cal_drawable));
        }

        // The record is looked up here for the header, and expanded rows look it up again inside
        // fillDetails. A null or empty result leaves the header texts as the holder last had them.
        ContentValues values = HistoryDao.getRecordValues(entries.get(position).id, activity, dbHelper);
        if (values != null && values.size() > 0) {

            if (entries.get(position).isReservation) {
                String resource = values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
                if (resource != null && !resource.isEmpty()) {
                    ((TextView) holder.rowLayout.findViewById(R.id.row_rsv_resource_tv)).setText(resource);
                    holder.rowLayout.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) holder.rowLayout.findViewById(R.id.row_rsv_resource_tv)).setText("");
                    holder.rowLayout.findViewById(R.id.row_rsv_resource_tv).setVisibility(View.GONE);
                }

                values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
                String employee = values.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
                // Ids are resolved here only for display and are not written back; the write-back
                // happens in fillDetails.
                if (employee.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                    String resolved = "";
                    try {
                        resolved = EmployeeDb.displayName(Long.parseLong(employee), activity, dbHelper);
                    } catch (Exception e) {
                        resolved = "";
                    }
                    employee = resolved;
                }

                if (employee != null && !employee.isEmpty()) {
                    ((TextView) holder.rowLayout.findViewById(R.id.row_rsv_employee_tv)).setText(employee);
                    holder.rowLayout.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) holder.rowLayout.findViewById(R.id.row_rsv_employee_tv)).setText("");
                    holder.rowLayout.findViewById(R.id.row_rsv_employee_tv).setVisibility(View.GONE);
                }

                // Same end_task rule as in the details: 0 shows the start time, any other value
                // the end time.
                if (values.getAsInteger(activity.getString(R.string.tc_hist_rsv_end_task)) == 0) {
                    cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
                    ((TextView) holder.rowLayout.findViewById(R.id.row_date_tv)).setText(TimeFormat.formatDateTime(activity, cal));
                } else {
                    cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_to_ts)));
                    ((TextView) holder.rowLayout.findViewById(R.id.row_date_tv)).setText(TimeFormat.formatDateTime(activity, cal));
                }
            } else {
                // Task rows take their time from the list entry, not from the record.
                cal.setTimeInMillis(entries.get(position).timestamp);
                ((TextView) holder.rowLayout.findViewById(R.id.row_date_tv)).setText(TimeFormat.formatDateTime(activity, cal));

                ((TextView) holder.rowLayout.findViewById(R.id.row_title_tv)).setText(values.getAsString(activity.getString(R.string.tc_hist_title)));
                holder.rowLayout.findViewById(R.id.row_title_tv).setVisibility(View.VISIBLE);
            }
        }

        // The listener keeps the position it was bound with. Flipping expanded and rebinding all
        // rows through notifyDataSetChanged lets the tapped row animate while every other row just
        // sets its visibility.
        holder.rowLayout.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entries.get(position).expanded = !entries.get(position).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        if (entries.get(position).expanded) {
            // Only expanded rows show the edit icon.
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry id goes in the "id" extra, and the editor's result returns to the
                    // activity's onActivityResult with request code 9301.
                    Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                    intent.putExtra("id", entries.get(position).id);
                    activity.startActivityForResult(intent, 9301);
                }
            });

            // Details are filled before the section is shown, so the fade-in starts with current
            // content.
            fillDetails(holder, position);
            holder.rowLayout.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);
            // Only the tapped row fades in; other expanded rows appear without animation when they
            // rebind.
            if (expandedPosition == position)
                animateDetailsVisibility((LinearLayout) holder.rowLayout.findViewById(R.id.item_details_container_ll), true);
        } else {
            holder.rowLayout.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);

            // For the tapped row the section stays visible during the 120 ms fade-out and is set
            // GONE when it ends; other collapsed rows are hidden at once.
            View details = holder.rowLayout.findViewById(R.id.item_details_container_ll);
            if (expandedPosition == position) {
                animateDetailsVisibility((LinearLayout) details, false);
            } else
                details.setVisibility(View.GONE);
        }
    }

    @Override
    public TimelineRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The root is inflated against the parent for its layout params but not attached, since
        // RecyclerView adds it itself; the cast needs timeline_row_rsv to have a LinearLayout
        // root.
        LinearLayout v = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.timeline_row_rsv, viewGroup, false);
        TimelineRowHolder rowHolder = new TimelineRowHolder(v);

        return rowHolder;
    }

    /**
     * Keeps only the row root; each bind looks up child views by id on it.
     */
    public static class TimelineRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;

        public TimelineRowHolder(LinearLayout layout) {
            super(layout);
            this.rowLayout = layout;
        }
    }
}
