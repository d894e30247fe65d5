/*
 * Builds the rows of a reservation list screen, saves and restores the shown date range, and
 * drives the select-and-delete mode of that list. populateRows queries reservations for one
 * filter, drops those outside the date range or not matching the chosen entity, and builds two
 * aligned rows per reservation: a check box row for the cb_rows_ll column and a text row for the
 * text_rows_ll column. Every change to those attached layouts is posted to the given Handler, so
 * the clearing step runs before any row is added. setupSelectAll, toggleSelectionMode and
 * processCheckedRows all walk the same two-level layout that populateRows builds. The static
 * checkWidth tells whether the last populateRows call built any row.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.booking.DatabaseHelper;
import app.booking.EmployeeDb;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.reservation.view.ReservationFilter;

import display.DisplayUtils;

public class ReservationListHelper {

    /**
     * Measured width in pixels of the last row check box built by populateRows; populateRows
     * resets it to -1 first, so -1 after the loop means no row was built and the selection
     * controls are hidden.
     */
    private static int checkWidth = -1;

    /**
     * Returns text cut to about length characters around the first case-insensitive match of
     * filter, with every match coloured when highlight is true and the trimmed filter has at least
     * two characters. Example with length 35 and a match at index 50: 50 > 17, so the text becomes
     * "..." plus the text from index 33, the match now sits at index 20, and a result longer than
     * 35 is cut to 35 characters plus "...".
     */
    private static SpannableString highlight( Context context, String text, String filter, int length, boolean highlight ){

        // Newlines become spaces so the text fits the single-line row views.
        text = text.replace("\n"," ");
        // indexOf gives -1 when there is no match, which never exceeds length/2, so unmatched text
        // keeps its start and is only truncated.
        if( text.toLowerCase().indexOf(filter.toLowerCase()) > length/2 ){
            text = "..."+text.substring( text.toLowerCase().indexOf(filter.toLowerCase()) - length/2 );
        }
        // This check sees the "..." prefix added above, so a shifted text counts those three
        // characters toward length.
        if( text.length() > length ){
            text = text.substring( 0, length ) + "...";
        }

        SpannableString spannable = new SpannableString( text );

        // Returns the shortened text uncoloured; callers pass false when the filter is not a text
        // search or the matching preference is off.
        if( !highlight ){
            return spannable;
        }

        // A filter of one character, or only spaces, is not marked, to avoid colouring most of the
        // text.
        if(  filter.trim().length() < 2 ){
            return spannable;
        }

        int textColor = ThemeUtils.getAttrColor(context, R.attr.textGreenColor );

        // Themes with an index of 4 or more use the red text attribute instead of the green one.
        if( ThemeUtils.getThemeIndex(context)>=4 ){
            textColor = ThemeUtils.getAttrColor(context, R.attr.textRedColor );
        }

        // Walks every match from left to right, placing a translucent background span and a
        // coloured text span on each.
        int iii = 0;
        while( iii < text.length() ){

            // Both strings are lowercased here, so the search is case-insensitive while the spans
            // still cover the original characters.
            iii = text.toLowerCase().indexOf( filter.toLowerCase(), iii );
            if(iii >= 0) {
                spannable.setSpan(new BackgroundColorSpan( 0x33bbbbbb ), iii, iii + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan( textColor ), iii, iii + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Moving on by one instead of by the filter length also finds overlapping matches,
                // such as two in "aaa" for "aa".
                iii += 1;
            } else {
                // No further match, so the index is pushed to the end to leave the loop.
                iii = spannable.length();
            }
        }

        return spannable;
    }

    /**
     * Reads the saved range start (from true) or end (from false) in milliseconds; the preference
     * file and its key share one name, matching saveTime.
     */
    public static long getSavedTime( Context contec, boolean from ) {
        Calendar cal = Calendar.getInstance();
        try {
            // The names here must stay equal to those in saveTime, or saved values are never
            // found.
            String prSt = "spsft";
            if( !from ){
                prSt = "spstt";
            }
            SharedPreferences sharedPref = contec.getSharedPreferences( prSt, 0 );
            // With no saved value, the start defaults to today at 00:00:00 and the end to 23:58:00
            // one month ahead; milliseconds are kept from the current time in both cases.
            if( sharedPref.contains(prSt) ) {
                cal.setTimeInMillis( sharedPref.getLong(prSt, 0) );
            } else {
                // The range end falls back to the same day one month later, at 23:58.
                if( !from ) {
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 58);
                    cal.add(Calendar.MONTH, 1);
                } else {
                    // The range start falls back to midnight of the current day.
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                }
            }
        } catch (Exception e) {
        }
        // Any exception is swallowed above, so the result is then the current time or a partly set
        // calendar.
        return cal.getTimeInMillis();
    }

    /**
     * Makes the all_cb check box set or clear every row check box at once.
     */
    static void setupSelectAll( Activity activity ){
        CheckBox all_cb = activity.findViewById(R.id.all_cb);
        all_cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( activity == null ){
                    return ;
                }
                LinearLayout cbll = activity.findViewById( R.id.cb_rows_ll );
                // Rows sit two levels deep: each child of cb_rows_ll is a LinearLayout row whose
                // SelectableCheckBox children are the targets; other views are skipped.
                for(int iii = 0; iii < cbll.getChildCount(); iii++) {
                    if (cbll.getChildAt(iii) instanceof LinearLayout) {
                        LinearLayout cblll = (LinearLayout) cbll.getChildAt(iii);
                        for (int iii1 = 0; iii1 < cblll.getChildCount(); iii1++) {
                            if (cblll.getChildAt(iii1) instanceof SelectableCheckBox) {
                                ((SelectableCheckBox) cblll.getChildAt(iii1)).setChecked( isChecked );
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Switches between the selection layout (check box column, select-all row and delete button
     * shown) and the normal layout (only the ok button shown); each call flips to the other.
     */
    static void toggleSelectionMode( Activity activity ){
        // Visibility 0 is View.VISIBLE, so a visible select-all row is taken to mean selection
        // mode is on.
        if( activity.findViewById(R.id.allCboxRow_ll).getVisibility() == 0 ){
            activity.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
            activity.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.allCboxRow_ll).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.cb_rows_ll).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.delBtn_btn).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.ok_btn).setVisibility(View.GONE);
        }
    }
    
    /**
     * Counts checked row check boxes and, unless justCount is true, deletes the reservation each
     * one stores; it walks the same two-level layout as setupSelectAll.
     */
    static int processCheckedRows(Activity activity, DatabaseHelper databaseHelper, boolean justCount ) {
        int affectedRows = 0;
        LinearLayout cbll = activity.findViewById( R.id.cb_rows_ll );
        for(int iii = 0; iii < cbll.getChildCount(); iii++) {

            if( cbll.getChildAt(iii) instanceof LinearLayout ){

                LinearLayout cblll = (LinearLayout) cbll.getChildAt(iii);
                for (int iii1 = 0; iii1 < cblll.getChildCount(); iii1++) {

                    if (cblll.getChildAt(iii1) instanceof SelectableCheckBox ) {
                        if( ((SelectableCheckBox) cblll.getChildAt(iii1)).isChecked() ) {
                            affectedRows++;
                            // The count grows even when nothing is deleted, so with justCount
                            // false and a null databaseHelper the result still equals the number
                            // of checked boxes.
                            if (!justCount) {
                                if (databaseHelper != null) {
                                    ReservationQueries.deleteReservation(((SelectableCheckBox) cblll.getChildAt(iii1)).getReservationId(), activity, databaseHelper );
                                }
                            }
                        }
                    }

                }
            }
        }

        // The count does not depend on whether the deletes succeeded.
        return affectedRows;
    }

    /**
     * Stores the range start or end under the same file and key names that getSavedTime reads.
     */
    public static void saveTime( Context contec, boolean from, long calTimeMilis ) {

        try {
            String prSt = "spsft";
            if( !from ){
                prSt = "spstt";
            }
            SharedPreferences sharedPref = contec.getSharedPreferences( prSt, 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong( prSt, calTimeMilis );
            // commit writes synchronously, so a getSavedTime call right after sees the new value;
            // exceptions are swallowed and leave the old value.
            editor.commit();
        } catch( Exception e ){}
    }

    /**
     * Rebuilds both list columns for one filter: BY_USER, BY_SERVICE, BY_GROUP and BY_EMPLOYEE
     * match filterEntityeId, BY_TEXT searches textToSearch, and only reservations overlapping
     * startGCal to endGCal are shown.
     */
    public static void populateRows( long filterEntityeId, final ReservationFilter filter, Handler uiHandler, final Activity activity,
                                     DatabaseHelper databaseHelper, ContentValues currentUserData,
                                     Calendar startGCal, Calendar endGCal, final String textToSearch ) {

        int reservationTitle_MaxLength = 35;
        int reservationDescr_MaxLength = 50;
        int reservation_PersonsLength = 100;
        // These preferences decide whether text matches are coloured and whether title and note
        // are coloured; they are read once per call.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        boolean hightlightSearchingText = sharedPreferences.getBoolean(activity.getString(R.string.appShPref_highlightText), true);
        boolean searchInTitle = sharedPreferences.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescr = sharedPreferences.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);

        ThemeUtils.getAttrColor(activity, R.attr.textColor_r1);
        int textColor2 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r2);
        int textColor3 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r3);
        int textColor4 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r4);
        int textColor5 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r5);
        int textColor6 = ThemeUtils.getAttrColor(activity, R.attr.textColor_r6);
        int textColor7 = ThemeUtils.getAttrColor(activity, R.attr.textColor_trd);

        // Shared by most text views of a row, giving each a left margin of twice
        // dialog_btn_padding.
        LinearLayout.LayoutParams rowItemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rowItemLp.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);

        LinearLayout.LayoutParams noMarginDateLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noMarginDateLp.gravity = Gravity.CENTER_VERTICAL;
        noMarginDateLp.setMargins( (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 0.73f), 0, 0, 0);

        // Both column rows use the edit_text_height height, so the check box row and the text row
        // at the same index line up.
        LinearLayout.LayoutParams paramsLL1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f) );
        paramsLL1.setMargins(0, 0, 0, 0);
        paramsLL1.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams paramsLL2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f) );
        paramsLL2.setMargins(0, 0, 0, 0);
        paramsLL2.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide, used for the narrow check box placed at the start of each text row.
        LinearLayout.LayoutParams noParamLL22 = new LinearLayout.LayoutParams( 1, LinearLayout.LayoutParams.WRAP_CONTENT );
        noParamLL22.setMargins(0, 0, 0, 0);
        noParamLL22.gravity = Gravity.CENTER_VERTICAL;

        // Fixed-size box for the group colour, spaced from the row start by dialog_layout_padding.
        final LinearLayout.LayoutParams noMarginGroupPlaceholderLp = new LinearLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), activity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_h) );
        noMarginGroupPlaceholderLp.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 0, 0 );
        noMarginGroupPlaceholderLp.gravity = Gravity.CENTER_VERTICAL;

        // The clear runs through uiHandler before any row post below, so rows from an earlier call
        // are gone first; the early returns further down leave the list empty.
        uiHandler.post( new Runnable() {
            public void run() {
                ((LinearLayout) activity.findViewById( R.id.cb_rows_ll )).removeAllViews();
                ((LinearLayout) activity.findViewById( R.id.text_rows_ll )).removeAllViews();
                ((CheckBox) activity.findViewById( R.id.all_cb )).setChecked( false );
            }
        });

        ArrayList<IdValuePair>
                userReservs = null;

        // For BY_USER, BY_GROUP and BY_EMPLOYEE the query passes -9999 for both ids and gets all
        // reservations in the range with the OK state; the loop below keeps only those matching
        // filterEntityeId.
        if( filter == ReservationFilter.BY_USER ){
            userReservs = ReservationQueries.queryReservations(-9999, -9999,
                    activity,
                    databaseHelper,
                    startGCal.getTimeInMillis(),
                    endGCal.getTimeInMillis(),
                    activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );

        } else
        if( filter == ReservationFilter.BY_SERVICE ){
            // Only BY_SERVICE hands filterEntityeId to the query itself.
            userReservs = ReservationQueries.queryReservations(-9999, filterEntityeId,
                    activity,
                    databaseHelper,
                    startGCal.getTimeInMillis(),
                    endGCal.getTimeInMillis(),
                    activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );

        } else
        if( filter == ReservationFilter.BY_GROUP || filter == ReservationFilter.BY_EMPLOYEE ){
            // The group and employee checks are done per reservation in the loop below.
            userReservs = ReservationQueries.queryReservations(-9999, -9999,
                    activity,
                    databaseHelper,
                    startGCal.getTimeInMillis(),
                    endGCal.getTimeInMillis(),
                    activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) );
        }
        else
            if( filter == ReservationFilter.BY_TEXT ){

            // An empty search ends the call after the clear, leaving the list empty.
            if( textToSearch == null || textToSearch.isEmpty() ){
                return;
            }
            // Backslashes are put before % and _ so the search treats them as literal characters,
            // not as wildcards.
            String escapedTextToSearch = textToSearch
                    .replace("%", "\\%")  // escape '%'
                    .replace("_", "\\_"); // escape '_'

            userReservs = ReservationQueries.searchReservations( activity,
                    databaseHelper, startGCal.getTimeInMillis(), endGCal.getTimeInMillis(), escapedTextToSearch );

        }
        // Filters not handled above leave userReservs null, so nothing is shown.
        if( userReservs == null ){
            return;
        }

        Calendar currGCal = Calendar.getInstance();
        Calendar currGCalEnd = Calendar.getInstance();

        int ribechcka = ThemeUtils.getAttrResId( activity, R.attr.cb_custom );

        // Names, service names and group colours are loaded once into maps and looked up per row,
        // instead of querying per reservation.
        HashMap<Long, String> peopleNames = EmployeeDb.nameMap( activity, databaseHelper );
        HashMap<Long, String> serviceNames = ResourceDao.getServiceNames( activity, databaseHelper );
        HashMap<Long, Integer> reservGroupColors = GroupColorRepository.getGroupColors( activity, databaseHelper );

        // Reset so the check after the loop can tell whether any row was built during this call.
        checkWidth = -1;

        for( IdValuePair
                userReserv : userReservs ){

            // The end is start plus duration; the two skips below keep every reservation that
            // overlaps the range, even partly, such as one starting before startGCal and ending
            // inside it.
            currGCal.setTimeInMillis( userReserv.getValues().getAsLong( activity.getString( R.string.tc_reservFromTs ) ) );
            currGCalEnd.setTimeInMillis(
                            userReserv.getValues().getAsLong( activity.getString( R.string.tc_reservFromTs ) )+
                            userReserv.getValues().getAsLong( activity.getString( R.string.tc_reservDurMs ) ) );

            // дальше сравниваем с пределами отображаемых дат

            if( currGCalEnd.getTimeInMillis() < startGCal.getTimeInMillis() ){
                continue;
            }

            // Starts after the end of the range, so it is skipped.
            if( currGCal.getTimeInMillis() > endGCal.getTimeInMillis() ){
                continue;
            }

            // убедимся что в списке пользователей,
            // указанных для резервации, присутствует выбранный пользователь

            String joinedPersonsList = userReserv.getValues().getAsString( activity.getString( R.string.tc_rsv_persons_list ) );

            // если это не пользователь, то пропускаем условие

            if( filter == ReservationFilter.BY_USER ){

                // BY_USER keeps a reservation only when filterEntityeId is among the ids parsed
                // from its persons list.
                boolean userFound = false;

                for( Long uId : ReservationQueries.parseIdList( joinedPersonsList ) ){
                    if( uId == filterEntityeId ){

                        userFound = true;
                        break;
                    }
                }

                if( !userFound ){
                    continue;
                }
            }

            // BY_GROUP keeps only reservations whose group id equals filterEntityeId.
            if( filter == ReservationFilter.BY_GROUP ){
                if( filterEntityeId != userReserv.getValues().getAsLong( activity.getString( R.string.tc_rsv_group_dbId ) ) ){
                    continue;
                }
            }

            // BY_EMPLOYEE keeps only reservations whose employee id equals filterEntityeId.
            if( filter == ReservationFilter.BY_EMPLOYEE ){
                if( filterEntityeId != userReserv.getValues().getAsLong( activity.getString( R.string.tc_rsv_emp_id )) ){
                    continue;
                }
            }

            String reservDur = TimeFormat.formatDuration( activity, userReserv.getValues().getAsLong( activity.getString(R.string.tc_reservDurMs) ) );
            long currReservId = userReserv.getId();

            TextView startDateView = new TextView( activity.getApplicationContext() );
            startDateView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0 );
            ThemeUtils.applyTextStyle( activity, startDateView, R.style.dataForm_labelStyle );
            startDateView.setText( TimeFormat.formatDate( activity, currGCal ) );
            startDateView.setTextColor( textColor2 );
            startDateView.setSingleLine( true );
            startDateView.setEllipsize( TextUtils.TruncateAt.END );
            startDateView.setGravity( ( Gravity.RIGHT | Gravity.CENTER_VERTICAL ) );

            TextView reservDurView = new TextView( activity.getApplicationContext() );
            reservDurView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0 );
            ThemeUtils.applyTextStyle( activity, reservDurView, R.style.dataForm_labelStyle );
            reservDurView.setText( reservDur );
            reservDurView.setTextColor( textColor3 );
            reservDurView.setSingleLine( true );
            reservDurView.setEllipsize( TextUtils.TruncateAt.END );
            reservDurView.setGravity( Gravity.CENTER_VERTICAL );

            TextView reservPersonView = null;
            // The employee column is left out under BY_EMPLOYEE, where every row has the same
            // employee; otherwise a reservation whose employee has no name in the map is not shown
            // at all.
            if( filter != ReservationFilter.BY_EMPLOYEE ){

                String personName = peopleNames.get( userReserv.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)) );
                if( personName == null || personName.isEmpty() ){
                    continue;
                }

                reservPersonView = new TextView( activity.getApplicationContext() );
                reservPersonView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0 );
                ThemeUtils.applyTextStyle( activity, reservPersonView, R.style.dataForm_labelStyle );
                reservPersonView.setText( personName );
                reservPersonView.setTextColor(textColor4);
                reservPersonView.setSingleLine(true);
                reservPersonView.setEllipsize(TextUtils.TruncateAt.END);
                reservPersonView.setGravity(Gravity.CENTER_VERTICAL);
            }

            TextView selectedServiceNameView = null;

            // The service column is built for user, employee and group filters, or when
            // filterEntityeId is -1; a missing or empty service name drops the whole reservation.
            // The same test at the addView call below must stay in step with this one.
            if ( filter == ReservationFilter.BY_USER || filter == ReservationFilter.BY_EMPLOYEE || filter == ReservationFilter.BY_GROUP || filterEntityeId == -1 ) {

                String serviceName = serviceNames.get( userReserv.getValues().getAsLong( activity.getString(R.string.tc_reservation_srvc_id) ) );
                if( serviceName == null ){
                    continue;
                }
                if( serviceName.isEmpty() ){
                    continue;
                }
                selectedServiceNameView = new TextView( activity.getApplicationContext() );
                selectedServiceNameView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0 );
                ThemeUtils.applyTextStyle( activity, selectedServiceNameView, R.style.dataForm_labelStyle );
                selectedServiceNameView.setText( serviceName );
                selectedServiceNameView.setTextColor(textColor5);
                selectedServiceNameView.setSingleLine(true);
                selectedServiceNameView.setEllipsize(TextUtils.TruncateAt.END);
                selectedServiceNameView.setGravity(Gravity.CENTER_VERTICAL);
            }

            // Small box whose background resource is the colour mapped to the reservation's group
            // id.
            View groupColorPlacehoder = new View( activity );
            groupColorPlacehoder.setClickable( false );
            groupColorPlacehoder.setBackgroundResource( reservGroupColors.get( userReserv.getValues().getAsLong( activity.getString(R.string.tc_rsv_group_dbId) )) );

            // с помощью замыкания запоминаем дату
            final int tlYear = currGCal.get(Calendar.YEAR);
            // The start date's year, zero-based Calendar month and day are copied into finals so
            // the click listener below gets this row's date, not the last loop value.
            final int tlMonth = currGCal.get(Calendar.MONTH);
            final int tlDay = currGCal.get(Calendar.DAY_OF_MONTH);

            TextView  reservTitleView = new TextView( activity );
            reservTitleView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                    0 );
            reservTitleView.setGravity( Gravity.CENTER_VERTICAL );
            ThemeUtils.applyTextStyle( activity, reservTitleView, R.style.dataForm_labelStyle );
            reservTitleView.setTextColor( textColor6 );
            // The title is coloured only in a text search with the title search and highlight
            // preferences on, and is cut to 35 characters.
            reservTitleView.setText( highlight( activity, userReserv.getValues().getAsString(activity.getString(R.string.tc_reservation_title)), textToSearch, reservationTitle_MaxLength,
                    filter == ReservationFilter.BY_TEXT && searchInTitle && hightlightSearchingText ) );
            reservTitleView.setTypeface( Typeface.DEFAULT, Typeface.BOLD );
            reservTitleView.setSingleLine( true );
            reservTitleView.setEllipsize( TextUtils.TruncateAt.END );

            // Builds "( first, second, ... )" from each listed person's surname and name; the
            // surname and a space are left out when the surname is empty.
            String usersNamesStr = "";

            if (joinedPersonsList != null && !joinedPersonsList.isEmpty()) {

                // Ids with no stored user values are skipped without a separator.
                for( Long uId : ReservationQueries.parseIdList( joinedPersonsList ) ){

                    ContentValues userDataValues = UserRepository.getUserValues( uId, activity, databaseHelper );

                    if( userDataValues != null ){

                        String fName = userDataValues.getAsString( activity.getString( R.string.tc_user_surname ) );
                        if( !fName.isEmpty() ){
                            fName += " ";
                        }
                        fName += userDataValues.getAsString( activity.getString( R.string.tc_user_name ) );

                        // The first name found opens the list with "( ", each later one is
                        // preceded by ", ".
                        if( !usersNamesStr.isEmpty() ) {
                            usersNamesStr = usersNamesStr + ", ";
                        } else {
                            usersNamesStr = usersNamesStr + "( ";
                        }
                        usersNamesStr += fName;
                        // Once the text passes 100 characters it is cut to 100 plus "..." and no
                        // more persons are added; the closing " )" below is still appended.
                        if( usersNamesStr.length() > reservation_PersonsLength ){
                            usersNamesStr = usersNamesStr.substring( 0, reservation_PersonsLength ) + "...";
                            break;
                        }
                    }
                }
                // Closes the list only if at least one name was found, so no person view is added
                // otherwise.
                if( !usersNamesStr.isEmpty() ) {
                    usersNamesStr += " )";
                }
            }
            
            TextView personsTextView = new TextView( activity.getApplicationContext() );
            if( !usersNamesStr.isEmpty() ){

                personsTextView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0 );
                personsTextView.setGravity( Gravity.CENTER_VERTICAL );
                ThemeUtils.applyTextStyle( activity, personsTextView, R.style.dataForm_labelStyle );
                personsTextView.setText( usersNamesStr );
                personsTextView.setTextColor( textColor6 );
                personsTextView.setTypeface( Typeface.DEFAULT, Typeface.NORMAL );
                personsTextView.setSingleLine( true );
                personsTextView.setEllipsize( TextUtils.TruncateAt.END );
            }

            // The note is flattened to one line; it is coloured under the same rule as the title
            // but with the description preference and a 50 character limit.
            String rsvrtNoteStr = userReserv.getValues().getAsString( activity.getString(R.string.tc_reservation_note) ).toString().replace("\n", " ");

            TextView noteTextView = new TextView( activity.getApplicationContext() );
            noteTextView.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0 );
            noteTextView.setGravity( Gravity.CENTER_VERTICAL );
            ThemeUtils.applyTextStyle( activity, noteTextView, R.style.dataForm_labelStyle );
            noteTextView.setTextColor( textColor7 );
            noteTextView.setText( highlight( activity, rsvrtNoteStr, textToSearch, reservationDescr_MaxLength, filter == ReservationFilter.BY_TEXT && searchInDescr && hightlightSearchingText ) );
            noteTextView.setTypeface( Typeface.DEFAULT, Typeface.ITALIC );
            noteTextView.setSingleLine( true );
            noteTextView.setEllipsize( TextUtils.TruncateAt.END );

            // Each row check box carries the reservation id, which processCheckedRows uses for
            // deletion.
            SelectableCheckBox currCheckBox = new SelectableCheckBox(activity, currReservId);
            currCheckBox.setButtonDrawable(ribechcka);
            currCheckBox.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // Overwritten by every row, so after the loop it holds the last measured width, or -1
            // if no row was built.
            checkWidth = currCheckBox.getMeasuredWidth();

            // рисуем текст отстоящий

            TextView spaceView = new TextView( activity.getApplicationContext() );
            spaceView.setPadding( 0,0,0,0 );
            ThemeUtils.applyTextStyle( activity, spaceView, R.style.dataForm_labelStyle );
            spaceView.setText( "" );

            // One pixel wide check box with the same button drawable as the row check box.
            CheckBox dummyCBoxView = new CheckBox( activity );
            dummyCBoxView.setButtonDrawable(ribechcka);
            dummyCBoxView.setWidth(1);
            
            // The colour's alpha byte is zero, so this background is fully transparent.
            dummyCBoxView.setBackgroundColor( 0x112233 );
           
            // Check box column row: the reservation's check box followed by an empty text view.
            final LinearLayout cbListRow = new LinearLayout( activity );
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cbListRow.setLayoutParams( params2 );
            cbListRow.setOrientation( LinearLayout.HORIZONTAL );
            cbListRow.setPadding( activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0 );
            // Posted row by row in the same order as the text rows, so index N of cb_rows_ll
            // matches index N of text_rows_ll.
            cbListRow.addView( currCheckBox, noMarginDateLp );
            cbListRow.addView( spaceView, rowItemLp );

            final LinearLayout.LayoutParams finalParamsLL1 = paramsLL1;
            // The row is attached later on the handler's thread, after the clear posted at the
            // start.
            uiHandler.post( new Runnable() {
                public void run() {
                    ((LinearLayout) activity.findViewById( R.id.cb_rows_ll )).addView( cbListRow, finalParamsLL1);
                }
            });

            final LinearLayout textRow = new LinearLayout( activity );
            textRow.setOrientation( LinearLayout.HORIZONTAL );

            // Sets a minimum text row width only when a real width was measured; the check box
            // column is read directly here, not through uiHandler. Example: screen 1080 and
            // checkWidth 96 with the column shown gives 1080 - 144 = 936.
            if( checkWidth > 10 ){
                int winWidth = DisplayUtils.getScreenWidth( activity );
                int linWidth;
                if( activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE ){
                    // With the column shown, one and a half check box widths are taken off the
                    // screen width; otherwise twice dialog_layout_margin is.
                    linWidth = winWidth - (int) (1.5f * checkWidth);
                } else {
                    linWidth = winWidth - activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;
                }
                if (linWidth > 10) {
                    textRow.setMinimumWidth( linWidth );
                }
            }

            // Order of the text row: narrow check box, group colour, optional service, start date,
            // duration, optional employee, optional title, optional persons, note.
            textRow.addView( dummyCBoxView, noParamLL22 );
            textRow.addView( groupColorPlacehoder, noMarginGroupPlaceholderLp );
            // Same condition as when the service view was built, so the view is never null here.
            if ( filter == ReservationFilter.BY_USER || filter == ReservationFilter.BY_EMPLOYEE || filter == ReservationFilter.BY_GROUP || filterEntityeId == -1 ) {
                textRow.addView(selectedServiceNameView, rowItemLp);
            }
            textRow.addView( startDateView, rowItemLp );
            textRow.addView( reservDurView, rowItemLp );
            if( filter != ReservationFilter.BY_EMPLOYEE ){
                textRow.addView( reservPersonView, rowItemLp );
            }
            
            // Rows with no title get no title view rather than an empty one.
            if( userReserv.getValues().getAsString( activity.getString( R.string.tc_reservation_title ) ) != null &&
                    !userReserv.getValues().getAsString( activity.getString( R.string.tc_reservation_title ) ).isEmpty() ) {
                textRow.addView(reservTitleView, rowItemLp);
            }
            
            if( !usersNamesStr.isEmpty() ) {
                textRow.addView( personsTextView , rowItemLp );
            }
            
            textRow.addView( noteTextView, rowItemLp );

            textRow.setBackgroundResource( ThemeUtils.getAttrResId( activity, R.attr.todoRowBackground ) );
            textRow.setPadding( 0, 0, 0, 0 );

            // A tap returns the reservation's start date as "y", "m" and "d" extras.
            textRow.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // Under user or employee filters, when this activity was started with a "cid"
                    // extra, the date opens CsAppMl22Activity instead of returning.
                    if( filter == ReservationFilter.BY_USER || filter == ReservationFilter.BY_EMPLOYEE ) {
                        if( activity.getIntent() != null ){
                            if( activity.getIntent().hasExtra("cid") ) {
                                Intent intent = new Intent( activity, CsAppMl22Activity.class );
                                intent.putExtra("y", tlYear);
                                intent.putExtra("m", tlMonth);
                                intent.putExtra("d", tlDay);
                                activity.startActivity(intent);
                                return;
                            }
                        }
                    }

                    // Otherwise the date goes back to the caller as an OK result and this activity
                    // finishes.
                    Intent intent = new Intent();
                    intent.putExtra("y", tlYear);
                    intent.putExtra("m", tlMonth );
                    intent.putExtra("d", tlDay );
                    activity.setResult(Activity.RESULT_OK, intent );
                    activity.finish();
                }
            });

            final LinearLayout.LayoutParams finalParamsLL2 = paramsLL2;
            // Posted after the matching check box row, keeping both columns in step.
            uiHandler.post( new Runnable() {
                public void run() {
                    ((LinearLayout) activity.findViewById( R.id.text_rows_ll )).addView( textRow, finalParamsLL2 );
                }
            });
        }

        // No row was built, so the selection controls are hidden and only the ok button stays
        // visible.
        if( checkWidth == -1 ){

            uiHandler.post( new Runnable() {
                public void run() {
                     (activity.findViewById( R.id.allCboxRow_ll )).setVisibility( View.GONE );
                     (activity.findViewById( R.id.cb_rows_ll )).setVisibility( View.GONE );
                     (activity.findViewById( R.id.delBtn_btn )).setVisibility( View.GONE );
                     (activity.findViewById( R.id.ok_btn )).setVisibility( View.VISIBLE );
                }
            });
        }
    }
}
