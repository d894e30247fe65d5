/*
 * Handles two broadcast actions. "BE" clears the "alen" flag in the preferences file named after
 * the package, then stops alarm audio playback and its service. "AT" takes a wake lock and starts
 * ReminderService with the reservation's "ry", "rm", "rd", "rh" and "rhm" integer extras copied
 * over. An intent with any other action, or with none, does nothing.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check comes first, so an intent without an action falls through both branches
        // instead of throwing on equals.
        if (intent.getAction() != null &&
            intent.getAction().equals("BE")) {
            SharedPreferences settings =
                    context.getSharedPreferences(context.getPackageName(), 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("alen", false);
            // commit writes synchronously, so the cleared flag is already stored when playback is
            // stopped and the receiver returns.
            edit.commit();

            AlarmAudioService.stopPlayback(context);
            context.stopService(new Intent(context, AlarmAudioService.class));
            return;
        }
        if (intent.getAction() != null &&
                intent.getAction().equals("AT")) {
            // The wake lock is taken before the service start is requested, so the device is held
            // awake while the start is delivered.
            ReminderService.acquireWakeLock(context);

            Intent startServiceIntent = new Intent(context, ReminderService.class);
            // An extra that is absent from the broadcast is forwarded as -1.
            startServiceIntent.putExtra("ry",intent.getIntExtra("ry", -1));
            startServiceIntent.putExtra("rm",intent.getIntExtra("rm", -1));
            startServiceIntent.putExtra("rd",intent.getIntExtra("rd", -1));
            startServiceIntent.putExtra("rh",intent.getIntExtra("rh", -1));
            startServiceIntent.putExtra("rhm",intent.getIntExtra("rhm", -1));
            startServiceIntent.setAction("AT");
            // ContextCompat uses startService below Android O and startForegroundService from O
            // on, where the started service must promote itself to the foreground promptly.
            ContextCompat.startForegroundService(context, startServiceIntent);
        }
    }
}
