package gmin.app.reservations.dds2.free;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The notification channel of a sounding reminder alarm (rmd.AlarmAudioService). The channel has
 * no sound of its own: the service plays the configured tone.
 */
public class AlarmChannels {

    public static void setup(Context ctx) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
                new NotificationChannelCompat.Builder(ctx.getString(R.string.text_NC_ID_Alarm), NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(ctx.getString(R.string.text_NCname_Alarm))
                        .setSound(null, null)
                        .build());
    }
}
