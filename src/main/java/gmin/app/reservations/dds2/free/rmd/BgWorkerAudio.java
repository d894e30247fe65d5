package gmin.app.reservations.dds2.free.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Sounds the reminder alarm when AlarmAudioService could not be started (input "act" = "BB").
 */
public class BgWorkerAudio extends Worker {

    public BgWorkerAudio(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if ("BB".equals(getInputData().getString("act"))) {
            final Context ctx = getApplicationContext();
            AlarmAudioService.prepare(ctx);
            // the player and its repeats live on the main thread, as in the service
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    AlarmAudioService.ring(ctx);
                }
            });
        }
        return Result.success();
    }
}
