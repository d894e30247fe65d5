/*
 * Checks TimeFormat's conversion between a day, hour and minute offset and milliseconds, the
 * duration text, rounding of a Calendar's minutes to a granularity, and clock text. The
 * application context supplies the localized words.
 */
package app.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void durationLeavesOutZeroPartsAndUsesSingularForOneDay() {
        long ms = TimeFormat.toMillisOffset(1, 2, 30);
        // 1 day is 86,400,000 ms, 2 h is 7,200,000 ms and 30 min is 1,800,000 ms, which total
        // 95,400,000 ms.
        assertEquals(95_400_000L, ms);
        assertArrayEquals(new int[]{1, 2, 30}, TimeFormat.splitMillis(ms));
        assertEquals("1 day 2 h 30min", TimeFormat.formatDuration(ctx, ms));
        assertEquals("3 days", TimeFormat.formatDuration(ctx, 3L * 24 * 3600_000));
        // 59 seconds is under a minute, so every part is zero and the text is empty.
        assertEquals("", TimeFormat.formatDuration(ctx, 59_000));
    }

    @Test
    public void minutesRoundHalfUpToTheGranularity() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 2, 10, 21);
        // With a granularity of 15, the test expects a remainder of 6 (21 minutes) to round down
        // to 15 and a remainder of 7 (22 minutes) to round up to 30.
        TimeFormat.roundMinutes(c, 15);
        assertEquals(15, c.get(Calendar.MINUTE));
        c.set(Calendar.MINUTE, 22);
        TimeFormat.roundMinutes(c, 15);
        assertEquals(30, c.get(Calendar.MINUTE));
        c.set(Calendar.MINUTE, 53);
        TimeFormat.roundMinutes(c, 15);
        // 53 minutes (remainder 8) rounds up to 60, which carries into the hour: 10:53 becomes
        // 11:00.
        assertEquals(11, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
    }

    @Test
    public void clockPadsMinutesOnly() {
        // The hour is not padded; the minutes are padded to two digits.
        assertEquals("9:05", TimeFormat.formatClock(ctx, 9, 5));
        assertEquals("14:30", TimeFormat.formatClock(ctx, 14, 30));
    }
}
