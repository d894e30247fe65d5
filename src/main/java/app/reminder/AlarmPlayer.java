/*
 * Plays a sound given as a URI string through one reused MediaPlayer and sets the music stream to
 * a requested volume while it plays. play saves the current music-stream level in savedVolume,
 * applies the new level and starts playback. The completion listener, or a failure while starting,
 * puts the saved level back and sets savedVolume to -1.
 */
package app.reminder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class AlarmPlayer {
    Context context;
    MediaPlayer player=null;

    int streamType=AudioManager.STREAM_ALARM;
    /**
     * -1 means no level is waiting to be restored; any other value is the music-stream level
     * captured before the earliest play that has not yet finished or failed.
     */
    int savedVolume = -1;

    public AlarmPlayer( Context con ) {
        context = con;
        player = new MediaPlayer();
    }

    public void play( int vol, String providedSoundUri) {
        if ( providedSoundUri == null )
            return;
        Uri soundUri = Uri.parse( providedSoundUri );

        // reset puts the reused player back into its idle state, so setDataSource can be called
        // again even while an earlier sound is still loaded or playing.
        player.reset();
        player.setOnCompletionListener(completionListener);

        // set the music stream to the requested volume, remembering the previous one
        AudioManager audioManager = (AudioManager)context.
                getApplicationContext().
                getSystemService(Context.AUDIO_SERVICE);

        // The volume is saved only when no earlier play is still waiting to restore it, and is
        // cleared once restored, so each play restores the level in place before it.
        if ( savedVolume == -1 ) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC );
        }

        try {

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );

            player.setDataSource( context, soundUri );
            player.prepare();
            player.start();
        } catch (Exception e) {
            // When parsing, preparing or starting throws, no completion callback will follow, so
            // the saved level is put back here.
            if ( savedVolume != -1 ) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
                savedVolume = -1;
            }
        }
    }


    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            if ( savedVolume != -1 ) {
                AudioManager audioManager = (AudioManager)context.
                        getApplicationContext().
                        getSystemService(Context.AUDIO_SERVICE);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
                savedVolume = -1;
            }

            // The player is reset after each finished sound so that the next play starts from the
            // idle state.
            player.reset();

        }
    };
}
