package views;

import android.content.Context;
import android.widget.Button;

/** A day in the calendar's date bar; today marks the current day. */
public class DateButton extends Button {

    public boolean today;

    public DateButton(Context context, boolean today) {
        super(context);
        this.today = today;
    }
}
