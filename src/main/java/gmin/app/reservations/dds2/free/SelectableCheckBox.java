package gmin.app.reservations.dds2.free;

import android.content.Context;
import android.widget.CheckBox;

/** A check box for one listed record (a reservation, or a message recipient). */
public class SelectableCheckBox extends CheckBox {

    private final long recordId;

    public SelectableCheckBox(Context context, long id) {
        super(context);
        recordId = id;
    }

    public long getReservationId() { return recordId; }
    public long getRecordId() { return getReservationId(); }
}
