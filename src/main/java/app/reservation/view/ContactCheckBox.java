package app.reservation.view;

import android.content.Context;
import android.widget.CheckBox;

/** A check box for one contact (customer); contactId is its row id. */
public class ContactCheckBox extends CheckBox {

    public long contactId;

    public ContactCheckBox(Context context, long contactId) {
        super(context);
        this.contactId = contactId;
    }
}
