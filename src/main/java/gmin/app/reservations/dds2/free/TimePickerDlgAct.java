package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import app.booking.ThemeUtils;

/**
 * Hour and minute picker, the time counterpart of DatePickerAct. Takes int extras "h" and "m"
 * (the time shown first), "mg" (minute step: 5 offers 0, 5 ... 55; 60 offers whole hours only),
 * "svi" and the title "tt". OK returns the chosen "h" and "m", the values it was opened with as
 * "fh" and "fm", and echoes "svi". Cancel and Back return RESULT_CANCELED.
 */
public class TimePickerDlgAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_act);
		final Intent in = getIntent();
		String title = in.getStringExtra("tt");
		((TextView) findViewById(R.id.hdr_label)).setText(title == null || title.isEmpty() ? getString(R.string.text_reserv_time) : title);

		final int step = Math.max(1, Math.min(60, in.getIntExtra("mg", 1)));
		final NumberPicker hours = (NumberPicker) findViewById(R.id.hour_np);
		hours.setMinValue(0);
		hours.setMaxValue(23);
		hours.setValue(Math.max(0, Math.min(23, in.getIntExtra("h", 0))));
		final NumberPicker minutes = (NumberPicker) findViewById(R.id.minute_np);
		String[] labels = new String[(59 / step) + 1];
		for (int i = 0; i < labels.length; i++) labels[i] = String.format(Locale.getDefault(), "%02d", i * step);
		minutes.setMinValue(0);
		minutes.setMaxValue(labels.length - 1);
		minutes.setDisplayedValues(labels);
		minutes.setValue(Math.max(0, Math.min(59, in.getIntExtra("m", 0))) / step);

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("h", hours.getValue());
				result.putExtra("m", minutes.getValue() * step);
				result.putExtra("fh", in.getIntExtra("h", -1));
				result.putExtra("fm", in.getIntExtra("m", -1));
				result.putExtra("svi", in.getIntExtra("svi", -1));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
