package app.booking;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.dds2.free.R;

/** Status-bar notifications of the reminders; the channel is created when missing. */
public class Notifier {

    /** Posts text under notifId; a tap opens the app. */
    public static void showNotification(Context ctx, String channelId, String channelName, int notifId, String text, int smallIcon) {
        post(ctx, channelId, channelName, notifId, text, smallIcon, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    public static void show(Context ctx, String channelId, String channelName, int notifId, String text, int smallIcon) {
        showNotification(ctx, channelId, channelName, notifId, text, smallIcon);
    }

    /**
     * Error notice of the SMS reminders. With noPermission a tap opens the SMS app's screen where
     * its permissions are granted (as the reservation form does), otherwise the app.
     */
    public static void showErrorNotification(Context ctx, String channelId, String channelName, int notifId, String text, int smallIcon, boolean noPermission) {
        Intent tap = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (noPermission) {
            tap = new Intent();
            tap.setClassName(ctx.getString(R.string.libsms_pkg), ctx.getString(R.string.libsms_pkg) + ".ItemsListAct");
            tap.putExtra("po", true);
            tap.putExtra("thi", ThemeUtils.getThemeIndex(ctx));
        }
        post(ctx, channelId, channelName, notifId, text, smallIcon, tap);
    }

    private static void post(Context ctx, String channelId, String channelName, int notifId, String text, int smallIcon, Intent tap) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(ctx);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(channelName).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (tap != null) {
            tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(ctx, notifId, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        try {
            manager.notify(notifId, builder.build());
        } catch (SecurityException ex) {
            // notifications not permitted (API 33+): nothing is shown
        }
    }
}
