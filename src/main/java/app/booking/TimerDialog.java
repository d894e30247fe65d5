/*
 * Shows a popup stopwatch for one reservation. Its state lives in the database as a start
 * timestamp (0 while paused) and an accumulated duration in milliseconds. showDurationDialog
 * builds the popup and a TimerThread running ClockRunnable, then wires the start/pause button, the
 * reset button and a dismiss listener. If the stored clock is already running, it starts the
 * thread right away. The shown time is the stored duration plus, while running, the time since the
 * start timestamp.
 */
package app.booking;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import popup.PopupBuilder;

public class TimerDialog  {


    /**
     * ClockRunnable, ClockUpdate and the reset classes read these three fields directly.
     */
    View dialogView;
    PopupWindow popup;
    TimerThread timer;


    /**
     * running tells the loop whether to refresh, and stopped ends the loop for good; each
     * showDurationDialog call builds a new thread.
     */
    class TimerThread extends Thread {
        boolean stopped = false;
        private boolean running = false;


        TimerThread(Runnable clockRunnable) {
            super( clockRunnable);
        }
        public boolean isRunning() { return running; }
        public void setRunning(boolean value) { running = value; }
    }


    /**
     * Shows the play icon when paused and the pause icon when running, taking the drawable from
     * the current theme attribute.
     */
    final void updateStartPauseIcon(View dialogView, boolean running)
    {
        if (!running)
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).setImageResource(ThemeUtils.resolveAttr(dialogView.getContext(), R.attr.ic_player_play));
        else
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).setImageResource(ThemeUtils.resolveAttr(dialogView.getContext(), R.attr.ic_player_pause));
    }

    /**
     * Formats the time as days, hours, minutes and seconds, showing days and hours only when
     * needed; for example, 65000 ms with start 0 shows " 1 : 05", because minutes are space-padded
     * to two characters.
     */
    final void updateTimeDisplay(View dialogView, long startTS, long durationInMs)
    {
        String timestr = "";
        // While running, the time since the start is added to the stored duration.
        if (startTS > 0 )
            durationInMs += (System.currentTimeMillis() - startTS );
        if ( (int)(durationInMs/(24*3600000L)) > 0 )
            timestr = (int) (durationInMs/(24*3600000L))  + " : ";
        // Hours appear whenever days did, so after exactly one day the hours show as 0.
        if (!timestr.isEmpty() || (int)(durationInMs/(3600000L)) > 0 )
            timestr = timestr +  String.format("%d", (int)(durationInMs/3600000L)%24) + " : ";
        timestr = timestr + String.format("%2d", (int)(durationInMs/(60000L))%60);
        timestr = timestr + " : " + String.format("%02d", (int)(durationInMs/1000L)%60);
        ((TextView) dialogView.findViewById(R.id.time_tv)).setText(timestr);

        // A running clock animates its text, and a paused one has its animation cleared.
        if ( startTS > 0)
        {
            Animation anim = AnimationUtils.loadAnimation(dialogView.getContext(), R.anim.rtc_timer_anim_fo);
            ((TextView) dialogView.findViewById(R.id.time_tv)).startAnimation(anim);
        }
        else
            ((TextView) dialogView.findViewById(R.id.time_tv)).clearAnimation();


        // without the ad-free option a running clock stops showing after five minutes
        if (! AdFreeCheck.isAdFree(dialogView.getContext()) && (startTS > 0) && (durationInMs > 1000 * 60 * 5))
        {
                 dialogView.findViewById(R.id.time_tv).clearAnimation();
                 dialogView.findViewById(R.id.time_tv).setVisibility(View.GONE);
                 dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
                 dialogView.findViewById(R.id.startpause_btn).setAlpha(0.7f);
                 dialogView.findViewById(R.id.startpause_btn).setEnabled(false);
        }
        else {
                 // A paused clock always takes this branch because its startTS is 0, so the
                 // readout and button come back.
                 dialogView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
                 dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
                 dialogView.findViewById(R.id.startpause_btn).setAlpha(1.0f);
                 dialogView.findViewById(R.id.startpause_btn).setEnabled(true);
        }

    }


    /**
     * Returns without showing anything when the reservation row is missing or empty.
     */
    public void showDurationDialog(final Activity activity, final View view, final DatabaseHelper dbHelper, final Handler handler, final Handler.Callback callback, final long reservationId)
    {
        ContentValues timerValues = ReservationQueries.getReservationValues(reservationId, activity, dbHelper);

        if (timerValues == null || timerValues.size() == 0 )
            return;

        PopupBuilder db = new PopupBuilder();
        db.setLayout(activity, R.layout.rtc_duration_dlg );
        dialogView = db.createView();
        popup = db.createPopup();

        db.setTitle(activity.getString(R.string.text_DurationClock));

        dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

        // The thread is created here but not started; it starts on the first start press, or
        // further down if the row is already running.
        timer = new TimerThread(new ClockRunnable(this, reservationId, activity, dbHelper, handler));

        dialogView.findViewById(R.id.startpause_btn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {

                        ContentValues timerValues = new ContentValues();
                        long startTS = 0;
                        long durationsInMs = 0;

                        timerValues = ReservationQueries.getReservationValues(reservationId, activity, dbHelper);
                        if (timerValues != null)
                        {
                            startTS = timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
                            durationsInMs = timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));
                        }
                        long durationMs = 0;
                        if (startTS > 0)
                            durationMs = System.currentTimeMillis()- startTS + durationsInMs;
                        else
                            durationMs = durationsInMs;

                        // A running clock past five minutes without the ad-free option ignores
                        // presses, matching the disabled button set in updateTimeDisplay.
                        if ( !AdFreeCheck.isAdFree(activity) && (startTS > 0) && (durationMs > 1000 * 60 * 5))
                            return;

                        // Pausing adds the elapsed run time to the stored duration and zeroes the
                        // start; for example, a stored 30000 ms, started 10000 ms ago, is saved as
                        // 40000.
                        if (timer.isRunning())
                        {
                            try  {  timer.setRunning(false); } catch (Exception ex) {}

                            timerValues.clear();
                            timerValues.put(activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
                            timerValues.put(activity.getString(R.string.tc_rsv_rtc_duration_ms) , Long.valueOf(durationsInMs + (System.currentTimeMillis() - startTS)));

                        }
                        else
                        {
                            // Starting stores a new start timestamp and leaves the stored duration
                            // as it is, so later reads add the run time on top of it.
                            timerValues.put(activity.getString(R.string.tc_rsv_rtc_start_ts), Long.valueOf(System.currentTimeMillis()));
                            try { timer.setRunning(true);}catch (Exception ex){}

                            // The isAlive check keeps start from being called on a thread that is
                            // already looping; exceptions from start are ignored.
                            try { if (!timer.isAlive())  timer.start(); } catch (Exception ex) {  }
                        }

                        // Writes back every column in timerValues: only the two timer columns
                        // after a pause, or the whole reread row with its new start after a start.
                        ReservationQueries.updateReservation(reservationId, timerValues, activity, dbHelper);

                        updateStartPauseIcon(dialogView, timer.isRunning());
                        updateTimeDisplay(dialogView, timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));


                    }
                });



        dialogView.findViewById(R.id.reset_btn).setOnClickListener(
                new ResetClickListener(this, activity, reservationId, dbHelper) );


        ((TextView) dialogView.findViewById(R.id.time_tv)).setText("0:00:00 s");

        // Dismissing sets stopped so ClockRunnable's loop exits, then sends an empty message to
        // the caller's callback through a new Handler on the current thread's Looper.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try  { timer.stopped = true; } catch (Exception ex) {}
                new Handler(callback).sendMessage(new Message());
            }
        });

        // Reopening the dialog for a clock left running resumes the refresh loop at once.
        if (timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            try { timer.setRunning(true);}catch (Exception ex){}
            try { if (!timer.isAlive()) timer.start(); } catch (Exception ex) {   }
        }

        updateStartPauseIcon(dialogView, timer.isRunning());
        updateTimeDisplay(dialogView, timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), timerValues.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));


        // Shows the popup anchored at the given view, using the theme's dialog style.
        db.showPopup(activity, view, ThemeUtils.dialogStyle(activity));

    }



}
