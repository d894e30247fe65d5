/*
 * Drives an elapsed-time display for one reservation: it reads the stored start timestamp and
 * accumulated duration, renders them into a text view and swaps a play/pause icon. A background
 * TimerThread runs a TimerLoop that re-reads the reservation about once a second and posts UI
 * tasks through the supplied Handler. Those tasks call back into updateTimerText and
 * updatePlayIcon on the handler's thread. The reservationId and showPlaceholder fields are read by
 * that loop on each tick, so startTimer or setReservationId redirect later ticks. stopTimer ends
 * the loop by setting the stop flag, interrupting its sleep and clearing timerThread, which the
 * loop's condition also checks.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class ReservationTimer {
    long reservationId;
    /**
     * When true, a timer with neither a start time nor an accumulated duration shows a dash
     * placeholder instead of being hidden.
     */
    boolean showPlaceholder;

    /**
     * Null until created and again after stopTimer; TimerLoop keeps looping only while this is
     * non-null.
     */
    TimerThread timerThread;

    public ReservationTimer(Activity activity, DatabaseHelper dbh,
                            Handler handler,
                            ImageView imageView, TextView textView,
                            long reservationId, boolean showPlaceholder) {

        this.reservationId = reservationId;
        this.showPlaceholder = showPlaceholder;

        ContentValues v = ReservationQueries.getReservationValues(this.reservationId, activity, dbh);

        // If the reservation is missing, no thread is created and the views are left untouched.
        if (v == null || v.size() == 0)
            return;

        createTimerThread(activity, dbh, handler, imageView, textView);
        // startTimer re-reads the same row; because the thread now exists, it is not recreated
        // there.
        startTimer(activity, dbh, handler, imageView, textView, this.reservationId, this.showPlaceholder);
    }

    private void createTimerThread(Activity activity, DatabaseHelper dbh,
                                   Handler handler, ImageView imageView, TextView textView) {
        timerThread = new TimerThread(new TimerLoop(this, activity, dbh, handler, textView, imageView));
    }

    /**
     * Grey text with a play icon when stopped, white text with a pause icon when running; without
     * an icon view nothing changes, text colour included.
     */
    final void updatePlayIcon(Activity activity, ImageView imageView,TextView textView, boolean isRunning) {
        if (imageView == null)
            return;

        int resourceId;

        if (!isRunning) {
            textView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            resourceId = R.drawable.ic_play_g;
        } else
        {
            textView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            resourceId = R.drawable.ic_pause_y;
        }

        imageView.setImageResource(resourceId);
    }

    final void updateTimerText(Activity activity, TextView textView, long startTs, long durationMs) {
        long timeMs = durationMs;

        // A positive startTs means the timer is running, so time since the start is added to the
        // stored duration: 60000 ms stored, started 5000 ms ago, gives 65000.
        if (startTs > 0) {
            timeMs = durationMs + (System.currentTimeMillis() - startTs);
        }

        String days = "";
        // Example: 90061000 ms gives d 1, h 25 shown as 1, m 1501 shown as 1, s 90061 shown as 01,
        // so the text is "1 : 1 :  1 : 01"; 125000 ms gives " 2 : 05".
        int d = (int) (timeMs / (24 * 60 * 60 * 1000));
        if (d > 0)
            days = d + " : ";

        String hours = "";
        int h = (int) (timeMs / (60 * 60 * 1000));
        // Hours appear whenever days do, even at zero hours, so one day and zero hours shows "1 :
        // 0 : ...".
        if (!days.isEmpty() || h > 0) {
            hours = String.format("%d", h % 24) + " : ";
        }

        String minutes;
        int m = (int) (timeMs / (60 * 1000));
        // %2d pads single-digit minutes with a space rather than a zero, unlike the seconds.
        minutes = String.format("%2d", m % 60);

        String seconds = "";
        int s = (int) (timeMs / (1000));
        seconds += String.format("%02d", s % 60);

        String result = days + hours + minutes + " : " + seconds;

        // Both values being zero means the timer has never accumulated any time.
        if ((startTs == 0) && (durationMs == 0)) {
            if (!showPlaceholder) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText("- : -");
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setText(result);
            textView.setVisibility(View.VISIBLE);
        }

        // The animation runs only while the timer is running and is cleared when it is paused.
        if (startTs > 0) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
            textView.startAnimation(animation);
        } else
            textView.clearAnimation();

        if (!AdFreeCheck.isPurchaseValid(activity)) {
            // Without a valid purchase, a running timer past five minutes (300000 ms) shows a
            // notice in place of the time; a paused timer still shows its time.
            if ((startTs > 0) && (timeMs > (5 * 60 * 1000))) {
                textView.clearAnimation();
                textView.setText(activity.getString(R.string.text_PurchaseRenewalRquiredEx));
            }
        }
    }

    public void stopTimer() {
        // Only a live thread is stopped; a thread that was created but never started, as for a
        // paused reservation, stays for the next startTimer.
        if (timerThread != null && timerThread.isAlive()) {
            timerThread.setStopRequested(true);
            timerThread.interrupt();
            timerThread = null;
        }
    }

    public void startTimer(Activity activity, DatabaseHelper dbh,
                           Handler handler,
                           ImageView imageView, TextView textView,
                           long reservationId, boolean showPlaceholder) {

        this.reservationId = reservationId;
        this.showPlaceholder = showPlaceholder;

        ContentValues v = ReservationQueries.getReservationValues(this.reservationId, activity, dbh);

        if (v == null || v.size() == 0)
            return;

        // getAsLong returns a boxed Long, so unboxing into long throws if either column is absent
        // from the values.
        long ts = v.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
        long ms = v.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));

        updateTimerText(activity, textView, ts, ms);

        // Recreates the thread after stopTimer has cleared it.
        if (timerThread == null)
            createTimerThread(activity, dbh, handler, imageView, textView);

        if (v.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            timerThread.setRunning(true);
            // Starting an already started thread throws IllegalThreadStateException; the empty
            // catch absorbs it, so repeated calls keep the existing loop, which is steered by the
            // running flag set above.
            try {
                timerThread.start();
            } catch (Exception e) {
            }
        } else
            timerThread.setRunning(false);

        // The icon follows the running flag that was just set.
        updatePlayIcon(activity, imageView, textView, timerThread.isRunning());
    }

    public void setReservationId(long reservationId) {
        this.reservationId = reservationId;
    }

    /**
     * Carries the loop's control flags: stopRequested ends TimerLoop, and running chooses between
     * refreshing the time and showing the play icon.
     */
    class TimerThread extends Thread {
        TimerThread(Runnable r) {
            super(r);
        }

        boolean stopRequested = false;
        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        private boolean running = false;

        public boolean isRunning() {
            return running;
        }
        public void setRunning(boolean running) {
            this.running = running;
        }
    }
}
