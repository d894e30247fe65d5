/*
 * Maps the active network's capabilities to the four codes. Wi-Fi is tested before cellular, so a
 * network reporting both transports returns 1.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** Network state: 0 = no internet connection, 1 = Wi-Fi, 2 = mobile data, 3 = other. */
public class ConnectivityChecker {

    public static int getStatus(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network leaves caps null, which counts as no connection
        // (0).
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return 0;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 1;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 2;
        return 3;
    }
}
