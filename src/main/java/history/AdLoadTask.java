package history;

import android.app.Activity;
import android.os.Handler;

/**
 * The main screen's exit ad. Back closes the main screen only while the exit ad is still pending
 * (pendingCount() > 0); with none pending the key is kept for the ad (CsAppMl22Activity.onKeyDown).
 * The ads stand-in in stubs/ serves no exit ad, so the one ad asked for stays pending.
 */
public class AdLoadTask {
    private int pending;

    public AdLoadTask(Activity activity, Handler handler) {
        this(activity, handler, null);
    }

    public AdLoadTask(Activity activity, Handler handler, Object unused) {
        pending = 1;
    }

    /** Asks for the exit ad; with the ads stand-in it never becomes ready. */
    public void execute() { }

    public void pause() { }

    public void resume() { }

    public int pendingCount() { return pending; }
}
