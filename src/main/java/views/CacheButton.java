package views;

import android.content.Context;
import android.widget.Button;

/** A reservation waiting in the cache bar; rowId is its reservation id. */
public class CacheButton extends Button {

    public long rowId;
    public boolean selected = false;

    public CacheButton(Context context, long rsvId) {
        super(context);
        rowId = rsvId;
    }
}
