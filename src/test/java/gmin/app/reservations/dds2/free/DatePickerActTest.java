/*
 * Robolectric tests of the month-grid date picker. A test opens it with y/m/d (month as a
 * zero-based Calendar constant) and "svi", taps something, then reads the result intent. A tapped
 * day returns that date with "svi" echoed back. The opening date also comes back as fy/fm/fd.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The month grid: a tapped day comes back as y/m/d with the opening date and "svi"; arrows change the month within 1970-2100; Today. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerActTest {

    private Activity open(int y, int m, int d) {
        // The value 7 for "svi" only has to come back unchanged in the result.
        Intent it = new Intent().putExtra("y", y).putExtra("m", m).putExtra("d", d).putExtra("svi", 7);
        return Robolectric.buildActivity(DatePickerAct.class, it).setup().get();
    }

    /** The clickable day cell showing this day number. */
    private static View day(View v, String text) {
        // Depth-first search returning the first Button that shows exactly this text and has a
        // click listener; cells without a listener are skipped even if they show the number.
        if (v instanceof Button && v.hasOnClickListeners() && text.equals(((Button) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = day(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void assertResult(Activity a, int y, int m, int d) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(y, r.getIntExtra("y", -1));
        assertEquals(m, r.getIntExtra("m", -1));
        assertEquals(d, r.getIntExtra("d", -1));
        assertEquals(7, r.getIntExtra("svi", -1));
    }

    @Test
    public void tappedDayIsReturnedWithTheOpeningDate() {
        // 2024 is a leap year, so February shows a 29th to tap.
        Activity a = open(2024, Calendar.FEBRUARY, 10);
        day(a.findViewById(R.id.month_days_table), "29").performClick();
        assertResult(a, 2024, Calendar.FEBRUARY, 29);
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(2024, r.getIntExtra("fy", -1));
        assertEquals(Calendar.FEBRUARY, r.getIntExtra("fm", -1));
        assertEquals(10, r.getIntExtra("fd", -1));
    }

    @Test
    public void arrowsChangeTheMonthButNotPast2100() {
        Activity a = open(2024, Calendar.DECEMBER, 31);
        // The right arrow from December goes to January of the next year.
        a.findViewById(R.id.date_arr_right).performClick();
        day(a.findViewById(R.id.month_days_table), "1").performClick();
        assertResult(a, 2025, Calendar.JANUARY, 1);

        // At December 2100 the right arrow keeps the month, so the left arrow then reaches
        // November, where day 30 is tapped.
        a = open(2100, Calendar.DECEMBER, 5);
        a.findViewById(R.id.date_arr_right).performClick();
        a.findViewById(R.id.date_arr_left).performClick();
        day(a.findViewById(R.id.month_days_table), "30").performClick();
        assertResult(a, 2100, Calendar.NOVEMBER, 30);
    }

    @Test
    public void todayButtonReturnsToday() {
        Activity a = open(2001, Calendar.MAY, 5);
        // The Today button returns the current date, whatever date the picker was opened on.
        a.findViewById(R.id.go_today_btn).performClick();
        Calendar now = Calendar.getInstance();
        assertResult(a, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
    }
}
