/*
 * A plain Button carrying three public integer tags, code, rank and slot, set by the constructor.
 */
package app.booking;

import android.content.Context;
import android.widget.Button;

public class TaggedButton extends Button {

    public int code;
    public int rank;
    public int slot;

    public TaggedButton(Context context, int code, int rank, int slot) {
        super(context);
        this.code = code;
        this.rank = rank;
        this.slot = slot;
    }
}
