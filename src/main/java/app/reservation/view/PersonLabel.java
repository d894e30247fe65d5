package app.reservation.view;

import android.content.Context;
import android.widget.TextView;

/** A participant's name in the reservation form. */
public class PersonLabel extends TextView {

    public long customerId;

    public PersonLabel(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
