/*
 * Runnable posted to the UI handler that hides the loop's timer text view when the reservation row
 * cannot be read.
 */
package app.booking;

import android.view.View;
import android.widget.TextView;

class HideViewTask implements Runnable {
    final TimerLoop timerLoop;

    HideViewTask(TimerLoop timerLoop) {
        this.timerLoop = timerLoop;
    }

    @Override
    public void run() {
        TextView t = timerLoop.textView;
        t.setVisibility(View.GONE);
    }
}
