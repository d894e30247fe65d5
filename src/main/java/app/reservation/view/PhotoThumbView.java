package app.reservation.view;

import android.content.Context;
import android.widget.ImageView;

/** Thumbnail of a customer photo; photoId is its row id. */
public class PhotoThumbView extends ImageView {

    public long photoId;

    public PhotoThumbView(Context context, long photoId) {
        super(context);
        this.photoId = photoId;
    }
}
