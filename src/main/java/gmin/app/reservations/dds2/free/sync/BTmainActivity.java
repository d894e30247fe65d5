package gmin.app.reservations.dds2.free.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

/**
 * Stand-in for the device-to-device data sync over Bluetooth: it needs a second device, which
 * these machines lack. The screen says the feature is not available and returns RESULT_CANCELED,
 * so the settings screen does not restart as after a sync.
 */
public class BTmainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_na_act);
        ((TextView) findViewById(R.id.feature_title_tv)).setText(R.string.text_cfg_sync);
        setResult(RESULT_CANCELED);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
