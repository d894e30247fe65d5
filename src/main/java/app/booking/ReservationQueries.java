/*
 * Reads and writes rows of the reservation table in an Android SQLite database reached through a
 * DatabaseHelper, and looks up most table and column names from string resources. The read methods
 * run a query, copy each row's typed columns into ContentValues, pair them with the row id in
 * IdValuePair lists, and close the cursor before returning. The write methods update, delete or
 * insert rows, and some of them then reschedule alarms or reminders. The reminder queries skip
 * rows in the in-cache state and compare millisecond timestamps with SQLite DATE or DATETIME after
 * dividing by 1000 in local time. serializeAllReservations and applyEncodedFields share one
 * numbered field layout from 0 to 25, and checkReservationConflict combines the range query, the
 * employee query and absence data into bit flags.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import app.reminder.ReminderScheduler;
import app.reservation.view.ServiceTotals;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static queries and updates on the reservation table.
 */
@SuppressLint("Range")
public class ReservationQueries {

    // Identifiers for result/type of conflict when creating or updating an appointment ...
    public static int CONFLICT_NONE = 0;
    /**
     * The flags are separate bits, so they can be combined with OR: a new reservation that fully
     * covers an existing one gives CONFLICT_START | CONFLICT_END = 3, and CONFLICT_NONE = 0 means
     * no bit is set. The fields are public, static and not final, so any code can reassign them,
     * and checkReservationConflict reads whatever values they hold at the time.
     */
    public static int CONFLICT_START = 1;
    public static int CONFLICT_END = 2;
    public static int CONFLICT_ABSENCE = 4;

