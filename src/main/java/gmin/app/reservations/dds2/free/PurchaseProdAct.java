package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.booking.AdFreeCheck;

/**
 * Information on the ad-free version, opened from the settings. Billing is a stand-in
 * (AdFreeCheck), so this screen only tells whether the ad-free version is bought: in the free
 * version it says it is not.
 */
public class PurchaseProdAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_prod_act);
        ((TextView) findViewById(R.id.purchase_state_tv)).setText(AdFreeCheck.isAdFree(this)
                ? R.string.text_AdFreePurchased : R.string.text_AdFreeNotPurchased);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
