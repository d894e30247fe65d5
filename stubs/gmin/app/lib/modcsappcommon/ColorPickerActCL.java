package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Replacement for the colour picker screen of an outside library that can't be had here. It shows
 * a grid of colour swatches; a tap returns RESULT_OK with the swatch's ARGB int under "cb" (each
 * swatch carries its colour as its tag). Extra "thx" is the caller's theme index: below 5 the
 * screen is dark, otherwise light. Back returns RESULT_CANCELED without "cb".
 */
public class ColorPickerActCL extends Activity {

    static final int[] COLORS = {
            0xFFB71C1C, 0xFFE53935, 0xFFF06292, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB,
            0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342,
            0xFFC0CA33, 0xFFFDD835, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41,
            0xFF757575, 0xFF546E7A, 0xFF000000, 0xFF333333, 0xFFBBBBBB, 0xFFEEEEEE};
    static final int PER_ROW = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(getIntent().getIntExtra("thx", 0) < 5 ? Color.BLACK : Color.WHITE);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(this);
                grid.addView(row);
            }
            final int color = COLORS[i];
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent().putExtra("cb", color));
                    finish();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(4, 4, 4, 4);
            row.addView(swatch, lp);
        }
        setContentView(grid);
    }
}
