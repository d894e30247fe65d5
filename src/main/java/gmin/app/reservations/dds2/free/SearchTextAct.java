/*
 * Shows a text passed in by the caller, highlights every case-insensitive occurrence of the typed
 * pattern, and lets the up and down arrows scroll from one matching line to the next. The text
 * comes from the intent extra "tx" in onCreate. Each edit of the pattern field, and each onStart,
 * reruns highlightMatches. That method fills matchOffsets with character positions and matchLines
 * with the indices of laid-out lines that hold the pattern, resets currentMatch and jumps to the
 * first matching line. navigateMatch then moves currentMatch within matchLines and scrolls the
 * ScrollView to the top of that line.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking.ThemeUtils;

public class SearchTextAct extends Activity{

    Activity activity = this;
    private String text;
    private int state;
    private boolean searching;
    private int currentMatch;
    ArrayList<Integer> matchOffsets = new ArrayList<>();
    ArrayList<Integer> matchLines = new ArrayList<>();

    /**
     * Every pass rebuilds the spans from the plain text, so highlights from an earlier pattern
     * never remain. Comparison lowercases both sides, and the span length uses the trimmed
     * pattern, which is the same string that was searched.
     */
    private void highlightMatches()
    {
        Spannable WordtoSpan = new SpannableString(text);
        String pattern = ((EditText)findViewById(R.id.pattern_etv)).getText().toString().trim();

        int color = ThemeUtils.resolveColorAttr(activity, R.attr.textGreenColor);
        // Patterns shorter than two characters after trimming show the text without spans and
        // empty the match lists before returning.
        if (pattern.trim().length()<2)
        {
            ((TextView)findViewById(R.id.main_text_tv)).setText(text);
            matchOffsets.clear();
            matchLines.clear();
            currentMatch = -1;
            ((TextView)findViewById(R.id.match_cnt_tv)).setText("0");
            return;
        }

        int offset = 0;
        matchOffsets.clear();
        // The scan resumes one character after each hit, so overlapping occurrences are all found:
        // pattern "aa" in "aaa" gives offsets 0 and 1, and two overlapping spans are set.
        for (int num=0; offset<text.length(); num++)
        {
            int where = text.toLowerCase().indexOf(pattern.toLowerCase(), offset);
            if (where >= 0) {
                matchOffsets.add(num, new Integer(where));

                WordtoSpan.setSpan(new ForegroundColorSpan(color), where, where + pattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                offset = where + 1;
            }
            else
            {
                // A miss moves offset to the end of the text, which ends the loop.
                offset = text.length();
            }
        }
        ((TextView)findViewById(R.id.main_text_tv)).setText(WordtoSpan);


        // Dopasowane linie
        Layout layout = ((TextView)findViewById(R.id.main_text_tv)).getLayout();
        // Lines are cut from the view's own text, so the layout's line-end offsets index into it.
        // Each slice runs from the previous line end to this line's end, so only an occurrence
        // lying wholly inside one laid-out line marks that line.
        String textStr = ((TextView)(findViewById(R.id.main_text_tv))).getText().toString();
        int posBeg = 0;
        matchLines.clear();
        for (int num=0, num2 = 0; num<((TextView)findViewById(R.id.main_text_tv)).getLineCount(); num++)
        {
            int posEnd = layout.getLineEnd(num);
            if (textStr.substring(posBeg, posEnd).toLowerCase().indexOf(pattern.toLowerCase(), 0) >= 0)
            {
                // Each matching line is added once, in ascending order. The counter therefore
                // shows lines, not occurrences: two hits on one line count as 1.
                matchLines.add(num2, num);
                num2++;
            }
            posBeg = posEnd;
        }
        currentMatch = -1;
        if (matchOffsets != null) ((TextView)findViewById(R.id.match_cnt_tv)).setText("" + matchLines.size());

        // With currentMatch at -1 this call selects index 0, so the view scrolls to the first
        // matching line.
        navigateMatch(R.id.ico_arrow_down);
    }

    /**
     * The first call after a search selects the first matching line whichever button was pressed.
     * Later calls step up or down, clamped to 0..size-1, so pressing down on the last match leaves
     * it in place. Without matches nothing scrolls.
     */
    private void navigateMatch(int buttonId)
    {
        if (matchLines == null) return;

        if (matchLines.size()==0) return;

        if (currentMatch==-1) currentMatch = 0;
        else
        {
            if (buttonId == R.id.ico_arrow_up)
            {
                if (currentMatch > 0) currentMatch--;
            }
            else if (buttonId == R.id.ico_arrow_down)
            {
               if (currentMatch < matchLines.size() - 1) currentMatch++;
            }
        }

        if (currentMatch == -1) return;

        Layout layout = ((TextView) findViewById(R.id.main_text_tv)).getLayout();
        // matchLines holds line indices, and the layout turns them into a pixel offset for the
        // scroll.
        int top = layout.getLineTop(matchLines.get(currentMatch));
        ((ScrollView) findViewById(R.id.center_layout)).scrollTo(0, top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_text_act);

        searching = false;
        state = 0;
        currentMatch = -1;

        ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_search));

        // Every highlight pass rebuilds its spans from this string.
        text = getIntent().getStringExtra("tx");
        ((TextView)findViewById(R.id.main_text_tv)).setText(text);
        ((TextView)findViewById(R.id.match_cnt_tv)).setText("0");

        ((EditText)findViewById(R.id.pattern_etv)).addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                highlightMatches();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        findViewById(R.id.ico_arrow_up).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                navigateMatch(view.getId());
            }
        });

        findViewById(R.id.ico_arrow_down).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                navigateMatch(view.getId());
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected  void onStart() {
        super.onStart();
        // Reapplies the current pattern whenever the activity becomes visible again, so highlights
        // and the match count match the field.
        highlightMatches();
    }
}
