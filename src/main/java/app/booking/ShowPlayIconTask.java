/*
 * Runnable posted to the UI handler that resets the timer's icon and text colour to the stopped
 * look.
 */
package app.booking;

class ShowPlayIconTask implements Runnable {
    final TimerLoop timerLoop;

    ShowPlayIconTask(TimerLoop timerLoop) {
        this.timerLoop = timerLoop;
    }

    @Override
    public void run() {
        ReservationTimer r = timerLoop.timer;

        r.updatePlayIcon(timerLoop.activity, timerLoop.ivPlayPause, timerLoop.textView, false);
    }
}
