package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens a WhatsApp chat with a phone number.
 */
public class WhatsAppSender {

    static final String PACKAGE = "com.whatsapp";

    public static boolean isInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public static boolean isAvailable(Context ctx) { return isInstalled(ctx); }

    /** The chat opens for the number's digits (international form, no "+"); name is the contact shown to the user. */
    public static void send(Activity activity, String tel, String name) {
        if (tel == null || tel.replaceAll("[^0-9]", "").isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + tel.replaceAll("[^0-9]", "")));
        if (isInstalled(activity)) intent.setPackage(PACKAGE);
        PhoneActions.start(activity, intent);
    }
    public static void sendMessage(Activity activity, String tel, String name) { send(activity, tel, name); }
    public static void launch(Activity activity, String tel, String name) { send(activity, tel, name); }
}
