/*
 * Turns stored reservations into list items and fills reservation row views. loadItems runs one
 * filtered or text query over the from/to range, narrows the rows in memory by group, employee or
 * participant, maps each row's group to a colour slot and icon, and looks up service and employee
 * names in maps loaded once per call. bindItemView reloads one reservation by id and fills a row
 * layout field by field, hiding each view whose value is empty. Both paths use highlightMatches
 * for search-term snippets, and the class keeps no state between calls.
 */
package app.reservation.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.PaymentSummaryView;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;

import app.reservation.view.ReservationFilter;

/**
 * Encapsulates the logic for loading reservations and binding them to views.
 */
public class ReservationItemBinder {

    /**
     * Builds the items for one filter. uuid is read as a service id for BY_SERVICE, a group row id
     * for BY_GROUP, an employee id for BY_EMPLOYEE and a participant id for BY_USER, and is not
     * read for BY_TEXT. A null or unlisted filter, an empty search text or an empty query result
     * all give an empty list.
     */
    public ArrayList<ReservationItem> loadItems(long uuid, ReservationFilter filterType,
                                                Handler hndlr, Activity mAct, DatabaseHelper dHelper,
                                                ContentValues rowValue, long from, long to, String searchFilter) {
        ArrayList<ReservationItem> loadedItems = new ArrayList<>();
        ArrayList<IdValuePair> list = null;
        // Only BY_SERVICE narrows the query by uuid. The next branch passes -9999L where this one
        // passes uuid, so the user, group and employee filters are applied row by row in the loop.
        if (filterType == ReservationFilter.BY_SERVICE) {
            list = ReservationQueries.queryReservationsFiltered(true, -9999L, uuid, mAct, dHelper, from, to, mAct.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        } else if (filterType == ReservationFilter.BY_USER || filterType == ReservationFilter.BY_GROUP || filterType == ReservationFilter.BY_EMPLOYEE) {
            list = ReservationQueries.queryReservationsFiltered(true, -9999L, -9999L, mAct, dHelper, from, to, mAct.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        } else if (filterType == ReservationFilter.BY_TEXT) {
            // An empty search returns before any query runs, so no rows are listed rather than all
            // of them.
            if (searchFilter == null || searchFilter.isEmpty()) {
                return loadedItems;
            }
            // Prefixes each % and _ with a backslash before the text reaches the search query, so
            // 10%_off becomes 10\%\_off and those characters are not passed bare as LIKE
            // wildcards.
            list = ReservationQueries.searchReservationsFiltered(true, mAct, dHelper, from, to, searchFilter.replace("%", "\\%").replace("_", "\\_"));
        }
        if (list != null && list.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            // The name maps and the colour-slot map are fetched once here and reused for every
            // row, instead of being queried per reservation.
            HashMap<Long, String> resCache = ResourceDao.nameMap(mAct, dHelper);
            HashMap<Long, String> empCache = EmployeeDb.nameMap(mAct, dHelper);
            HashMap<Long, Integer> constIds = GroupColorRepository.getGroupConstIds(mAct, dHelper);
            for (IdValuePair pair : list) {
                long reservationId = pair.getId();
                // Read from the group column and unboxed into a long, so a missing value throws;
                // this row id drives the BY_GROUP check, its colour slot the icon choice.
                long currentServiceId = pair.getValues().getAsInteger(mAct.getString(R.string.tc_rsv_group_dbId));
                // The group check must run before the next line, because that line overwrites
                // currentServiceId with the colour slot.
                if (filterType == ReservationFilter.BY_GROUP && uuid != currentServiceId) continue;
                // Maps the group row id to its colour slot, or to -1 when the group has no entry
                // in constIds. Only this slot is compared below.
                currentServiceId = constIds.containsKey(currentServiceId) ? constIds.get(currentServiceId) : -1;
                // BY_EMPLOYEE keeps a row only when its employee id equals uuid.
                if (filterType == ReservationFilter.BY_EMPLOYEE)
                    if (uuid != pair.getValues().getAsLong(mAct.getString(R.string.tc_rsv_emp_id)))
                        continue;
                // check if participant user is included into this reservation
                if (filterType == ReservationFilter.BY_USER) {
                    boolean userFound = false;
                    // The persons column holds a list of participant ids. parseIdList turns it
                    // into longs, and the loop stops at the first id equal to uuid.
                    for (long id : ReservationQueries.parseIdList(pair.getValues().getAsString(mAct.getString(R.string.tc_rsv_persons_list)))) {
                        if (id == uuid) {
                            userFound = true;
                            break;
                        }
                    }
                    if (!userFound) continue;
                }
                // time is the stored start timestamp, passed through the calendar unchanged.
                calendar.setTimeInMillis(pair.getValues().getAsLong(mAct.getString(R.string.tc_reservFromTs)));
                long time = calendar.getTimeInMillis();
                // icon stays -1 when the slot equals none of the fifteen SERVANTn_CONST_ID values,
                // which includes a group with no slot.
                int icon = -1;
                if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
                    icon = R.drawable.service1_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
                    icon = R.drawable.service2_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
                    icon = R.drawable.service3_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
                    icon = R.drawable.service4_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
                    icon = R.drawable.service5_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
                    icon = R.drawable.service6_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
                    icon = R.drawable.service7_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
                    icon = R.drawable.service8_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
                    icon = R.drawable.service9_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
                    icon = R.drawable.service10_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
                    icon = R.drawable.service11_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
                    icon = R.drawable.service12_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
                    icon = R.drawable.service13_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
                    icon = R.drawable.service14_selector;
                } else if (currentServiceId == mAct.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
                    icon = R.drawable.service15_selector;
                }
                // The name lookups come after all the filters, so a row dropped for a missing
                // service or employee name never reaches the list.
                String serviceName = resCache.get(pair.getValues().getAsLong(mAct.getString(R.string.tc_reservation_srvc_id)));
                if (serviceName == null) continue; // skip reservations missing service reference
                String employeeName = empCache.get(pair.getValues().getAsLong(mAct.getString(R.string.tc_rsv_emp_id)));
                if (employeeName == null) continue; // skip reservations missing employee reference
                // Items keep the order in which the query returned them.
                loadedItems.add(new ReservationItem(reservationId, time, icon, serviceName, employeeName));
            }
        }
        return loadedItems;
    }

    /**
     * Fills one row layout for the reservation whose id is passed as position. rowType 1
     * emphasises the start date, 2 emphasises the end date, and any other value shows both dates
     * muted. If the reservation or its resource cannot be loaded, the method returns early and
     * leaves the views as they were.
     */
    public void bindItemView(Activity mAct, DatabaseHelper dHelper, LinearLayout vItem,
                             long position, String searchValue, int rowType) {
        // The highlight settings come from the package-named preferences file, default to on, and
        // are read again on every bind.
        SharedPreferences prefs = mAct.getSharedPreferences(mAct.getPackageName(), Activity.MODE_PRIVATE);
        boolean highlightOn = prefs.getBoolean(mAct.getString(R.string.appShPref_highlightText), true);
        boolean highlightInTitle = prefs.getBoolean(mAct.getString(R.string.appShPref_searchInTitle), true);
        boolean highlightInDescr = prefs.getBoolean(mAct.getString(R.string.appShPref_searchInDescr), true);
        final ContentValues rsvValues = ReservationQueries.getReservationValues(position, mAct, dHelper);
        if (rsvValues == null) return;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(rsvValues.getAsLong(mAct.getString(R.string.tc_reservFromTs)));
        // resourceId comes from the same service column that loadItems uses for the service name.
        // Here it loads the resource row whose short name fills resource_tv.
        final Long resourceId = rsvValues.getAsLong(mAct.getString(R.string.tc_reservation_srvc_id));
        ContentValues resValues = ResourceDao.getResourceValues(resourceId, mAct, dHelper);
        if (resValues == null) return;
        ((TextView) vItem.findViewById(R.id.resource_tv)).setText(resValues.getAsString(mAct.getString(R.string.tc_res_shortName)));
        String titleStr = rsvValues.getAsString(mAct.getString(R.string.tc_reservation_title));
        CharSequence titleSpan = titleStr;
        // titleSpan is null exactly when titleStr is, so this check hides the title for a null or
        // empty value.
        if (titleSpan == null || titleStr.isEmpty()) {
            vItem.findViewById(R.id.rsv_title_tv).setVisibility(View.GONE);
        } else {
            // highlightMatches runs even with highlighting off, because it also flattens line
            // breaks and trims the text to a 10000-character window. The flag only decides whether
            // spans are added.
            if (searchValue != null && !searchValue.isEmpty())
                titleSpan = highlightMatches(mAct, titleStr, searchValue, 10000, highlightInTitle && highlightOn);
            ((TextView) vItem.findViewById(R.id.rsv_title_tv)).setText(titleSpan);
            vItem.findViewById(R.id.rsv_title_tv).setVisibility(View.VISIBLE);
        }
        ((TextView) vItem.findViewById(R.id.rsv_start_date)).setText(TimeFormat.formatDateTime(mAct, calendar));
        // This moves the shared calendar to the end time, so the start date must be formatted
        // first. For example, a start of 10:00 with a duration of 5400000 ms formats as 11:30.
        calendar.add(Calendar.MILLISECOND, rsvValues.getAsInteger(mAct.getString(R.string.tc_reservDurMs)));
        ((TextView) vItem.findViewById(R.id.rsv_end_date)).setText(TimeFormat.formatDateTime(mAct, calendar));
        // The same duration column is read again, this time as a long, for the duration text.
        long rsvDurMillis = rsvValues.getAsLong(mAct.getString(R.string.tc_reservDurMs));
        ((TextView) vItem.findViewById(R.id.rsv_date_dur_tv)).setText(TimeFormat.formatDuration(mAct, rsvDurMillis));
        vItem.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);
        // Emphasize the start or the end date depending on the row type
        if (rowType == 1) {
            vItem.findViewById(R.id.rsv_start_ico).setVisibility(View.VISIBLE);
            vItem.findViewById(R.id.rsv_end_ico).setVisibility(View.GONE);
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textWhiteColor));
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.BOLD);

            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textGray2Color));
            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.ITALIC);
            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setCompoundDrawables(null, null, null, null);
        } else if (rowType == 2) {
            vItem.findViewById(R.id.rsv_start_ico).setVisibility(View.GONE);
            vItem.findViewById(R.id.rsv_end_ico).setVisibility(View.VISIBLE);
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textGray2Color));
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.ITALIC);
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setCompoundDrawables(null, null, null, null);

            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textWhiteColor));
            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.BOLD);
        } else {
            // Any other rowType shows both icons and styles both dates grey italic.
            vItem.findViewById(R.id.rsv_start_ico).setVisibility(View.VISIBLE);
            vItem.findViewById(R.id.rsv_end_ico).setVisibility(View.VISIBLE);

            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textGray2Color));
            ((TextView) vItem.findViewById(R.id.rsv_start_date)).setTypeface(null, Typeface.ITALIC);
            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTextColor(ThemeUtils.getAttrColor(mAct, R.attr.textGray2Color));
            ((TextView) vItem.findViewById(R.id.rsv_end_date)).setTypeface(null, Typeface.ITALIC);
        }
        vItem.findViewById(R.id.employee_tv).setVisibility(View.VISIBLE);
        // The employee name is fetched by id here rather than from a cached map, and is shown
        // between asterisks.
        String employeeName = EmployeeDb.displayName(rsvValues.getAsLong(mAct.getString(R.string.tc_rsv_emp_id))
                , mAct, dHelper);
        ((TextView) vItem.findViewById(R.id.employee_tv)).setText("* " + employeeName + " *");
        // getParticipantNames turns the stored participant id list into display text. A null or
        // empty result hides the participants line.
        String persons = UserRepository.getParticipantNames(mAct, dHelper, rsvValues.getAsString(mAct.getString(R.string.tc_rsv_persons_list)));
        if (persons == null || persons.isEmpty()) {
            vItem.findViewById(R.id.participants_tv).setVisibility(View.GONE);
        } else {
            ((TextView) vItem.findViewById(R.id.participants_tv)).setText(persons);
            vItem.findViewById(R.id.participants_tv).setVisibility(View.VISIBLE);
        }
        // Builds the attendance line from the adult and child counts, skipping any count of zero
        // or less. For example, 2 adults and 1 child give the adults label, two spaces and 2, then
        // " / ", then the children label, two spaces and 1.
        String attendantsStr = "";
        if (rsvValues.getAsInteger(mAct.getString(R.string.tc_rsv_adults_cnt)) > 0) {
            attendantsStr = mAct.getString(R.string.text_AdultsC) + "  " + rsvValues.getAsString(mAct.getString(R.string.tc_rsv_adults_cnt));
        }
        if (rsvValues.getAsInteger(mAct.getString(R.string.tc_rsv_children_cnt)) > 0) {
            if (!attendantsStr.isEmpty()) attendantsStr += " / ";
            attendantsStr += mAct.getString(R.string.text_ChildrenC) + "  " + rsvValues.getAsString(mAct.getString(R.string.tc_rsv_children_cnt));
        }
        if (!attendantsStr.isEmpty()) {
            ((TextView) vItem.findViewById(R.id.adults_children_tv)).setText(attendantsStr);
            vItem.findViewById(R.id.adults_children_tv).setVisibility(View.VISIBLE);
        } else {
            ((TextView) vItem.findViewById(R.id.adults_children_tv)).setText("");
            vItem.findViewById(R.id.adults_children_tv).setVisibility(View.GONE);
        }
        // The stored services column is turned into names, using the reservation id. A null or
        // empty result hides the services line.
        String services = ReservationQueries.getServiceNames(position, rsvValues.getAsString(mAct.getString(R.string.tc_rsv_srvcs)), mAct, dHelper);
        if (services == null || services.isEmpty()) {
            vItem.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.GONE);
        } else {
            ((TextView) vItem.findViewById(R.id.rsv_srvcs_tv)).setText(services);
            vItem.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.VISIBLE);
        }
        // The payment table is hidden only when total, advance and deposit are all zero; a
        // discount alone does not show it. Hiding the table also blanks its four text views.
        if (rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentTotal)) == 0
                && rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentAdvance)) == 0
                && rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentDeposit)) == 0) {
            final int[] TEXT_VIEW_ID = new int[]{R.id.total_price_tv,
                    R.id.pay_advance_tv, R.id.pay_rest_tv, R.id.pay_deposit_tv};
            for (int i = 0; i < TEXT_VIEW_ID.length; i++)
                ((TextView) vItem.findViewById(TEXT_VIEW_ID[i])).setText("");
            vItem.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
        } else {
            // A non-zero total, advance or deposit hands the payment unit and all five amounts to
            // PaymentSummaryView, which fills the payments table.
            PaymentSummaryView payments = new PaymentSummaryView();
            payments.updateTotals((TableLayout) vItem.findViewById(R.id.payments_fragment),
                    rsvValues.getAsString(mAct.getString(R.string.tc_rsv_paymentUnit)),
                    rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentTotal)),
                    rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentDiscount)),
                    rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentAdvance)),
                    rsvValues.getAsDouble(mAct.getString(R.string.tc_rsv_paymentDeposit)));
            vItem.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
        }
        // The note follows the same path as the title, but uses the description highlight setting.
        String descText = rsvValues.getAsString(mAct.getString(R.string.tc_reservation_note));
        CharSequence spanned = descText;
        if (descText == null || descText.isEmpty()) {
            vItem.findViewById(R.id.rsv_descr_tv).setVisibility(View.GONE);
        } else {
            if (searchValue != null && !searchValue.isEmpty())
                spanned = highlightMatches(mAct, descText, searchValue, 10000, highlightInDescr && highlightOn);
            ((TextView) vItem.findViewById(R.id.rsv_descr_tv)).setText(spanned);
            vItem.findViewById(R.id.rsv_descr_tv).setVisibility(View.VISIBLE);
        }
        // The progress note is shown as stored, with no search highlighting or trimming.
        String progressText = rsvValues.getAsString(mAct.getString(R.string.tc_rsv_progress_note));
        if (progressText == null || progressText.isEmpty()) {
            vItem.findViewById(R.id.rsv_progress_tv).setVisibility(View.GONE);
        } else {
            ((TextView) vItem.findViewById(R.id.rsv_progress_tv)).setText(progressText);
            vItem.findViewById(R.id.rsv_progress_tv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the display text for a title or note. Line breaks become spaces, and the text is cut
     * to a window of about limit characters around the first case-insensitive match. When
     * highlighting is enabled, every match gets a background and a foreground colour span.
     */
    private static SpannableString highlightMatches(Context act, String originalStr0, String searchStr, int limit, boolean highlightEnable) {
        // Replacing each line break with one space keeps the length unchanged, so the match
        // indices found later still line up with the input.
        String originalStr = originalStr0.replace("\n", " "); // flatten line breaks into a single line
        int position = originalStr.toLowerCase().indexOf(searchStr.toLowerCase());
        // When the first match lies past limit/2, the text is cut to start limit/2 characters
        // before it and is prefixed with "...". For example, with limit 10000 and a match at 7000,
        // the text starts at 2000 and the match sits at 5003. A missing match gives -1, so no cut
        // is made.
        if (position > (limit / 2)) {
            originalStr = originalStr.substring(originalStr.toLowerCase().indexOf(searchStr.toLowerCase()) - limit / 2);
            originalStr = "..." + originalStr;
        }
        // The cut to limit characters counts the "..." prefix, and a second "..." marks the
        // trimmed end.
        if (originalStr.length() > limit) { // long description, present shortened to limit
            originalStr = originalStr.substring(0, limit) + "...";
        }
        SpannableString tagString = new SpannableString(originalStr);
        // A search text shorter than two characters after trimming gets no spans, but the
        // windowing above still applies.
        if (!highlightEnable || searchStr.trim().length() < 2) {
            return tagString; // plain output when highlighting is disabled or the search text is too short
        }

        // Matches use the theme's green text colour, or its red one when the theme index is 4 or
        // more.
        int foreColor = ThemeUtils.getAttrColor(act, R.attr.textGreenColor);
        if (ThemeUtils.getThemeIndex(act) >= 4)
            foreColor = ThemeUtils.getAttrColor(act, R.attr.textRedColor);
        int pos = 0;
        // Each search resumes one character after the last match start, so overlapping matches are
        // all marked; searching aa in aaa marks ranges 0–2 and 1–3. A miss sets pos to the end,
        // which ends the loop.
        while (pos < originalStr.length()) {
            int index = originalStr.toLowerCase().indexOf(searchStr.toLowerCase(), pos);

            if (index >= 0) {
                pos = index + 1;
                tagString.setSpan(new BackgroundColorSpan(0x33BBBBBB), index, index + searchStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tagString.setSpan(new ForegroundColorSpan(foreColor)
                        , index, index + searchStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                pos = tagString.length();
            }
        }

        return tagString;
    }
}
