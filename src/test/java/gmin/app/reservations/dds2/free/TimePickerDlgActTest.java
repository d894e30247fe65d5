/*
 * Checks that the time picker fills its minute picker with displayed values in steps of "mg",
 * where the picker's value is an index into those entries. OK returns the picked hour and minute,
 * the opening values under "fh" and "fm", and the passed "svi", while cancel returns
 * RESULT_CANCELED.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The time picker offers minutes in steps of "mg" and returns the pick with the opening values. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerDlgActTest {

    @Test
    public void pickATimeInFiveMinuteSteps() {
        Intent in = new Intent().putExtra("h", 9).putExtra("m", 7).putExtra("mg", 5).putExtra("svi", 42).putExtra("tt", "");
        Activity a = Robolectric.buildActivity(TimePickerDlgAct.class, in).setup().get();
        NumberPicker hours = a.findViewById(R.id.hour_np);
        NumberPicker minutes = a.findViewById(R.id.minute_np);
        assertEquals(9, hours.getValue());
        // 60 minutes in steps of 5 give 12 entries.
        assertEquals(12, minutes.getDisplayedValues().length);
        // The opening minute 7 selects the entry "05".
        assertEquals("05", minutes.getDisplayedValues()[minutes.getValue()]);
        hours.setValue(14);
        // Index 6 in steps of 5 is minute 30, which comes back as "m".
        minutes.setValue(6);
        a.findViewById(R.id.ok_btn).performClick();
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(14, r.getIntExtra("h", -1));
        assertEquals(30, r.getIntExtra("m", -1));
        assertEquals(9, r.getIntExtra("fh", -1));
        assertEquals(7, r.getIntExtra("fm", -1));
        assertEquals(42, r.getIntExtra("svi", -1));
    }

    @Test
    public void hourStepsOfferOnlyWholeHours() {
        Activity a = Robolectric.buildActivity(TimePickerDlgAct.class, new Intent().putExtra("h", 8).putExtra("m", 0).putExtra("mg", 60)).setup().get();
        // A step of 60 leaves 60 / 60 = 1 entry; this opening intent has no "svi" or "tt" extras.
        assertEquals(1, ((NumberPicker) a.findViewById(R.id.minute_np)).getDisplayedValues().length);
        a.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
