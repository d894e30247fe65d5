/*
 * Shows a popup with a seek bar whose range runs from 0 to the device's music-stream maximum and
 * that starts at the caller's volume. Play previews the tone at the bar's current value. OK closes
 * the popup and posts that value to the caller's callback.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.reminder.AlarmPlayer;
import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Reminder volume chooser in music-stream steps; Play previews the tone at the chosen volume. OK
 * sends the volume in msg.arg1.
 */
public class VolumeDialog {

    public static void show(final Activity activity, View anchor, DatabaseHelper dbHelper, int currentVolume,
                            final String toneUri, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.init(activity, R.layout.volume_dlg);
        View content = builder.getContentView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.text_rmdAudioName));
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final SeekBar volume = (SeekBar) content.findViewById(R.id.volume_sb);
        // The maximum differs from device to device, so the stored volume only has meaning in
        // music-stream steps.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(currentVolume);
        content.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each tap builds a new AlarmPlayer and reads the bar's value at that moment.
                new AlarmPlayer(activity).play(volume.getProgress(), toneUri);
            }
        });
        content.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                Message m = new Message();
                m.arg1 = volume.getProgress();
                // The Handler is built on the thread running the click, so the callback runs on a
                // later pass of its looper, after the popup has been dismissed.
                new Handler(callback).sendMessage(m);
            }
        });
        // The popup is shown only after both listeners are attached.
        builder.show(activity, anchor, ThemeUtils.getPopupStyle(activity));
    }
}
