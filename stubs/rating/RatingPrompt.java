package rating;

import android.app.Activity;

/** Stand-in for the store's in-app rating prompt (the store can't be had here); shows nothing. */
public class RatingPrompt {
    public void show(Activity activity) { }
}
