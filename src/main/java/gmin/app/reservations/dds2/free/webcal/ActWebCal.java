package gmin.app.reservations.dds2.free.webcal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

/**
 * Stand-in for publishing the reservations to a web calendar: it needs a calendar server, which
 * these machines lack. The screen says the feature is not available and returns RESULT_CANCELED.
 */
public class ActWebCal extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_na_act);
        ((TextView) findViewById(R.id.feature_title_tv)).setText(R.string.text_cfg_webCal);
        setResult(RESULT_CANCELED);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
