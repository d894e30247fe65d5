package app.ids.secondary;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads ad request (AdRequest) and its builder a_2 (the ads SDK can't
 * be had here): b(adapter, extras) stands for addNetworkExtrasBundle, c() for build. The request
 * holds nothing, since the AdView stand-in loads nothing.
 */
public class f_2 {

    public static class a_2 {
        public a_2 b(Class<?> adapterClass, Bundle extras) { return this; }
        public f_2 c() { return new f_2(); }
    }
}