    /**
     * Builds the payment summary (text + totals) used to render the financial block of a
     * reservation. Returns ContentValues with the keys:
     *  - txt: multi-line HTML representation (with paymentUnit)
     *  - tot: total amount IF the unit is the first configured payment unit
     *  - dsc: discount amount IF the unit is the first configured payment unit
     */
    public static ContentValues buildPaymentSummary(long reservationId, Context context, DatabaseHelper dbHelper) {
        // The defaults go in first so that every return path carries all three keys. An unknown
        // reservation, or one with no amounts, returns an empty txt and 0.0 for tot and dsc.
        ContentValues cv = new ContentValues();
        cv.put("txt", "");
        cv.put("tot", 0.0);
        cv.put("dsc", 0.0);
        // getReservationValues returns an empty ContentValues when no row has this id, and the
        // size check below catches that case before any getAsDouble call could unbox a missing
        // key.
        ContentValues reservationValues = getReservationValues(reservationId, context, dbHelper);
        if (reservationValues == null || reservationValues.size() == 0)
            return cv;
        // Only the total, advance and deposit are tested here. A reservation whose only nonzero
        // amount is the discount still gets the empty summary.
        if (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) == 0.0
                && reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) == 0.0
                && reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) == 0.0)
            return cv;

        String _firstItemColor = "#9c9c9c";
        // The unit gets a leading space here, and the format string already puts a space before
        // %s. With unit U and total 120.0, the raw text is "120  U", with two spaces.
        String _paymentUnit = " " + reservationValues.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit));

        String amountFormat, label, html;

        // The decimals are chosen per amount. 120.0 % 1 is 0, so "%.0f" prints "120", while 12.5 %
        // 1 is 0.5, so "%.2f" prints "12.50". Locale.getDefault() controls the decimal separator,
        // so some locales print "12,50".
        amountFormat = (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) % 1 != 0) ? "%.2f %s" : "%.0f %s";
        label = "<i style=\"color: " + _firstItemColor + ";\">" + context.getResources().getString(R.string.text_PriceC) + "</i>&nbsp;&nbsp;";
        // The price line opens the HTML. Each later line is joined to it with "<br>", giving up to
        // five lines: price, discount, advance, rest and deposit.
        html = label + String.format(Locale.getDefault(), amountFormat, reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)), _paymentUnit);

        // the discount label is always shown, its amount only when it is set
        label = "<i style=\"color: " + _firstItemColor + ";\">" + context.getResources().getString(R.string.text_DiscountC) + "</i>&nbsp;&nbsp;";
        // The discount label is appended even when the discount is zero. In that case the line
        // ends right after the label and its two non-breaking spaces.
        html = html + "<br>" + label;
        if (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) != 0) {
            amountFormat = (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) % 1 != 0) ? "%.2f %s" : "%.0f %s";
            html = html + String.format(Locale.getDefault(), amountFormat, reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)), _paymentUnit);
        }

        // Unlike the discount, the advance line always shows a number. An advance of 0.0 prints as
        // "0" followed by the unit.
        amountFormat = (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)) % 1 != 0) ? "%.2f %s" : "%.0f %s";
        label = "<i style=\"color: " + _firstItemColor + ";\">" + context.getResources().getString(R.string.text_paymentAdvanceC) + "</i>&nbsp;&nbsp;";
        html = html + "<br>" + label + String.format(Locale.getDefault(), amountFormat, reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)), _paymentUnit);

        // The rest subtracts the discount and the advance from the total but leaves the deposit
        // out. With a total of 100, a discount of 10 and an advance of 30, the rest is 60. An
        // advance larger than the total gives a negative rest, for example 100 - 0 - 120 = -20.
        double rest = reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)) - reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)) - reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance));
        // The rest gets its own format test because subtraction can produce a fraction the inputs
        // lacked. 100 - 10.5 - 30 = 59.5 prints as "59.50", and a floating residue such as
        // 59.9999999 prints as "60.00" rather than "60".
        amountFormat = (rest % 1 != 0) ? "%.2f %s" : "%.0f %s";
        label = "<i style=\"color: " + _firstItemColor + ";\">" + context.getResources().getString(R.string.text_paymentRestC) + "</i>&nbsp;&nbsp;";
        html = html + "<br>" + label + String.format(Locale.getDefault(), amountFormat, rest, _paymentUnit);

        amountFormat = (reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)) % 1 != 0) ? "%.2f %s" : "%.0f %s";
        label = "<i style=\"color: " + _firstItemColor + ";\">" + context.getResources().getString(R.string.text_paymentDepositC) + "</i>&nbsp;&nbsp;";
        html = html + "<br>" + label + String.format(Locale.getDefault(), amountFormat, reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)), _paymentUnit);

        // txt is stored before the unit comparison, so the HTML is returned whichever unit the
        // reservation uses. Only tot and dsc depend on the check below.
        cv.put("txt", html);

        // "tot" and "dsc" are only filled when the first configured payment unit is used
        if (reservationValues.getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit)).trim().equals(DatabaseInitializer.readConfigValue(
                context, context.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim())) {
            // The stored unit is trimmed and compared with the first token of the payment-units
            // configuration value, which is split on spaces or commas. For the value "A, B" the
            // split gives "A", "" and "B", so only reservations in unit A get their total and
            // discount copied into tot and dsc. Reservations in other units keep 0.0 for both.
            cv.put("tot", reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)));
            cv.put("dsc", reservationValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)));
        }

        return cv;
    }

    /** Deletes reservations that ended more than {@code daysToKeep} days ago (skips when daysToKeep <= 0). */
    public static void deleteOldReservations(Activity rsvActivity, DatabaseHelper dbHelper, int daysToKeep) {

        // Zero or a negative retention period means nothing is deleted.
        if (daysToKeep <= 0)
            return;

        // minTs is 00:00:01 today, moved back by daysToKeep days. Milliseconds keep their current
        // value because they are never cleared. With daysToKeep = 3 on day D, the cutoff is
        // 00:00:01 on day D-3.
        Calendar d = Calendar.getInstance();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 1);
        d.add(Calendar.DAY_OF_MONTH, daysToKeep*(-1));
        long minTs = d.getTimeInMillis();

        // In-cache rows are excluded by the WHERE clause, so this cleanup never deletes them,
        // however old they are.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                rsvActivity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        rsvActivity.getResources().getString(R.string.tc_id),
                        rsvActivity.getResources().getString(R.string.tc_reservFromTs),
                        rsvActivity.getResources().getString(R.string.tc_reservDurMs)
                },
                rsvActivity.getResources().getString(R.string.tc_reservation_state) + " <> ? ", // where
                new String[]{""+rsvActivity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)},
                null, null, null, null
        );

        if(dbCursor != null && dbCursor.moveToFirst()){
            do {
                // The end instant is the start timestamp plus the duration in milliseconds. The
                // same Calendar that produced minTs is reused for each row; minTs has already been
                // copied into a long.
                d.setTimeInMillis(dbCursor.getLong(dbCursor.getColumnIndex(
                        rsvActivity.getResources().getString(R.string.tc_reservFromTs)))
                        + dbCursor.getLong(dbCursor.getColumnIndex(
                        rsvActivity.getResources().getString(R.string.tc_reservDurMs)))
                );
                // The end is moved to 23:50:01 on its own day, which makes the test depend on the
                // day alone. With the cutoff at 00:00:01 on D-3, a reservation ending any time on
                // D-4 becomes 23:50:01 on D-4 and is deleted. One ending on D-3 becomes 23:50:01
                // on D-3 and is kept.
                d.set(Calendar.SECOND, 1);
                d.set(Calendar.MINUTE, 50);
                d.set(Calendar.HOUR_OF_DAY, 23);

                // deleteReservation also reschedules alarms, so this runs once for every row
                // removed, not once for the whole cleanup.
                if(d.getTimeInMillis() < minTs)
                    deleteReservation(
                            dbCursor.getLong(dbCursor.getColumnIndex(rsvActivity.getResources().getString(R.string.tc_id))),
                            rsvActivity, dbHelper);
            }while(dbCursor.moveToNext());
        }
        if(dbCursor!= null)
            dbCursor.close();
    }

    /** Removes reservations whose rdb_id is -1. */
    public static void deleteUnsavedReservations (Activity context, DatabaseHelper dbHelper) {
        // The rows removed are those whose rdb_id equals -1. clearReservationIds writes -1 into
        // every row, so calling it and then this method empties the table.
        dbHelper.getWritableDatabase().delete(
                context.getResources().getString(R.string.db_tbl_reservation),
                context.getResources().getString(R.string.tc_rdb_id) + " = ?",
                new String[]{"-1"});
    }

    // Parses strings with format "id:srvcId:amount,id:srvcId:amount,..." into ServiceTotals entries
    public static ArrayList<ServiceTotals> parseServiceEntries(String valueStr) {
        String[] temp;
        // "5:3:12.5,x:2:1,7:4" gives two entries: (5, 3, 12.5) and (7, 4, -1). The "x" entry has
        // no numeric id and is dropped. The split is called directly on valueStr, so the argument
        // must not be null.
        ArrayList<ServiceTotals> serviceTotals = new ArrayList<>();
        int counter = 0;

        for (String entry : valueStr.split(",")) {
            temp = entry.split(":");
            // Entries with fewer than two colon-separated parts are skipped. This includes the
            // single empty part that "".split(",") yields, so an empty string returns an empty
            // list.
            if (temp.length >= 2) { // IDs have to be at least present ...
                long id = -1;
                int srvc = -1;
                double a = -1;
                // Each part is parsed in its own try block, so one bad part does not discard the
                // others. A part that fails keeps its default of -1. A missing third part raises
                // an index exception, which is caught, and the amount stays -1.
                try {
                    id = Long.parseLong(temp[0]);
                } catch (Exception ign) {
                }
                try {
                    srvc = Integer.parseInt(temp[1]);
                } catch (Exception ign) {
                }
                try {
                    a = Double.parseDouble(temp[2]);
                } catch (Exception ign) {
                }
                // Only the id decides inclusion: 0, a negative number or an unparsable id drops
                // the entry. A service of -1 or an amount of -1 is kept.
                if (id > 0) { // Proper ID has to be present
                    // counter always equals the list size at this point, so add(counter, …)
                    // appends, and entries keep their order from the string.
                    serviceTotals.add(counter, new ServiceTotals(id, srvc, a));
                    counter++;
                }
            }
        }
        return serviceTotals;
    }

    /**
     * Applies new values from ContentValues on the reservation with the given ID.
     *
     * @param appointmentId  - id of the reservation that should be updated
     * @param cv  - contentValues for update
     * @param activity  - activity that is calling update
     * @return always true
     */
    public static boolean updateReservation(long appointmentId, ContentValues cv, Activity activity, DatabaseHelper dbHelper) {
        // This matches on the literal "_id" column instead of the tc_id resource. The number of
        // rows changed is discarded, so true is returned even when no row has this id.
        dbHelper.getWritableDatabase().update(
                activity.getResources().getString(R.string.db_tbl_reservation),
                cv,
                "_id = ?",
                new String[]{""+appointmentId}
        );
        return true;
    }

    /**
     * Checks whether any reminder (notification or SMS) is scheduled more than 15 seconds ahead.
     *
     * @param activity  - reservation activity
     * @return boolean (true if we have reminder scheduled in future)
     */
    public static boolean hasUpcomingReminder(Context activity, DatabaseHelper dbHelper) {
        // current is taken once, so every row is compared against the same instant however long
        // the scan takes.
        long current = System.currentTimeMillis();
        Calendar d = Calendar.getInstance();
        d.set(Calendar.SECOND, 0);

        boolean hasAppointments = false;

        // SQL returns rows that are not in the in-cache state, have at least one reminder mode
        // other than -1, and start at or after local midnight today. Rows come sorted by start
        // time, so the earliest upcoming reservations are checked first.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs),
                        activity.getResources().getString(R.string.tc_reservation_state),
                        activity.getResources().getString(R.string.tc_reminder_minutes),
                        activity.getResources().getString(R.string.tc_reminder_mode),
                        activity.getResources().getString(R.string.tc_sms_reminder_mode)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND "
                        + "( "+activity.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                        + activity.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  )"+
                        " AND " // where
                        + " DATETIME(  ( "
                        + activity.getResources().getString(R.string.tc_reservFromTs) + " )/1000,'unixepoch','localtime' )"
                        + "  >= "
                        + "DATETIME('now', 'start of day')",
                new String[]{
                        "" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                        "-1",
                        "-1"
                },
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        if(dbCursor != null && dbCursor.moveToFirst()){
            do {
                // This repeats the SQL mode test for each row, so a row with both modes at -1
                // would never reach the reminder-time checks.
                if (dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reminder_mode))) != -1
                        || dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_sms_reminder_mode))) != -1) {

                    d.setTimeInMillis(dbCursor.getLong(dbCursor.getColumnIndex(
                            activity.getResources().getString(R.string.tc_reservFromTs))));
                    d.set(Calendar.SECOND, 0);

                    {// notification reminder
                        long notTime;
                        // The reminder instant comes from ReminderCalculator.getReminderTime,
                        // given the mode and the raw start timestamp. The Calendar d set above
                        // does not take part in this computation.
                        notTime = ReminderCalculator.getReminderTime(dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reminder_mode))),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservFromTs))));

                        // The reminder must be more than 15 seconds ahead, so one firing almost
                        // now does not count. break is inside a plain block, so it leaves the
                        // do-while itself and the first qualifying row ends the scan.
                        if (notTime > (current + 15000)) {
                            hasAppointments = true;
                            break;
                        }
                    }
                    {// SMS reminder
                        long notTime;
                        notTime = ReminderCalculator.getReminderTime(dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_sms_reminder_mode))),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservFromTs))));

                        // The same 15-second test applies to the SMS mode. It is reached only when
                        // the notification reminder of the same row did not already end the loop.
                        if (notTime > (current + 15000)) {
                            hasAppointments = true;
                            break;
                        }
                    }
                }
            }while(dbCursor.moveToNext());
        }
        if(dbCursor!= null)
            dbCursor.close();

        // false is returned when there are no rows, when the cursor is null, or when every
        // reminder time is at most 15 seconds after current.
        return hasAppointments;
    }

    static long computeReminderTime(Calendar d, int minutesBefore) {
        long result;
        // The parameter holds a mode code, not a minute count. -1 returns 0, and since 0 is never
        // later than the current time, callers that compare the result with now drop that
        // reminder.
        if (minutesBefore == -1) { // none
            result = 0;
        } else {
            // Seconds and milliseconds are cleared before the offset is applied, so the result
            // falls on a whole minute. With a start of 10:07:30 and mode 3, the result is
            // 09:37:00. With mode 5 and a start of 01:30, the result is 23:30 on the previous day.
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);
            switch (minutesBefore) {
                case 1:
                    d.add(Calendar.MINUTE, -5);
                    break;
                case 2:
                    d.add(Calendar.MINUTE, -15);
                    break;
                case 3:
                    d.add(Calendar.MINUTE, -30);
                    break;
                case 4:
                    d.add(Calendar.HOUR_OF_DAY, -1);
                    break;
                case 5:
                    d.add(Calendar.HOUR_OF_DAY, -2);
                    break;
                case 6:
                    d.add(Calendar.HOUR_OF_DAY, -4);
                    break;
                case 7:
                    // Modes 7 to 10 select a fixed hour on the previous day: 08:00, 11:00, 16:00
                    // and 19:00. A reservation at any time on day D with mode 8 gives 11:00 on
                    // D-1. Calendar.add on DAY_OF_YEAR carries over month and year boundaries.
                    d.add(Calendar.DAY_OF_YEAR, -1);
                    d.set(Calendar.MINUTE, 0);
                    d.set(Calendar.HOUR_OF_DAY, 8);
                    break;
                case 8:
                    d.add(Calendar.DAY_OF_YEAR, -1);
                    d.set(Calendar.MINUTE, 0);
                    d.set(Calendar.HOUR_OF_DAY, 11);
                    break;
                case 9:
                    d.add(Calendar.DAY_OF_YEAR, -1);
                    d.set(Calendar.MINUTE, 0);
                    d.set(Calendar.HOUR_OF_DAY, 16);
                    break;
                case 10:
                    d.add(Calendar.DAY_OF_YEAR, -1);
                    d.set(Calendar.MINUTE, 0);
                    d.set(Calendar.HOUR_OF_DAY, 19);
                    break;
                // Mode 0 and any code above 10 or below -1 fall through with no offset, so the
                // reminder time is the start truncated to the minute.
                default: // leave the time unchanged
                    break;
            }
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);
            // The passed Calendar is changed in place and is left at the reminder time. Callers
            // that need the start again must reset it first.
            result = d.getTimeInMillis();
        }
        return result;
    }

    /**
     * Returns a bit mask of the contacts of the listed persons: bit 1 if any of them has a telephone number,
     * bit 2 if any of them has an e-mail address.
     *
     * @param personIds  - item ID enumeration  in String (separated by comma)
     *
     * @return  int value of the bit mask, or 0 if none was found or the list is null or empty
     */
     public static int getContactMask(String personIds, Context activity, DatabaseHelper dbHelper) {
         // The mask uses bit 1 for a telephone number and bit 2 for an e-mail address, ORed over
         // all listed persons. With ids "3,-1,8", where person 3 has only a telephone number and
         // person 8 only an e-mail address, the result is 3. A null list returns 0 right away.
         int result = 0;
        if (personIds == null) {
            return result;
        }
        // Only the whole string is trimmed, not each part. In "3, 8" the part " 8" fails
        // Long.parseLong and is skipped through the catch below.
        if (personIds .trim().length() > 0) { // Yes, we have proper list to split !
            String[] idStrings = personIds .trim().split(",");
            for (String id : idStrings) {
                try {
                    // An id of -1 is skipped. Any exception for one id, whether from parsing, the
                    // user lookup or the string checks, ends the work for that id only, and the
                    // loop goes on with the next one.
                    if (Long.parseLong(id) != -1) { // Ommit from list those people that are 'none'
                        ContentValues us = UserRepository.getUserValues(Long.parseLong(id), activity, dbHelper);
                        if (us != null && us.size() != 0) {
                            // A contact counts as present when its stored string is non-empty.
                            // Once bit 1 or bit 2 is set, later persons cannot clear it.
                            if(!us.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)).isEmpty())
                                result |= 1;
                            if(!us.getAsString(activity.getResources().getString(R.string.tc_user_email)).isEmpty())
                                result |= 2;
                        }

                    }
                } catch(Exception ignored) {}
            }
        }
         return result;
    }

    /** Resets rdb_id of all reservations to -1. */
    public static void clearReservationIds(Activity activity, DatabaseHelper dbHelper) {
        String tblRsv = activity.getResources().getString(R.string.db_tbl_reservation);
        ContentValues cv = new ContentValues();
        // -1 is written to rdb_id in every row. deleteUnsavedReservations selects rows by this
        // same value.
        cv.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

        // null for the WHERE clause and its arguments makes the update apply to the whole table.
        dbHelper.getWritableDatabase().update(tblRsv, cv, null, null);
    }

    /** Deletes all rows of the reservation table. Returns true once the delete has run, whatever number of rows it removed. */
    public static boolean deleteAllReservations(Activity activity, DatabaseHelper dbHelper) {
        String tblRsv = activity.getResources().getString(R.string.db_tbl_reservation);
        // SQLiteDatabase.delete with a null WHERE clause removes every row and returns how many it
        // removed. That count is never negative, so the comparison yields true whenever the call
        // returns normally.
        int deleted = dbHelper.getWritableDatabase().delete(tblRsv,null,null);
        return (deleted >= 0);
    }

    /**
     * Deletes all reservations of the given employee, then processes reminders and schedules alarms again.
     */
    public static void deleteReservationsForEmployee(long employeeId, Activity activity, DatabaseHelper dbHelper) {
        String tblRsv = activity.getResources().getString(R.string.db_tbl_reservation);
        // Rows are matched only on the employee id column, whatever their state or date.
        String whereClause = activity.getResources().getString(R.string.tc_rsv_emp_id) + " = ?";
        String[] args = new String[] {"" + employeeId };
        dbHelper.getWritableDatabase().delete(tblRsv, whereClause, args);

        // The reminders are processed after the delete, so they are rebuilt from a table that no
        // longer holds this employee's reservations. Alarms are then rescheduled from the current
        // time with the same arguments that deleteReservation uses.
        new ReminderScheduler().processReminders(activity, dbHelper);
        new AlarmScheduler().schedule(activity, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes all reservations for given service
     *
     */
    public static void deleteReservationsForService(long serviceId, Context activity, DatabaseHelper dbHelper) {
        // Unlike the employee variant, this delete leaves reminders and alarms untouched. Any
        // rescheduling is up to the caller.
        String _tbname = activity.getString(R.string.db_tbl_reservation);
        dbHelper.getWritableDatabase().delete(
                _tbname, activity.getString(R.string.tc_reservation_srvc_id) + " = ?", new String[]{""+serviceId}
                );
    }

    /**
     * Deletes appointment with desired id
     *
     * @param appointmentId  - id of the appointment that we would like to delete
     * @param activity  - activity that is calling delete
     * @return always true
     */
    public static boolean deleteReservation(long appointmentId, Activity activity, DatabaseHelper dbHelper) {
        // This matches on the literal "_id" column and ignores the count of deleted rows.
        dbHelper.getWritableDatabase().delete(
                activity.getResources().getString(R.string.db_tbl_reservation),
                "_id = ?",
                new String[]{""+appointmentId}
        );
        // Alarms are rescheduled after every single deletion, including each row removed by
        // deleteOldReservations.
        new AlarmScheduler().schedule(activity,System.currentTimeMillis(),2);
        return true;
    }

    /** Serializes all reservations into encoded lines, one per reservation; the first line also carries the header. */
    public static ArrayList<String> serializeAllReservations(Context context, DatabaseHelper dbHelper) {
        // The output has one string per reservation row, in the order the unsorted query returns
        // them. With no rows the list is empty and the header is never emitted.
        ArrayList<String> reservations = new ArrayList<>();

        // This resource value is placed between the two header marks at the start of the first
        // entry.
        String a15 =  context.getResources().getString(R.string.a15f);
        Cursor rsvCursor = dbHelper.getWritableDatabase().query(
                context.getResources().getString(R.string.db_tbl_reservation),
                new String[]{ context.getResources().getString(R.string.tc_id) },
                null,null,null,null,null,null
        );
        int k=0;
        String lt = context.getResources().getString(R.string.lt);
        String ndr = context.getResources().getString(R.string.ndr);
        String gt = context.getResources().getString(R.string.gt);
        String nlt = context.getResources().getString(R.string.nlt);
        String dr = context.getResources().getString(R.string.dr);
        // temp starts with the header. After the first row it is reset to "", so only the first
        // list entry carries the header.
        String temp = context.getResources().getString(R.string.ltt)+a15+context.getResources().getString(R.string.nltt);
        if(rsvCursor != null && rsvCursor.moveToFirst()){
            do {
                Long rsvId = new Long(rsvCursor.getLong(
                        rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                // Each record opens with the dr mark, the row id and the gt mark, and closes with
                // ndr below.
                temp = temp +  dr + "" + rsvId + gt;

                // Every row needs a second query through getReservationValues. The id cursor only
                // supplies ids, and the full values come from this per-row lookup.
                ContentValues reservationValues = getReservationValues(rsvId, context, dbHelper);
                IdValuePair idv = new IdValuePair(rsvId, reservationValues);
                // Fields are written as lt + number + gt, then the encoded value, then nlt +
                // number + gt. The numbers 0 to 25 match the tags that applyEncodedFields reads.
                // Each value is turned into text with "" + value first, so a null stored object
                // becomes the text "null" before encoding.
                temp = temp + lt+"0"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_reservFromTs)))) + nlt+"0"+gt;
                temp = temp + lt+"1"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_reservDurMs)))) + nlt+"1"+gt;
                temp = temp + lt+"2"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_reservation_user_id)))) + nlt+"2"+gt;
                temp = temp + lt+"3"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_reservation_srvc_id)))) + nlt+"3"+gt;
                temp = temp + lt+"4"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_reservation_state)))) + nlt+"4"+gt;
                temp = temp + lt+"5"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_reservation_note)))) + nlt+"5"+gt;
                temp = temp + lt+"6"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_minutes)))) + nlt+"6"+gt;
                temp = temp + lt+"7"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_mode)))) + nlt+"7"+gt;
                temp = temp + lt+"8"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_progress_note)))) + nlt+"8"+gt;
                temp = temp + lt+"9"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_sms_reminder_mode)))) + nlt+"9"+gt;
                temp = temp + lt+"10"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_reservation_title)))) + nlt+"10"+gt;
                temp = temp + lt+"11"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)))) + nlt+"11"+gt;
                temp = temp + lt+"12"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_group_dbId)))) + nlt+"12"+gt;
                temp = temp + lt+"13"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_paymentUnit)))) + nlt+"13"+gt;
                temp = temp + lt+"14"+gt + StringCodec.encode(("" + idv.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentTotal)))) + nlt+"14"+gt;
                temp = temp + lt+"15"+gt + StringCodec.encode(("" + idv.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentAdvance)))) + nlt+"15"+gt;
                temp = temp + lt+"16"+gt + StringCodec.encode(("" + idv.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDeposit)))) + nlt+"16"+gt;
                temp = temp + lt+"17"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_srvcs)))) + nlt+"17"+gt;
                // getReservationValues stores this column as a Long, and getAsString returns its
                // decimal text, so the field carries the number as a string.
                temp = temp + lt+"18"+gt + StringCodec.encode(("" + idv.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_res_price_id)))) + nlt+"18"+gt;
                temp = temp + lt+"19"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_emp_id)))) + nlt+"19"+gt;
                temp = temp + lt+"20"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_adults_cnt)))) + nlt+"20"+gt;
                temp = temp + lt+"21"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_children_cnt)))) + nlt+"21"+gt;
                temp = temp + lt+"22"+gt + StringCodec.encode(("" + idv.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_price_editable)))) + nlt+"22"+gt;
                temp = temp + lt+"23"+gt + StringCodec.encode(("" + idv.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_paymentDiscount)))) + nlt+"23"+gt;
                temp = temp + lt+"24"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_start_ts)))) + nlt+"24"+gt;//RTC_ST_TS
                temp = temp + lt+"25"+gt + StringCodec.encode(("" + idv.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms)))) + nlt+"25"+gt;//RTC_DUR_MS

                // The closing record mark goes at the end of this row's string, and the row is
                // stored as one list entry.
                temp = temp + ndr;
                reservations.add(k++,temp);
                temp = "";

            }while(rsvCursor.moveToNext());
        }

        if(rsvCursor!= null)
            rsvCursor.close();

        return reservations;
    }

    /** Returns the raw stored values of a single reservation (with typed columns). */
    public static ContentValues getReservationValues( long reservationId, Context context, DatabaseHelper dbHelper)
    {
        // When no row has this id, an empty ContentValues is returned rather than null. Callers
        // such as buildPaymentSummary and getServiceNames test size() == 0 for this case.
        ContentValues rsvValues = new ContentValues();
        // All columns are fetched, but only those copied below reach the result. tc_id itself is
        // not included.
        Cursor rsvCursor = dbHelper.getWritableDatabase().query(
                context.getResources().getString(R.string.db_tbl_reservation),
                new String[]{"*"},
                context.getResources().getString(R.string.tc_id) + " = ?",
                new String[]{""+reservationId},
                null,null,null,null
        );

        // Only the first row of the cursor is read. The id filter is expected to match at most one
        // row.
        if(rsvCursor != null && rsvCursor.moveToFirst()){
            rsvValues.put(context.getResources().getString(R.string.tc_reservFromTs),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservFromTs)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservDurMs),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservDurMs)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservation_user_id),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_user_id)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservation_srvc_id),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_srvc_id)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservation_state),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_state)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservation_note),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_note)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reminder_minutes),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode)))
            );

            rsvValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_reservation_title),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_reservation_title)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_group_dbId),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_group_dbId)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_paymentUnit),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentUnit)))
            );
            // The price-editable flag and the payment columns are copied here but not by the list
            // queries further down, so code that needs them must use this method.
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_price_editable),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_price_editable)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_paymentTotal),
                    rsvCursor.getDouble(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentTotal)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_paymentDiscount),
                    rsvCursor.getDouble(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDiscount)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_paymentAdvance),
                    rsvCursor.getDouble(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentAdvance)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_paymentDeposit),
                    rsvCursor.getDouble(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_paymentDeposit)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_srvcs),
                    rsvCursor.getString(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_res_price_id),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_res_price_id)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_emp_id),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_emp_id)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_adults_cnt),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_adults_cnt)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_children_cnt),
                    rsvCursor.getInt(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_children_cnt)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts)))
            );
            rsvValues.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
                    rsvCursor.getLong(rsvCursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms)))
            );

        }
        if(rsvCursor!= null)
            rsvCursor.close();

        return rsvValues;
    }

    /**
     * Builds reminder rows (type 0 for notification, type 1 for SMS) for reservations from today on
     * whose reminder time is still ahead.
     *
     * @param activity  - reservation activity
     * @return ArrayList of reminder values
     */
    public static ArrayList<ContentValues> buildReminderValues(Context activity, DatabaseHelper dbHelper) {
        // Rows of type 0 are notification reminders and rows of type 1 are SMS reminders. A
        // reservation contributes zero, one or two rows, and each row's last-fired time starts at
        // 0.
        ArrayList<ContentValues> reminders = new ArrayList<>();

        // The filter matches hasUpcomingReminder: not in-cache, at least one mode other than -1,
        // and a start at or after local midnight today. Results are sorted by start.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservation_state),
                        activity.getResources().getString(R.string.tc_reminder_mode),
                        activity.getResources().getString(R.string.tc_sms_reminder_mode)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND "
                        + "( "+activity.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                        + activity.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  )"+
                " AND (  "
                        + " DATETIME(" + activity.getResources().getString(R.string.tc_reservFromTs)+"/1000,'unixepoch','localtime')"
                        + "  >= "
                        + "DATETIME('now', 'start of day')" +" )",
                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),"-1","-1"},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );

        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            Long id;
            long st,nr,nrSMS;
            Calendar d = Calendar.getInstance();
            d.set(Calendar.SECOND, 0);
            d.set(Calendar.MILLISECOND, 0);
            // now is captured once, so every reservation in the scan is compared against the same
            // instant.
            long current= System.currentTimeMillis();
            do {
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                d.setTimeInMillis(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservFromTs))));
                d.set(Calendar.SECOND, 0);
                d.set(Calendar.MILLISECOND, 0);
                // st keeps the start truncated to the minute, because computeReminderTime moves d
                // to the reminder time.
                st = d.getTimeInMillis();
                nr = computeReminderTime(d, dbCursor.getInt(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reminder_mode))));

                // Only reminders more than one second ahead are kept. A mode of -1 gives 0 and is
                // always dropped. With a start of 14:20, a notification mode of 1 and the time
                // 13:30, the notification at 14:15 is added.
                if(nr > (current + 1000)){
                    ContentValues cv = new ContentValues();
                    cv.put(activity.getString(R.string.tc_rmd_parent_id), id);
                    cv.put(activity.getString(R.string.tc_rmd_type), 0);
                    cv.put(activity.getString(R.string.tc_rmd_ts), nr);
                    cv.put(activity.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    reminders.add(k++, cv);
                }

                // d must go back to the start here. Without this reset, the SMS offset would be
                // applied to the notification time rather than to the start.
                d.setTimeInMillis(st);
                nrSMS = computeReminderTime(d, dbCursor.getInt(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_sms_reminder_mode))));

                // With the same start of 14:20, an SMS mode of 4 gives 13:20. At 13:30 that time
                // has passed, so only the notification row from above is returned for this
                // reservation.
                if(nrSMS > (current + 1000)){
                    ContentValues cv = new ContentValues();
                    cv.put(activity.getString(R.string.tc_rmd_parent_id), id);
                    cv.put(activity.getString(R.string.tc_rmd_type), 1);
                    cv.put(activity.getString(R.string.tc_rmd_ts), nrSMS);
                    cv.put(activity.getString(R.string.tc_rmd_lastfired_ts), 0L);
                    reminders.add(k++, cv);
                }

            }while(dbCursor.moveToNext());
        }

        if(dbCursor!= null)
            dbCursor.close();

        return reminders;
    }

    /** Convenience wrapper: all matching reservations without range-overlap filtering. */
    public static ArrayList<IdValuePair> queryReservations(
                    long userId, long serviceId, Context activity, DatabaseHelper dbHelper, long startTs, long endTs, int state) {
        // Passing false turns off the start, end and in-progress visibility filter, so every row
        // matched by SQL is returned.
        return queryReservationsFiltered(false,userId, serviceId, activity, dbHelper, startTs, endTs, state);
    }

    /**
     * Provides list of reservations that are specified by inserted conditions
     *
     * @param startTs  - start of interval of interest
     * @param endTs  - end of interval of interest
     * @param activity  - reservation activity
     * @return ArrayList of IdValuePairs that holds reservations
     */
    public static ArrayList<IdValuePair> queryReservationsFiltered(boolean searchOrScheduleView,
                        long userId, long serviceId, Context activity, DatabaseHelper dbHelper, long startTs, long endTs, int state) {
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        // -1 stands for an open bound on either side. The start becomes 0 and the end becomes a
        // timestamp far in the future.
        if (startTs == -1)
            startTs = 0;
        if (endTs == -1)
            endTs = 67092816972922L; // far future

        // The range is tested by local calendar date, not by instant: a row qualifies when its end
        // date is on or after the date of startTs and its start date is on or before the date of
        // endTs. A reservation ending at 08:00 on day D therefore matches a startTs of 10:00 on
        // day D. The two timestamps are concatenated into the SQL, while the state is bound as the
        // first argument.
        String where = activity.getResources().getString(R.string.tc_reservation_state) + " = ?  AND   DATE(( "
                + activity.getResources().getString(R.string.tc_reservFromTs) + " + "
                + activity.getResources().getString(R.string.tc_reservDurMs)
                + ")/1000,'unixepoch','localtime')   >= DATE( " + startTs + "/1000,'unixepoch','localtime')  AND   DATE(( "
                + activity.getResources().getString(R.string.tc_reservFromTs)
                + ")/1000,'unixepoch','localtime')   <= DATE( " + endTs + "/1000,'unixepoch','localtime') ";
        String[] whereArgs;
        // Both -9999 and -1 mean no filter for the user and the service. Some mixed pairs take the
        // last branch: userId 5 with serviceId -1 matches no earlier condition, so neither the
        // user nor the service is filtered.
        if (userId != -9999 && userId != -1 && serviceId != -9999 && serviceId != -1) {
            where = where + " AND " + activity.getResources().getString(R.string.tc_reservation_user_id) + " = ? "
                    + " AND " + activity.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            whereArgs = new String[]{""+state, ""+userId, "" + serviceId};
        } else if (userId != -9999 && userId != -1 && serviceId == -9999) {
            where = where + " AND " + activity.getResources().getString(R.string.tc_reservation_user_id) + " = ? ";
            whereArgs = new String[]{""+state, ""+userId};
        } else if (userId == -9999 && serviceId != -9999 && serviceId != -1) {
            where = where + " AND " + activity.getResources().getString(R.string.tc_reservation_srvc_id) + " = ? ";
            whereArgs = new String[]{""+state, "" + serviceId};
        } else {
            whereArgs = new String[]{""+state};
        }

        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{"*"},
                where,
                whereArgs,
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        Long id;
        ContentValues values;
        long start,end;

        // The three visibility preferences are read on every call and default to true. They only
        // matter when searchOrScheduleView is true.
        SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.shPref_sch),Context.MODE_PRIVATE);
        boolean showStartM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvStart),true);
        boolean showInProgressM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvInProg),true);
        boolean showEndM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvEnd),true);

        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            do {

                start = dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservFromTs)));
                // end is computed here because the SQL only compared dates. The filter below needs
                // exact millisecond bounds.
                end = dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservFromTs)))
                        + dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservDurMs)));

                // s is 1 when the start lies within [startTs, endTs], and e is 1 when the end
                // does. A row is kept if showStartM and s, or showEndM and e, or showInProgressM
                // and neither is set. With all three preferences true every row is kept. With
                // showInProgressM false, a reservation that starts before startTs and ends after
                // endTs is dropped.
                if (searchOrScheduleView) {

                    //apply filter: the row is kept only when filteredOut ends as 0
                    int s = (start >= startTs && start <= endTs) ? 1:0;
                    int e = (end >= startTs && end <= endTs) ? 1:0;
                    int filteredOut;

                    if(showStartM && (s>0))
                    {
                        Log.d("XXX_Srch", "START skip");
                        filteredOut = 0;
                    }
                    else
                        filteredOut = 1;

                    if(showEndM && (e>0))
                    {
                        Log.d("XXX_Srch", "END skip");
                        filteredOut = 0;
                    }

                    if(showInProgressM && (s==0 && e==0))
                    {
                        Log.d("XXX_Srch", "IN-PROG skip");
                        filteredOut = 0;
                    }

                    // continue inside a do-while jumps to the moveToNext() condition, so a
                    // filtered row is skipped without breaking the loop.
                    if(filteredOut > 0)
                        continue;

                }

                // The copied columns leave out the payment fields and the price-editable flag. The
                // rtc start and duration values are included.
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservFromTs)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservDurMs)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_user_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_user_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_srvc_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_srvc_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_state),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_state)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_note),
                        dbCursor.getString(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_note)))
                );
                values.put(activity.getResources().getString(R.string.tc_reminder_minutes),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reminder_minutes)))
                );
                values.put(activity.getResources().getString(R.string.tc_reminder_mode),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reminder_mode)))
                );
                values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_sms_reminder_mode)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_progress_note),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_progress_note)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_title),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservation_title)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_persons_list),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_group_dbId),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_group_dbId)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_srvcs),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_srvcs)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_res_price_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_res_price_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_emp_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_emp_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_adults_cnt),
                        dbCursor.getInt(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_adults_cnt)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_children_cnt),
                        dbCursor.getInt(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_children_cnt)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms)))
                );

                // k tracks the list size, so add(k++, …) appends in the cursor's start-time order.
                rsvList.add(k++, new IdValuePair(id.longValue(), values));

            }while(dbCursor.moveToNext());
        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }

    /** Convenience wrapper: text search over all reservations without range-overlap filtering. */
    public static ArrayList<IdValuePair> searchReservations(Context context, DatabaseHelper dbHelper, long startTs, long endTs, String search) {
        // Passing false turns off the visibility filter, so every text match in the date range is
        // returned.
        return searchReservationsFiltered(false,context, dbHelper, startTs, endTs, search);
    }

    /*
    * Searches reservations by title and/or description ...
    *
    * */
    public static ArrayList<IdValuePair> searchReservationsFiltered(boolean searchScreen, Context activity, DatabaseHelper dbHelper, long startTs, long endTs, String search) {
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        if (startTs == -1)
            startTs = 0;
        if (endTs == -1)
            endTs = 67092816972922L; // far future

        // Unlike queryReservationsFiltered, this matches any state except in-cache, and there is
        // no user or service filter. The date-based range test is the same.
        String where = activity.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND   DATE(( "
                + activity.getResources().getString(R.string.tc_reservFromTs) + " + "
                + activity.getResources().getString(R.string.tc_reservDurMs)
                + ")/1000,'unixepoch','localtime')   >= DATE( " + startTs + "/1000,'unixepoch','localtime')  AND   DATE(( "
                + activity.getResources().getString(R.string.tc_reservFromTs)
                + ")/1000,'unixepoch','localtime')   <= DATE( " + endTs + "/1000,'unixepoch','localtime') ";
        where = where + " AND ";

        // The title and description switches come from the preference file named after the
        // package, not from the schedule preference file used for the visibility flags.
        SharedPreferences appSp = activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE);
        boolean searchInTitle = appSp.getBoolean(activity.getString(R.string.appShPref_searchInTitle),true);
        boolean searchInDescr = appSp.getBoolean(activity.getString(R.string.appShPref_searchInDescr),true);
        // With both switches off there is nothing to search, so the method returns an empty list
        // without running a query.
        if (!searchInTitle && !searchInDescr)
            return rsvList;

        // The searched expression is the title, the note, or title||note when both switches are
        // on. In the last case SQLite concatenates the two columns before LIKE is applied.
        if (searchInTitle)
            where = where + activity.getResources().getString(R.string.tc_reservation_title);
        if (searchInDescr) {
            if (searchInTitle)
                where = where + "||";
            where = where + activity.getResources().getString(R.string.tc_reservation_note);
        }
        // the search text is bound as an argument, not written into the SQL
        where = where + " LIKE ? ESCAPE '\\'";

        // The text is bound as an argument and wrapped in % on both sides, so it matches anywhere
        // in the expression. % and _ typed by the user still act as LIKE wildcards unless they are
        // escaped with a backslash, which is the declared ESCAPE character.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{"*"},
                where,
                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + search + "%"},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        Long id;
        ContentValues values;
        SharedPreferences sp = activity.getSharedPreferences(activity.getString(R.string.shPref_sch),Context.MODE_PRIVATE);
        boolean showStartM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvStart),true);
        boolean showInProgressM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvInProg),true);
        boolean showEndM = sp.getBoolean(activity.getString(R.string.shPref_sch_show_rsvEnd),true);
        long start,end;

        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            do {

                start = dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservFromTs)));
                end = dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservFromTs)))
                        + dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservDurMs)));


                // The same visibility filter as in queryReservationsFiltered applies, driven by
                // the searchScreen flag.
                if (searchScreen) {

                    //apply filter: the row is kept only when filteredOut ends as 0
                    int s = (start >= startTs && start <= endTs) ? 1 : 0;
                    int e = (end >= startTs && end <= endTs) ? 1 : 0;
                    int filteredOut;

                    if (showStartM && (s > 0)) {
                        Log.d("XXX_Srch", "START skip");
                        filteredOut = 0;
                    } else
                        filteredOut = 1;

                    if (showEndM && (e > 0)) {
                        Log.d("XXX_Srch", "END skip");
                        filteredOut = 0;
                    }

                    if (showInProgressM && (s == 0 && e == 0)) {
                        Log.d("XXX_Srch", "IN-PROG skip");
                        filteredOut = 0;
                    }

                    if (filteredOut > 0)
                        continue;

                }
                    // The copied columns leave out the rtc start and duration values, unlike
                    // queryReservationsFiltered, as well as the payment fields.
                    id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                    values = new ContentValues();
                    values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservDurMs)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_user_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservation_user_id)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_srvc_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservation_srvc_id)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_state),
                            dbCursor.getInt(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservation_state)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_note),
                            dbCursor.getString(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservation_note)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reminder_minutes),
                            dbCursor.getInt(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reminder_minutes)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reminder_mode),
                            dbCursor.getInt(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reminder_mode)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode),
                            dbCursor.getInt(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_sms_reminder_mode)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_progress_note),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_progress_note)))
                    );

                    values.put(activity.getResources().getString(R.string.tc_reservation_title),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservation_title)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_persons_list),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_group_dbId),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_group_dbId)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_srvcs),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_srvcs)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_res_price_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_res_price_id)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_emp_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_emp_id)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_adults_cnt),
                            dbCursor.getInt(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_adults_cnt)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_children_cnt),
                            dbCursor.getInt(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_children_cnt)))
                    );


                    rsvList.add(k++, new IdValuePair(id.longValue(), values));


            }while(dbCursor.moveToNext());
        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }

    /** Returns two entries per OK reservation in the range: one for its start and one for its end. */
    public static ArrayList<IdValuePair> queryReservationTimeSlots(
                Context activity, DatabaseHelper dbHelper, long startTs, long endTs) {
        // Each OK reservation in range produces two entries with the same id. Both carry the start
        // in tc_reservFromTs. The first has due time = start and the second has due time = start +
        // duration. A reservation at 09:00 lasting one hour gives due times of 09:00 and 10:00.
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        // -1 again means an open bound. Copies are used here instead of reassigning the
        // parameters.
        long fromTs = startTs == -1 ? 0 : startTs;
        long toTs = endTs == -1 ? 67092816972922L : endTs; // far future

        // Only rows in the OK state are returned, with the same date-based range test as the other
        // range queries.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getString(R.string.tc_id),
                        activity.getString(R.string.tc_reservFromTs),
                        activity.getString(R.string.tc_reservDurMs)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " = ?  AND   DATE(( "
                        + activity.getResources().getString(R.string.tc_reservFromTs) + " + "
                        + activity.getResources().getString(R.string.tc_reservDurMs)
                        + ")/1000,'unixepoch','localtime')   >= DATE( " + fromTs + "/1000,'unixepoch','localtime')  AND   DATE(( "
                        + activity.getResources().getString(R.string.tc_reservFromTs)
                        + ")/1000,'unixepoch','localtime')   <= DATE( " + toTs + "/1000,'unixepoch','localtime') ", // where
                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        Long id;
        ContentValues values;
        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            do {
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                    // start
                    values = new ContentValues();
                    values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs)))
                    );
                    // The due time goes under the tc_todotask_due_ts column name, so these entries
                    // carry their time under the same key as the to-do task rows.
                    values.put(activity.getResources().getString(R.string.tc_todotask_due_ts),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs)))
                    );
                    rsvList.add(k++, new IdValuePair(id, values));
                    // end
                    values = new ContentValues();
                    values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs)))
                    );
                    // The second entry's due time is the end instant, start plus duration in
                    // milliseconds.
                    values.put(activity.getResources().getString(R.string.tc_todotask_due_ts),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs))) +
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservDurMs)))
                    );
                    rsvList.add(k++, new IdValuePair(id, values));

            }while(dbCursor.moveToNext());

        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }

    /**
     * Returns OK reservations that end today (from 00:01) or later.
     * @param activity
     * @return
     */
    public static ArrayList<IdValuePair> queryRecentFinishedReservations(Context activity, DatabaseHelper dbHelper) {
        // Rows of OK reservations come back sorted by start. Only the listed columns are fetched,
        // so the values hold no notes or reminder settings.
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        // SQL keeps rows whose local end date is on or after DATE('now', '-1 day'). This loose
        // lower bound still lets yesterday's reservations through, and the Java check below
        // narrows the result to today.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs),
                        activity.getResources().getString(R.string.tc_rsv_group_dbId),
                        activity.getResources().getString(R.string.tc_reservation_srvc_id),
                        activity.getResources().getString(R.string.tc_reservation_state),
                        activity.getResources().getString(R.string.tc_reservation_title),
                        activity.getResources().getString(R.string.tc_rsv_persons_list)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " = ? "
                        + " AND "
                        + " DATE((" +activity.getResources().getString(R.string.tc_reservFromTs)
                            +" + "+activity.getResources().getString(R.string.tc_reservDurMs) + ")" +
                "/1000,'unixepoch','localtime')"

                        + "  >=  DATE('now', '-1 day')", // where

                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );

        if(dbCursor != null && dbCursor.moveToFirst()){

            long end=0;

            //current date at 00:01
            Calendar ct = Calendar.getInstance();
            // current is 00:01:00 today, with milliseconds left at their current value. A
            // reservation ending at 23:00 yesterday or at 00:00:30 today is rejected, and one
            // ending at 00:01:30 today is kept.
            ct.set(Calendar.SECOND, 0);
            ct.set(Calendar.MINUTE, 1);
            ct.set(Calendar.HOUR_OF_DAY, 0);
            long current= ct.getTimeInMillis();

            int k=0;
            Long id;
            ContentValues values;
            do {
                ct.setTimeInMillis(dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservFromTs)))
                        + dbCursor.getLong(dbCursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_reservDurMs))));

                end= ct.getTimeInMillis();

                // Only the end is compared, so a reservation that started days ago but ends today
                // is included.
                if (end >= current) {

                    id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                    values = new ContentValues();
                    values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservDurMs)))
                    );

                    values.put(activity.getResources().getString(R.string.tc_rsv_group_dbId),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_group_dbId)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_srvc_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservation_srvc_id)))
                    );
                    // The row id is also stored inside the values under tc_id, in addition to the
                    // IdValuePair id.
                    values.put(activity.getResources().getString(R.string.tc_id),
                            dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_reservation_title),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservation_title)))
                    );
                    values.put(activity.getResources().getString(R.string.tc_rsv_persons_list),
                            dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)))
                    );

                    rsvList.add(k++, new IdValuePair(id.longValue(), values));

                }
            }while(dbCursor.moveToNext());

        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }

    /**
     * Provides list of OK reservations with specified empId + srvcId
     *
     * @param empId  - id of emp instance
     * @param srvcId  - id of service instance
     * @param activity  - reservation activity
     * @return ArrayList of IdValuePairs that holds reservations (empty list if none)
     */
    public static ArrayList<IdValuePair> queryReservationsByEmployeeAndService(long empId, long srvcId, Context activity, DatabaseHelper dbHelper) {
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        // There is no date restriction: every OK reservation of this employee and service is
        // returned, sorted by start, with only start and duration. checkReservationConflict tests
        // each one for overlap.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " = ? AND "
                        + activity.getResources().getString(R.string.tc_rsv_emp_id) + " = ? AND "
                        + activity.getResources().getString(R.string.tc_reservation_srvc_id) + " = ?", // where
                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                        ""+empId, ""+srvcId},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        Long id;
        ContentValues values;
        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            do {
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservFromTs)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservDurMs)))
                );
                rsvList.add(k++, new IdValuePair(id, values));

            }while(dbCursor.moveToNext());

        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }



    /**
     * Provides list of OK reservations between startTs and endTs
     *
     * @param startTs  - start timestamp
     * @param endTs  - end timestamp
     * @param activity  - reservation activity
     * @return ArrayList of IdValuePairs that holds reservations (empty list if none)
     */
    public static ArrayList<IdValuePair> queryReservationsInRange(Context activity, DatabaseHelper dbHelper, int paramValue, long startTs, long endTs) {
        ArrayList<IdValuePair> rsvList = new ArrayList<>();

        // startTs and endTs go into the SQL as given. Unlike the other range queries, -1 is not
        // replaced, so callers must pass real timestamps.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservation_state),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs),
                        activity.getResources().getString(R.string.tc_reservation_user_id),
                        activity.getResources().getString(R.string.tc_reservation_srvc_id),
                        activity.getResources().getString(R.string.tc_reminder_mode),
                        activity.getResources().getString(R.string.tc_reminder_minutes),
                        activity.getResources().getString(R.string.tc_sms_reminder_mode),
                        activity.getResources().getString(R.string.tc_reservation_title),
                        activity.getResources().getString(R.string.tc_rsv_persons_list),
                        activity.getResources().getString(R.string.tc_rsv_group_dbId),
                        activity.getResources().getString(R.string.tc_rsv_emp_id)
                },
                activity.getResources().getString(R.string.tc_reservation_state) + " = ?  AND   DATE(( "
                        + activity.getResources().getString(R.string.tc_reservFromTs) + " + "
                        + activity.getResources().getString(R.string.tc_reservDurMs)
                        + ")/1000,'unixepoch','localtime')   >= DATE( " + startTs + "/1000,'unixepoch','localtime')  AND   DATE(( "
                        + activity.getResources().getString(R.string.tc_reservFromTs)
                        + ")/1000,'unixepoch','localtime')   <= DATE( " + endTs + "/1000,'unixepoch','localtime') ", // where

                new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)},
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );
        Long id;
        ContentValues values;
        if(dbCursor != null && dbCursor.moveToFirst()){
            int k=0;
            do {
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservFromTs)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservDurMs)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_user_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_user_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_srvc_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_srvc_id)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_state),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reservation_state)))
                );

                values.put(activity.getResources().getString(R.string.tc_reminder_minutes),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reminder_minutes)))
                );
                values.put(activity.getResources().getString(R.string.tc_reminder_mode),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_reminder_mode)))
                );
                values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode),
                        dbCursor.getInt(dbCursor.getColumnIndex(
                                activity.getResources().getString(R.string.tc_sms_reminder_mode)))
                );
                values.put(activity.getResources().getString(R.string.tc_reservation_title),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservation_title)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_persons_list),
                        dbCursor.getString(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_group_dbId),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_group_dbId)))
                );
                values.put(activity.getResources().getString(R.string.tc_rsv_emp_id),
                        dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_emp_id)))
                );
                rsvList.add(k++, new IdValuePair(id, values));

            }while(dbCursor.moveToNext());
        }
        if(dbCursor!= null)
            dbCursor.close();

        return rsvList;
    }

    /**
     * Provides up to 50 reservations from today on with a notification or SMS reminder that is not
     * older than 3.5 minutes before {@code now}.
     *
     * @param now  - current timeStamp
     * @param activity  - reservation activity
     * @return ArrayList of IdValuePairs that holds due reminders
     */
    public static ArrayList<IdValuePair> queryDueReminders(Context activity, DatabaseHelper dbHelper, long now) {

        SystemClock.elapsedRealtime();

        ArrayList<IdValuePair> list = new ArrayList<>();
        // The cutoff is now with its seconds cleared and then moved 210000 ms back. A now of
        // 10:00:40 gives 10:00:00 and a cutoff of 09:56:30, and milliseconds are not cleared.
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(now);
        d.set(Calendar.SECOND, 0);
        long current = d.getTimeInMillis();
        current -= (210000);// 3.5 mins back, so reminders that just became due are still included

        // The filter is the same as in hasUpcomingReminder: not in-cache, at least one active
        // mode, and a start from local midnight today on, sorted by start.
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation)
                , new String[]{
                        activity.getResources().getString(R.string.tc_id),
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs),
                        activity.getResources().getString(R.string.tc_reservation_srvc_id),
                        activity.getResources().getString(R.string.tc_reservation_state),
                        activity.getResources().getString(R.string.tc_reminder_minutes),
                        activity.getResources().getString(R.string.tc_reminder_mode),
                        activity.getResources().getString(R.string.tc_sms_reminder_mode),
                        activity.getResources().getString(R.string.tc_rsv_persons_list),
                        activity.getResources().getString(R.string.tc_rsv_group_dbId),
                        activity.getResources().getString(R.string.tc_rsv_emp_id)
                },


                activity.getResources().getString(R.string.tc_reservation_state) + " <> ?  AND "
                        + "( "+activity.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR "
                        + activity.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  )"+
                        " AND " // where
                        + " DATETIME(  ( "
                        + activity.getResources().getString(R.string.tc_reservFromTs) + " )/1000,'unixepoch','localtime' )"
                        + "  >= "
                        + "DATETIME('now', 'start of day')",

                 new String[]{""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
                        ,
                        "-1"
                        ,
                        "-1"
                },
                null, null, activity.getResources().getString(R.string.tc_reservFromTs), null
        );

        int k=0;
        Long id;
        if(dbCursor != null && dbCursor.moveToFirst()){
            // The size < 100 test never decides the outcome: k equals the list size, and the break
            // below stops the loop once 50 entries are collected or the cursor runs out.
            while (list.size() < 100) {
                id = new Long(dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                if (dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reminder_mode))) != -1
                        || dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_sms_reminder_mode))) != -1) {

                    d.setTimeInMillis(dbCursor.getLong(dbCursor.getColumnIndex(
                            activity.getResources().getString(R.string.tc_reservFromTs))));
                    d.set(Calendar.SECOND, 0);

                    long notSet;
                    // Both reminder times are computed with ReminderCalculator.getReminderTime
                    // from the mode and the raw start, whether or not that mode is active.
                    notSet = ReminderCalculator.getReminderTime(dbCursor.getInt(dbCursor.getColumnIndex(
                            activity.getResources().getString(R.string.tc_reminder_mode))),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs))));

                    long smsSet;
                    smsSet = ReminderCalculator.getReminderTime(dbCursor.getInt(dbCursor.getColumnIndex(
                            activity.getResources().getString(R.string.tc_sms_reminder_mode))),
                            dbCursor.getLong(dbCursor.getColumnIndex(
                                    activity.getResources().getString(R.string.tc_reservFromTs))));

                    // A row qualifies when an active mode, meaning a value above -1, has its
                    // reminder after the cutoff. A notification due at 09:58 still qualifies at
                    // 10:00:40, because the cutoff is 09:56:30.
                    if ((dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reminder_mode))) > -1
                                && notSet > current)
                            ||
                            (dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_sms_reminder_mode))) > -1
                                    && smsSet > current)
                                    ) {

                        ContentValues values = new ContentValues();
                        values.put(activity.getResources().getString(R.string.tc_reservFromTs),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservFromTs)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_reservDurMs),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservDurMs)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_reservation_srvc_id),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservation_srvc_id)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_reservation_state),
                                dbCursor.getInt(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reservation_state)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_reminder_minutes),
                                dbCursor.getInt(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reminder_minutes)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_reminder_mode),
                                dbCursor.getInt(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_reminder_mode)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode),
                                dbCursor.getInt(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_sms_reminder_mode)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_rsv_persons_list),
                                dbCursor.getString(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_rsv_persons_list)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_rsv_group_dbId),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_rsv_group_dbId)))
                        );
                        values.put(activity.getResources().getString(R.string.tc_rsv_emp_id),
                                dbCursor.getLong(dbCursor.getColumnIndex(
                                        activity.getResources().getString(R.string.tc_rsv_emp_id)))
                        );

                        list.add(k++, new IdValuePair(id.longValue(), values));
                    }
                }
                // Rows that fail the test are passed over, and moveToNext advances in both cases.
                // The loop ends at the last row or once 50 entries have been added.
                if (!dbCursor.moveToNext() || k >= 50)
                    break;
            }
        }
        if(dbCursor!= null)
            dbCursor.close();

        return list;
    }

    /**
     * Inserts desired map of data into the reservation database
     *
     * @param cv  - contentValues that holds data for creating reservation
     * @param activity  - reservation activity
     * @return row id of the new reservation, or -1 if the insert failed
     */
    public static long insertReservation(ContentValues cv, Activity activity, DatabaseHelper dbHelper) {
        String tblRsv = activity.getResources().getString(R.string.db_tbl_reservation);
        try {
            // insertOrThrow raises an error instead of returning -1 on failure, and the catch
            // turns any such error, for example a constraint failure, into -1.
            return dbHelper.getWritableDatabase().insertOrThrow(tblRsv, null, cv);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes the encoded fields and inserts them as a reservation with the given id.
     * Nothing is inserted if any field fails to decode.
     *
     * @param appointmentId - The id (DB field/column) of reservation
     * @param encodedValues - The encoded values, each one prefixed with its field number
     * @param notifyCloudOnSuccess - not used
     */
    public static void applyEncodedFields(Activity activity, DatabaseHelper dbHelper, long appointmentId, String[] encodedValues, boolean notifyCloudOnSuccess) {

        ContentValues cv = new ContentValues();

        String mark_open = activity.getResources().getString(R.string.lt);
        String mark_close = activity.getResources().getString(R.string.gt);

        boolean hasErrorOccurred = false;

        try {
            // The given id is written into tc_id, so the new row takes that id and does not get
            // one assigned automatically.
            cv.put(activity.getResources().getString(R.string.tc_id), appointmentId);

            for (String value : encodedValues) {
                // Each value must start with lt, the field number and gt. The numbers follow the
                // layout written by serializeAllReservations, and values that match no tag are
                // ignored.
                if (value.startsWith(mark_open + "0" + mark_close)) {
                    // The prefix is removed by cutting at the first '>' character, and everything
                    // after it is decoded.
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    // Numeric fields are built with new Long, new Integer or new Double on the
                    // decoded text. Text that is not a number throws, which sets the error flag,
                    // and the whole reservation is then left out.
                    cv.put(activity.getResources().getString(R.string.tc_reservFromTs), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "1" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservDurMs), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "2" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservation_user_id), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "3" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservation_srvc_id), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "4" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservation_state), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "5" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservation_note), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "6" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reminder_minutes), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "7" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reminder_mode), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "8" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_progress_note), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "9" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "10" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_reservation_title), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "11" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_persons_list), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "12" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_group_dbId), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "13" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_paymentUnit), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "14" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_paymentTotal), new Double(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "15" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_paymentAdvance), new Double(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "16" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_paymentDeposit), new Double(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "17" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_srvcs), StringCodec.decode(value));
                } else if (value.startsWith(mark_open + "18" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_res_price_id), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "19" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_emp_id), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "20" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_adults_cnt), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "21" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_children_cnt), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "22" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_price_editable), new Integer(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "23" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_paymentDiscount), new Double(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "24" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts), new Long(StringCodec.decode(value)));
                } else if (value.startsWith(mark_open + "25" + mark_close)) {
                    value = value.substring(value.indexOf(">") + 1, value.length());
                    cv.put(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms), new Long(StringCodec.decode(value)));
                }
            }
        } catch (Exception e) {
            // One bad field aborts the whole record. Values that were already collected are
            // discarded, and nothing is inserted.
            hasErrorOccurred = true;
        }

        // The id returned by insertReservation is ignored, so a failed insert, which returns -1,
        // passes silently.
        if (!hasErrorOccurred) {
            insertReservation(cv, activity, dbHelper);
        }
    }

    /*
    * Checks whether a reservation collides with existing reservations of the same service, then with
    * reservations of the same employee and service, then with the employee's absences.
    * Shows an alert when a conflict is found and returns the conflict flags.
    * */
    public static int checkReservationConflict(Activity rsvActivity, DatabaseHelper dbHelper,
                                               long reservationId, long startTs, long endTs, long srvcId, long empId) {
        // There are three stages: reservations of the same service in the date range, then all
        // reservations of the same employee and service, then the employee's absences. The first
        // conflict found ends its stage, shows one alert and returns the flags. Later stages run
        // only while the result is still CONFLICT_NONE.
        String alertMsg="?";
        int result = CONFLICT_NONE;
        // Passing -9999 as the user selects the service-only branch of queryReservationsFiltered.
        // A srvcId of -1 or -9999 instead falls through to the state-only branch, so every OK
        // reservation in the range is checked.
        ArrayList<IdValuePair> rsv = ReservationQueries.queryReservations(-9999, srvcId, rsvActivity, dbHelper,
                startTs, endTs, rsvActivity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

        Calendar.getInstance();
        long rStart,rEnd;
        for (IdValuePair r:rsv) {
            // The reservation being edited is skipped, so it cannot conflict with its own stored
            // copy.
            if(r.getId() == reservationId)
                continue;
            rStart = r.getValues().getAsLong(rsvActivity.getResources().getString(R.string.tc_reservFromTs));
            rEnd = rStart + r.getValues().getAsLong(rsvActivity.getResources().getString(R.string.tc_reservDurMs));
            // A 3-minute (180000 ms) tolerance allows short overlaps. For a new reservation from
            // 10:00 to 11:00 against an existing one from 09:00 to 10:02, start + 3 minutes =
            // 10:03 is not before 10:02, so there is no conflict. Against an existing one from
            // 10:50 to 12:00, end − 3 minutes = 10:57 falls inside it, giving CONFLICT_END.
            if (startTs+180000 > rStart &&
                    startTs+180000 < rEnd) { //start date (+3 min) is inside some other res that already exists

                alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                result = CONFLICT_START;
                break;

            }
            else if (endTs-180000 > rStart &&
                    endTs-180000 < rEnd) { //end date (-3 min) is inside some other res that already exists

                alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                result = CONFLICT_END;
                break;

            }
            else if (startTs <= rStart && endTs >= rEnd) { //new res spans existing res

                // This catches an existing reservation lying wholly inside the new one, which
                // neither tolerance test sees. A new reservation from 10:00 to 11:00 against an
                // existing one from 10:30 to 10:45 gives CONFLICT_START | CONFLICT_END = 3.
                alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                result = CONFLICT_START | CONFLICT_END;
                break;
            }

        }
        // At most one alert is shown per call, because each later stage runs only when the earlier
        // ones found nothing.
        if (result != CONFLICT_NONE) //colision found
            ThemeUtils.showMessage(rsvActivity, alertMsg);
        else
        {
            //check same employee ...
            if(empId != -1) {
                // This stage runs only for a real employee, meaning empId other than -1. These
                // rows have no date filter, so the overlap tests below are the only restriction on
                // time.
                rsv = ReservationQueries.queryReservationsByEmployeeAndService(empId, srvcId, rsvActivity, dbHelper);
                for (IdValuePair r : rsv) {
                    if (r.getId() == reservationId)
                        continue;
                    rStart = r.getValues().getAsLong(rsvActivity.getResources().getString(R.string.tc_reservFromTs));
                    rEnd = rStart + r.getValues().getAsLong(rsvActivity.getResources().getString(R.string.tc_reservDurMs));
                    if (startTs + 180000 > rStart &&
                            startTs + 180000 < rEnd) { //start date is inside some other res that already exists

                        alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                        result |= CONFLICT_START;
                        break;

                    } else if (endTs - 180000 > rStart &&
                            endTs - 180000 < rEnd) { //end date is inside some other res that already exists

                        alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                        result = CONFLICT_END;
                        break;

                    } else if (startTs <= rStart && endTs >= rEnd) { //new res spans existing res
                        alertMsg = rsvActivity.getResources().getString(R.string.alert_reservations_colision); //Show message
                        result = CONFLICT_START | CONFLICT_END;
                        break;
                    }

                }
                if (result != CONFLICT_NONE) //colision found
                    ThemeUtils.showMessage(rsvActivity, alertMsg);
                else {
                    //check absences
                    long a_startTs, a_endTs;
                    // Absences are tested with the same 3-minute tolerance and the same
                    // containment rule. Any hit returns CONFLICT_ABSENCE = 4, together with an
                    // absence message instead of the collision text.
                    for (ContentValues abs : AbsenceRepository.getAbsences(empId, rsvActivity, dbHelper)) {
                        a_startTs = abs.getAsLong(rsvActivity.getResources().getString(R.string.tc_absence_from_ts));
                        a_endTs = abs.getAsLong(rsvActivity.getResources().getString(R.string.tc_absence_to_ts));

                        if (startTs + 180000 > a_startTs &&
                                startTs + 180000 < a_endTs) { //start date is inside some absence

                            alertMsg = rsvActivity.getResources().getString(R.string.text_employee_absence) + " !"; //Show message
                            result = CONFLICT_ABSENCE;
                            break;

                        } else if (endTs - 180000 > a_startTs &&
                                endTs - 180000 < a_endTs) { //end date is inside some absence

                            alertMsg = rsvActivity.getResources().getString(R.string.text_employee_absence) + " !"; //Show message
                            result = CONFLICT_ABSENCE;
                            break;

                        } else if (startTs <= a_startTs && endTs >= a_endTs) { //new res spans absence

                            alertMsg = rsvActivity.getResources().getString(R.string.text_employee_absence) + " !"; //Show message
                            result = CONFLICT_ABSENCE;
                            break;
                        }

                    }
                    if (result != CONFLICT_NONE) //colision found
                        ThemeUtils.showMessage(rsvActivity, alertMsg);
                }

            }

        }

        // CONFLICT_NONE is returned when there is no conflict, or when the first stage is clear
        // and empId is -1.
        return result;

    }

    /**
     * Checks whether the reservation with the given id ends exactly at {@code startTs}.
     *
     * @param rsvId  - id of that reservation
     * @param startTs  - ts to compare with the reservation end
     * @param activity  - reservation activity
     * @return true if start + duration of the reservation equals startTs
     */
    public static boolean isReservationEndingAt(long rsvId, long startTs, Context activity, DatabaseHelper dbHelper) {
        // false is returned when no row has this id.
        boolean result = false;
        Cursor dbCursor = dbHelper.getWritableDatabase().query(
                activity.getResources().getString(R.string.db_tbl_reservation),
                new String[]{
                        activity.getResources().getString(R.string.tc_reservFromTs),
                        activity.getResources().getString(R.string.tc_reservDurMs)
                },
                activity.getResources().getString(R.string.tc_id) + " = ?",
                new String[]{""+rsvId},
                null, null, null, null
        );

        if (dbCursor != null && dbCursor.moveToFirst()) {
            long endDate = dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservFromTs)))
                            + dbCursor.getLong(dbCursor.getColumnIndex(activity.getResources().getString(R.string.tc_reservDurMs)));
            // Equality is exact to the millisecond. A reservation starting at 09:00 and lasting 30
            // minutes ends at 09:30:00.000, and a startTs one millisecond later returns false.
            result = (startTs == endDate) ? true : false;

        }
        if (dbCursor != null) {
            dbCursor.close();
        }
        return result;
    }


    /**
     * Parse String of IDs in format "#,#,#,..." and return
     * ArrayList of Longs (entries equal to -1 and unparsable entries are skipped).
     *
     * @param idListString - comma-separated ids, or null
     */
    public  static ArrayList<Long> parseIdList(String idListString) {
        // " 4,-1,x,9 " is trimmed to "4,-1,x,9" and gives [4, 9]: -1 is dropped and "x" fails to
        // parse. A part that contains spaces inside the list, such as " 9" in "4, 9", also fails
        // and is skipped.
        ArrayList<Long> output = new ArrayList<>();
        output.clear();
        if (idListString == null)
            return output;// empty

        if (idListString.trim().length() > 0) { // Yes, we have proper list to split !
            String ids[] = idListString.trim().split(",");
            for (String id : ids) {
                try {
                    // The string is parsed twice, once for the -1 test and once for the value. Any
                    // parse failure leaves the output unchanged for that entry.
                    if(Long.parseLong(id) != -1 )    // -1 means none
                        output.add(Long.parseLong(id));
                } catch(Exception ignored) {}
            }
        }

        return output;
    }

    /**
     * Create reservation list of services as human-readable names, with a newline as delimiter
     */
    public static String getServiceNames (long appId, String serviceListValue, Context context, DatabaseHelper dbHelper) {
        String output = "";
        // The reservation lookup only acts as a gate: an unknown appId returns "". The names
        // themselves come from serviceListValue, not from the stored row.
        ContentValues values = getReservationValues(appId, context, dbHelper);
        if (values == null || values.size() == 0) {
            return output;
        }

        // The list comes from parseServiceEntries, so entries whose id is 0, negative or
        // unparsable are dropped before any service lookup. For "5:3:12,7:4:0", the services 3 and
        // 4 are looked up in that order.
        ArrayList<ServiceTotals> serviceEntries = parseServiceEntries(serviceListValue);
        for (int i = 0; i < serviceEntries.size(); i++) {
            ContentValues serviceValues = ServiceTable.getServiceValues(serviceEntries.get(i).getServiceId(), context, dbHelper);
            // Services that are not found are skipped without a blank line. The newline is added
            // only between names that exist, so there is no leading or trailing separator.
            if (serviceValues != null && serviceValues.size() != 0) {
                if (!output .isEmpty()) {
                    output += "\n";
                }
                output += serviceValues.getAsString(context.getResources().getString(R.string.tc_srvc_name));
            }
        }

        return output;
    }
}
