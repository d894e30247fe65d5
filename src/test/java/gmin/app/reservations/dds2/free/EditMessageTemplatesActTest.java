/*
 * Opens the message template editor with 5 under "md" and checks which placeholders it lists. It
 * then saves a new text and reads it back from the app configuration under the key for messages to
 * an employee about a reservation action.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.booking.DatabaseInitializer;

@RunWith(RobolectricTestRunner.class)
public class EditMessageTemplatesActTest {

    @Test
    public void theEmployeeTemplateIsSavedInItsKeyWithItsPlaceholdersListed() {
        Activity act = Robolectric.buildActivity(EditMessageTemplatesAct.class,
                new Intent().putExtra("md", Integer.valueOf(5))).setup().get();
        String listed = ((TextView) act.findViewById(R.id.tpl_placeholders_tv)).getText().toString();
        // The list must name [action] and [resource] but not [fname]. Passing the text as the
        // assertion message shows what was listed when the check fails.
        assertTrue(listed, listed.contains("[action]") && listed.contains("[resource]") && !listed.contains("[fname]"));

        ((EditText) act.findViewById(R.id.tpl_text_et)).setText("[action] at [date]");
        act.findViewById(R.id.ok_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // Reading through DatabaseInitializer.readConfigValue proves the text reached the stored
        // configuration, not just the form.
        assertEquals("[action] at [date]", DatabaseInitializer.readConfigValue(act,
                act.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate)));
    }
}
