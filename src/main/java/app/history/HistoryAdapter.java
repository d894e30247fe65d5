/*
 * Renders history entries in a RecyclerView and turns touches on rows into opening an entry or
 * toggling its selection. Each bind reads the entry's full record through
 * HistoryDao.getRecordValues. It lays the row out as a reservation when reservationId is above
 * zero, otherwise as a to-do. Selection lives only in each entry's selected flag, which
 * updateRowColors, hasSelection and getSelectedIds all read. The touch listener swaps the
 * activity's top-right button between a trash icon and the list-length icon as the selection fills
 * or empties, and short taps call back into the activity to open the entry.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.booking.UserRepository;
import app.booking.DatabaseHelper;
import app.booking.TimeFormat;
import app.booking.EmployeeDb;
import app.booking.HistoryDao;
import app.booking.ReservationQueries;
import app.booking.ThemeUtils;
import app.timeline.HistoryEntry;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * Held in a static field, so every HistoryAdapter instance reads the list passed to the most
     * recent constructor; the selected flags on its entries are the only selection state.
     */
    private static ArrayList<HistoryEntry> items;
    private ActHistoryLog activity;
    private DatabaseHelper dbHelper;
    /**
     * Set on each touch-up: true after a long press, false after a short tap; it decides whether
     * the header button is updated or the entry is opened.
     */
    private boolean selectionMode = false;

    /**
     * Entries are shown in list order; a null list gives zero rows through getItemCount.
     */
    public HistoryAdapter(ActHistoryLog activity, DatabaseHelper dbHelper, ArrayList<HistoryEntry> items) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.items = items;
    }

    private void updateRowColors(final ViewHolder holder, final int position) {
        // Chooses colours from the entry's selected flag alone; it runs after the texts are set in
        // a bind and again after each touch-up, so it replaces the pressed colour set on
        // ACTION_DOWN.
        if (items.get(position).selected == false) {
            holder.row.setBackgroundColor(0x112233);
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r6));
            ((TextView) holder.row.findViewById(R.id.item_name_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textWhiteColor));

            ((TextView) holder.row.findViewById(R.id.rsv_date_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r6));
            ((TextView) holder.row.findViewById(R.id.rsv_resource_name_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_d1));
            ((TextView) holder.row.findViewById(R.id.rsv_employee_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.row.findViewById(R.id.rsv_participants_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r2));

            ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor_r3));
        } else {
            holder.row.setBackgroundColor(0x50b0b0b0);
            // These are the same seven text views coloured one by one in the branch above, all
            // switched to the gray theme colour for a selected row.
            int[] ids = {R.id.td_due_date_tv, R.id.item_name_tv, R.id.updt_comment_tv,
                    R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv};
            for (int id : ids) {
                ((TextView) holder.row.findViewById(id)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textGrayColor));
            }
        }
    }

    // Shows the icon matching the stored history list length setting
    private void updateListLengthIcon() {
        // The setting lives in the preferences file named after the package; when the key is
        // absent the default 3 is used.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int HISTORY_SHOW_LAST_DAYS = 3;
        HISTORY_SHOW_LAST_DAYS = sharedPreferences.getInt(activity.getString(R.string.appShPref_viewHistoryLogLen), HISTORY_SHOW_LAST_DAYS);
        int rrId = -1;
        // The stored value is matched as a code from 1 to 5, e.g. the default 3 selects
        // ic_listlen_7d_drawable; any other value keeps rrId at -1, which is passed on unchanged.
        switch (HISTORY_SHOW_LAST_DAYS) {
            case 1:
                rrId = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                rrId = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                rrId = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                rrId = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                rrId = R.attr.ic_listlen_all_drawable;
                break;
        }
        ((ImageView) (activity.findViewById(R.id.top_right_btn))).setImageResource(ThemeUtils.getThemeResourceId(activity, rrId));
    }

    /**
     * Collects the ids of entries whose selected flag is set, in list order; with nothing selected
     * the result is an empty list, not null.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> res = new ArrayList<Long>();
        for (HistoryEntry itm : items) {
            if (itm.selected) res.add(itm.id);
        }
        return res;
    }

    /**
     * Rows are recycled, and an earlier bind of the other row kind may have hidden some views, so
     * every optional view is made visible again before this entry decides which ones to hide.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // reset visibility of all inner views before filling them
        holder.row.findViewById(R.id.td_due_date_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.item_name_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.rsv_date_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.rsv_resource_name_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.rsv_participants_tv).setVisibility(View.VISIBLE);
        holder.row.findViewById(R.id.rsv_employee_tv).setVisibility(View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        // A reservationId of 0 or below takes the to-do branch.
        if (items.get(position).reservationId > 0) {
            ContentValues vals = HistoryDao.getRecordValues(items.get(position).id, activity, dbHelper);
            // An absent or empty record ends the bind here, before the comment text, colours and
            // touch listener are applied.
            if (vals == null || (vals != null && vals.size() == 0)) return;

            ((ImageView) holder.row.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.ic_go2cal_drawable));
            // The reservation start timestamp is shown with date and time, whereas a to-do row
            // shows only the due date.
            calendar.setTimeInMillis(vals.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView) holder.row.findViewById(R.id.rsv_date_tv)).setText(TimeFormat.formatDateTime(activity, calendar));
            ((TextView) holder.row.findViewById(R.id.rsv_resource_name_tv)).setText(vals.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));
            // The column holds names as the to-do list stores them, or an id list such as "4,9".
            String storedParticipants = vals.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            // Text made only of digits, minus signs and commas is treated as an id list and starts
            // the display empty; any other stored text is kept and resolved names are appended to
            // it, e.g. "4,9" shows only the names looked up for the ids parseIdList returns.
            String participantsTxt = storedParticipants.matches("[-0-9,]*") ? "" : storedParticipants;
            ArrayList<Long> participants = ReservationQueries.parseIdList(storedParticipants);
            for (long part : participants) {
                // Names that come back null or empty are skipped, and ", " is inserted only
                // between names that were actually added.
                String contactName = UserRepository.getContactName(activity, dbHelper, part, 2);
                if (contactName != null && !contactName.isEmpty()) {
                    if (!participantsTxt.isEmpty()) participantsTxt += ", ";
                    participantsTxt += contactName;
                }
            }
            // An empty result, such as an id list for which no name was found, hides the view
            // instead of showing a blank line.
            if (participantsTxt.isEmpty()) {
                holder.row.findViewById(R.id.rsv_participants_tv).setVisibility(View.GONE);
            } else {
                holder.row.findViewById(R.id.rsv_participants_tv).setVisibility(View.VISIBLE);
                ((TextView) holder.row.findViewById(R.id.rsv_participants_tv)).setText(participantsTxt);
            }
            // The employee column holds a name (the to-do list stores one, and HistoryFooterBinder
            // writes a resolved name back); only a plain numeric id is looked up.
            String empli = vals.getAsString(activity.getString(R.string.tc_hist_rsv_employee_text));
            ((TextView) holder.row.findViewById(R.id.rsv_employee_tv)).setText(empli.matches("-?[0-9]+") ? EmployeeDb.displayName(Long.parseLong(empli), activity, dbHelper) : empli);
            holder.row.findViewById(R.id.rsv_employee_tv).setVisibility(View.VISIBLE);
            // Reservation rows never show the due date; the item name is hidden when the entry's
            // itemName is empty.
            holder.row.findViewById(R.id.td_due_date_tv).setVisibility(View.GONE);
            if (!items.get(position).itemName.isEmpty()) {
                ((TextView) holder.row.findViewById(R.id.item_name_tv)).setText(items.get(position).itemName);
            } else {
                holder.row.findViewById(R.id.item_name_tv).setVisibility(View.GONE);
            }
        } else {
            ((ImageView) holder.row.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.ic_tdl_tasksonly_drawable));

            // The to-do icon is set before the record lookup, so a missing record still leaves
            // this icon in place.
            ContentValues vals = HistoryDao.getRecordValues(items.get(position).id, activity, dbHelper);
            if (vals == null || (vals != null && vals.size() == 0)) return;

            calendar.setTimeInMillis(vals.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            ((TextView) holder.row.findViewById(R.id.td_due_date_tv)).setText(TimeFormat.formatDate(activity, calendar));
            ((TextView) holder.row.findViewById(R.id.item_name_tv)).setText(items.get(position).itemName);
            // A to-do row hides all four reservation fields; the visibility reset at the top
            // brings them back if the holder is later bound to a reservation.
            holder.row.findViewById(R.id.rsv_date_tv).setVisibility(View.GONE);
            holder.row.findViewById(R.id.rsv_resource_name_tv).setVisibility(View.GONE);
            holder.row.findViewById(R.id.rsv_participants_tv).setVisibility(View.GONE);
            holder.row.findViewById(R.id.rsv_employee_tv).setVisibility(View.GONE);
        }
        ((TextView) holder.row.findViewById(R.id.updt_comment_tv)).setText(items.get(position).comment);
        // Colours are applied last so they cover both row kinds and reflect the current selected
        // flag.
        updateRowColors(holder, position);

        // short touch opens the entry, long touch toggles its selection
        holder.row.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN on this row, compared at ACTION_UP to tell a tap from a
            // long press.
            long touchDownTime;

            @Override
            public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                    // Immediate pressed feedback; the final colour is set again by updateRowColors
                    // on touch-up.
                    holder.row.setBackgroundColor(0x55a9a9a9);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture restores the background only for unselected rows,
                    // leaving a selected row's colour untouched.
                    if (!items.get(position).selected)
                        holder.row.setBackgroundColor(0xc0c0c0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Under 700 ms counts as a tap: with down at t, an up at t+300 is a tap, while
                    // an up at t+900 toggles selection.
                    if (System.currentTimeMillis() - touchDownTime < 700) { // CLICK
                        selectionMode = false;
                        // A tap on an unselected row opens the entry and returns before any
                        // recolouring; a tap on a selected row falls through with selectionMode
                        // false and is opened further down, without being deselected.
                        if (!items.get(position).selected) {
                            holder.row.setBackgroundColor(0xc0c0c0);
                            ThemeUtils.hideKeyboard(activity, activity.findViewById(R.id.search_etv));
                            activity.openEntry(items.get(position).id);
                            return true;
                        }
                    } else { // LONG CLICK
                        // A long press flips the entry's selected flag whether or not anything
                        // else is selected.
                        selectionMode = true;
                        if (items.get(position).selected) {
                            items.get(position).selected = false;
                            holder.row.setBackgroundColor(0xc0c0c0);
                        } else {
                            items.get(position).selected = true;
                        }
                    }
                    updateRowColors(holder, position);
                    if (selectionMode) {
                        // The header button is rechecked after every long press: any selected
                        // entry turns it into a clickable trash button, white for a theme index
                        // below 4 and black otherwise.
                        if (hasSelection()) {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.actHeaderSearchButtonBg));
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            if (ThemeUtils.getThemeIndex(activity) < 4) {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            } else {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                            }
                        } else {
                            // With the last selection cleared the button stops being clickable and
                            // shows the list-length icon again.
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackground));
                            activity.findViewById(R.id.top_right_btn).setClickable(false);
                            updateListLengthIcon();
                        }
                        // The footer info bar is hidden whenever a long press changes the
                        // selection.
                        activity.findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                    } else {
                        // Reached only by a tap on a row that is already selected.
                        activity.openEntry(items.get(position).id);
                    }
                }
                // Returning true consumes every event of the gesture, so this listener alone
                // handles both taps and long presses on the row.
                return true;
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The history_row layout root must be a LinearLayout for this cast; inflating with
        // attachToRoot false leaves attaching the row to the RecyclerView.
        LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty rather than dereferenced.
        if (items == null) return 0;
        return items.size();
    }

    public boolean hasSelection() {
        // Stops at the first selected entry; an empty list gives false, which the touch listener
        // uses to restore the list-length icon.
        for (HistoryEntry itm : items) {
            if (itm.selected) return true;
        }
        return false;
    }

    /**
     * Holds only the row root; child views are looked up with findViewById on every bind and
     * touch.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public ViewHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }
}
