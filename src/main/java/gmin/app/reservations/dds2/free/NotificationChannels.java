/*
 * Registers the status-bar notification channel with default importance, taking its id and display
 * name from string resources.
 */
package gmin.app.reservations.dds2.free;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

/** The status-bar channel of the reminder notifications (app.booking.Notifier posts on it). */
public class NotificationChannels {

    public static void setup(Context ctx) {
        // NotificationManagerCompat skips this below API 26, and recreating an existing channel
        // only updates its name, so setup can run more than once.
        NotificationManagerCompat.from(ctx).createNotificationChannel(
                new NotificationChannelCompat.Builder(ctx.getString(R.string.text_NC_ID_Notifications_stbar), NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(ctx.getString(R.string.text_NCname_Notifications_stbar))
                        .build());
    }
}
