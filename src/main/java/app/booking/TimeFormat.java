/*
 * Turns Calendar values and millisecond spans into display text, and converts between
 * day-hour-minute triples and millisecond offsets. Text output follows the device 12/24-hour
 * setting. formatDateTime and formatTime both delegate the clock part to formatClock, which reads
 * that setting through is24HourFormat on each call.
 */
package app.booking;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateFormat;

import gmin.app.reservations.dds2.free.R;

import java.util.Calendar;
import java.util.Locale;

/*
 * Helpers converting longs into Days, Hours, Minutes as well as to date/calendar format.
 */

public class TimeFormat {
    /**
     * Positions in the array returned by splitMillis.
     */
    public static int dayIdx = 0;
    public static int hourIdx = 1;
    public static int minuteIdx = 2;

    public static String formatDate(Context context, Calendar c) {
        return String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);
    }

    public static String formatDateTime(Context context, Calendar c) {
        // Every branch yields day, short month and year followed by two spaces; formatClock then
        // appends the time.
        String dateTime = is24HourFormat(context) ? String.format(Locale.getDefault(), "%te %tb %tY  ", c, c, c)
                : ((c.get(Calendar.AM_PM) == Calendar.AM) ? String.format(Locale.getDefault(), "%te %tb %tY  ", c, c, c)
                    : String.format(Locale.getDefault(), "%te %tb %tY  ", c, c, c));
        return dateTime
                + formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
    public static String formatTime(Context context, Calendar c) {
        return formatClock(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
    /**
     * Starts at epoch 0 and adds the parts in the default time zone. Day 1, hour 2, minute 30
     * gives 95,400,000 ms when no daylight change falls inside that span.
     */
    public static long toMillisOffset(int day, int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(0);
        c.add(Calendar.DATE, day);
        c.add(Calendar.HOUR_OF_DAY, hour);
        c.add(Calendar.MINUTE, min);
        return c.getTimeInMillis();
    }
    public static int[] splitMillis(long msOffset) {
        int[] result = new int[3];
        // Whole days first, then hours and minutes from the remainders, with seconds dropped.
        // 95,400,000 splits into 1 day, 2 hours and 30 minutes. Negative input yields negative
        // parts because Java division truncates.
        result[dayIdx] = (int) (msOffset / (24*60*60*1000));
        long millisRemaining = (msOffset % (24*60*60*1000));
        result[hourIdx] = (int) (millisRemaining / (60*60*1000));
        millisRemaining %= (60*60*1000);
        result[minuteIdx] = (int) (millisRemaining / (60*1000));
        return result;
    }
    public static String formatDuration(Context context, long msOffset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(msOffset);

        // The same split as splitMillis; a span under one minute leaves every part 0 and returns
        // an empty string.
        long days = (msOffset / (24*60*60*1000));
        long millisRemaining = (msOffset % (24*60*60*1000));
        long hours = (millisRemaining / (60*60*1000));
        long minutes = (millisRemaining % (60*60*1000)) / (60*1000);

        String timeStr = "";
        // A single day uses the singular unit, more than one uses the plural, and zero days writes
        // nothing.
        if (days == 1 ) {
            timeStr += days + " " +context.getResources().getString(R.string.text_unit_day);
        } else if (days > 1 ) {
            timeStr += days + " " + context.getResources().getString(R.string.text_unit_days);
        }
        // A space separates days from what follows only when both appear. 90,000,000 ms gives the
        // days text, a space, then 1 hour.
        timeStr += (timeStr.length() > 0 && (hours > 0 || minutes > 0)) ? " " : "";

        if (hours > 0 ) {
            timeStr += hours + " " + context.getResources().getString(R.string.text_unit_hours);
        }
        if (minutes > 0 ) {
            timeStr += (hours > 0 ? " " : "") + minutes + context.getResources().getString(R.string.text_unit_minutes);
        }

        return timeStr;
    }

    public static String formatWeekday(Context context, Calendar c) {
        // Takes the locale's short weekday name and keeps two letters, the first upper case and
        // the second lower case, so "mon" becomes "Mo".
        String day1 = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
        String day2st = String.format(Locale.getDefault(), "%ta", c, c).length() > 1 ? String.format(Locale.getDefault(), "%ta", c, c).substring(1,2).toLowerCase() : "";
        return day1+day2st;
    }

    public static String formatMonth(Calendar c) {
        String month = (String) DateFormat.format("MMM", c);
        // Only the first letter of the short month is upper-cased, so "jan" becomes "Jan"; a
        // one-character name is returned as is.
        return month.length() > 1 ? month.substring(0,1).toUpperCase(Locale.getDefault())+month.substring(1) : month;
    }

    public static boolean is24HourFormat(Context context) {
        boolean is24Hour = true;
        // Defaults to 24-hour when the setting is missing, and only a stored 12 switches to
        // 12-hour.
        try { is24Hour = (Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) != 12); } catch (Settings.SettingNotFoundException e) { }
        return is24Hour;
    }
    public static void roundMinutes(Calendar c, int granularityInMinutes) {
        int rounded = c.get(Calendar.MINUTE) / granularityInMinutes;
        // Rounds half up to the nearest multiple: with granularity 15, minute 37 gives 2 remainder
        // 7, and 7 meets 15/2 = 7, so the result is 45. Granularity 0 throws ArithmeticException.
        if (c.get(Calendar.MINUTE) % granularityInMinutes >= granularityInMinutes/2) {
            ++rounded;
        }
        // Minute 52 rounds to 60, which the default lenient Calendar carries into the next hour.
        c.set(Calendar.MINUTE, rounded * granularityInMinutes);
    }

    //**************************************************************************
    // Helpers
    //**************************************************************************
    public static String formatClock(Context context, int hour,  int minute) {
        String time = "";
        if (is24HourFormat(context)) {
            // Only the minutes are padded, so 9 and 5 give "9:05".
            time = minute<10 ? hour+":0"+minute : hour+":"+minute;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Calendar.HOUR reports noon as 0, so hour 12 is printed directly. 13:07 becomes "1:07
            // p", and hour 0 still prints as 0.
            String hourStr = (hour != 12) ? (calendar.get(Calendar.HOUR)+":") : (hour+":");
            time = "" + (minute<10 ? hourStr+"0"+minute : hourStr+minute);
            // Morning times get two trailing spaces and afternoon times get " p".
            time += (calendar.get(Calendar.AM_PM) == Calendar.AM) ? "  " : " p";
        }
        return time;
    }
}
