/*
 * The mode passed in "md" indexes two parallel arrays: KEYS, the config key that holds the
 * template, and TITLES, the heading shown. Mode 0 shows the customer placeholder set, mode 5 the
 * employee set, and every other mode the reservation set. The stored text is loaded through
 * DatabaseInitializer.readConfigValue and written back unchanged on OK.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.booking.DatabaseInitializer;
import app.booking.ThemeUtils;

/**
 * Edits one message template. Extra "md" picks it: 0 simple message, 1 message about a
 * reservation, 2 SMS reminder, 3 automatic SMS on booking, 4 on cancelling, 5 message to the
 * employee. The placeholders listed are the ones the senders of that message replace. OK stores
 * the text in the template's config key and returns RESULT_OK.
 */
public class EditMessageTemplatesAct extends Activity {

    /**
     * KEYS and TITLES must keep the same length and order, because one mode value indexes both.
     */
    private static final int[] KEYS = {R.string.appCfg_msgSimpleTemplate, R.string.appCfg_msgExtTemplate,
            R.string.appCfg_msgRmdTemplate, R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
            R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate, R.string.appCfg_msg2employeeOnRsvActionTemplate};
    private static final int[] TITLES = {R.string.text_tpl_simple, R.string.text_tpl_ext, R.string.text_tpl_rmd,
            R.string.text_tpl_created, R.string.text_tpl_cancelled, R.string.text_tpl_employee};
    /**
     * Mode 0 only: the customer's name fields and the signature.
     */
    private static final int[] CUSTOMER_PLACEHOLDERS = {R.string.smsPattern_fname, R.string.smsPattern_name,
            R.string.smsPattern_signature};
    /**
     * Modes 1 to 4 add the reservation's date, duration, resource and employee to the customer
     * fields.
     */
    private static final int[] RESERVATION_PLACEHOLDERS = {R.string.smsPattern_date, R.string.smsPattern_duration,
            R.string.smsPattern_resource, R.string.smsPattern_employee, R.string.smsPattern_fname,
            R.string.smsPattern_name, R.string.smsPattern_signature};
    /**
     * Mode 5: the action, the reservation details and the signature, with no customer names.
     */
    private static final int[] EMPLOYEE_PLACEHOLDERS = {R.string.smsPattern_action, R.string.smsPattern_date,
            R.string.smsPattern_duration, R.string.smsPattern_resource, R.string.smsPattern_signature};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_msg_template_act);

        final int mode = getIntent().getIntExtra("md", -1);
        // A missing extra (-1) or a mode past the end of KEYS ends the screen with RESULT_CANCELED
        // before any array is indexed.
        if (mode < 0 || mode >= KEYS.length) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final String key = getString(KEYS[mode]);
        final EditText text = (EditText) findViewById(R.id.tpl_text_et);
        String stored = DatabaseInitializer.readConfigValue(this, key);
        // A key that has never been stored shows as an empty field.
        text.setText(stored == null ? "" : stored);
        ((TextView) findViewById(R.id.tpl_title_tv)).setText(TITLES[mode]);

        // For example, md 3 (automatic SMS on booking) lists the reservation placeholders.
        int[] placeholders = mode == 0 ? CUSTOMER_PLACEHOLDERS : mode == 5 ? EMPLOYEE_PLACEHOLDERS : RESERVATION_PLACEHOLDERS;
        StringBuilder list = new StringBuilder(getString(R.string.text_tpl_placeholders));
        // Each placeholder follows the heading after two spaces, giving "heading  p1  p2".
        for (int p : placeholders)
            list.append("  ").append(getString(p));
        ((TextView) findViewById(R.id.tpl_placeholders_tv)).setText(list);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is stored exactly as typed, untrimmed, and empty text is stored too.
                DatabaseInitializer.updateConfigValue(EditMessageTemplatesAct.this, key, text.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves the stored template as it was.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
