/*
 * Plays one audio clip at a time from a path or URL through a MediaPlayer held by a lazily created
 * singleton. playAudio stops any current clip, records its id in the static playingID, prepares
 * asynchronously and starts playback once prepared. Completion, errors and stopAudio clear the id,
 * so isPlayingID lets callers mark which item is playing. Setup failures release the player and
 * show a toast on the main thread.
 */
package com.synetix.joywok;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.synetix.joywok.http.HttpCache;

import java.io.IOException;

public class AudioPlayer {
    private static AudioPlayer player;
    private MediaPlayer mediaPlayer;
    private HttpCache cache;
    
    private int position;
    
    private static String playingID;
    
    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized AudioPlayer shareAudioPlayer() {
        if (player == null) {
            player = new AudioPlayer();
        }
        return player;
    }
    
    /**
     * Matches without regard to case; a null id is never reported as playing.
     */
    public static boolean isPlayingID(String id) {
    	return id == null ? false : id.equalsIgnoreCase(playingID);
    }
    
    public void playAudio(String id, final String path, final Context context) {
        // Stopping first means starting a new id replaces any clip already playing.
        stopAudio();
        mediaPlayer = new MediaPlayer();
        playingID = id;
        cache = HttpCache.shareHttpCache(context.getApplicationContext());
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Forces normal mode and speakerphone, and sets the music stream volume index to 20 before
        // each play.
        am.setMode(AudioManager.MODE_NORMAL);
    	am.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
        am.setSpeakerphoneOn(true);
        try {
        	mediaPlayer.setDataSource(path);
            // Preparation runs asynchronously, and playback starts only in the prepared listener
            // below.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					mp.stop();
					mp.release();
					playingID = null;
					Toast.makeText(context, R.string.play_failure, Toast.LENGTH_SHORT).show();
					return true;
				}
			});
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing playingID on completion makes isPlayingID report false once the
                    // clip ends.
                    playingID = null;
                    mp.release();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("AudioPlayer", "IllegalArgumentException");
            playFailed(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("AudioPlayer", "IllegalStateException");
            playFailed(context);
        } catch (IOException e) {
			e.printStackTrace();
			playFailed(context);
		}
    }

    /** Releases the failed player and reports it on the UI thread (callers may be worker threads). */
    private void playFailed(final Context context) {
        stopAudio();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.play_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Stops only when the given id is the one playing, so a stop request for another item leaves
     * current playback alone; id must not be null.
     */
    public void stopAudio(String id) {
        if(id.equalsIgnoreCase(playingID) && mediaPlayer !=null) {
            stopAudio();
        }
    }
    public void stopAudio() {
        if(mediaPlayer !=null) {
            mediaPlayer.release();
            playingID = null;
            mediaPlayer = null;
        }
    }
    private final class MyPhoneListener extends PhoneStateListener {
        /**
         * On ringing, a playing clip's position is saved and the clip is stopped; when the call
         * ends, the player seeks back to that position and position is reset to 0.
         */
        public void onCallStateChanged(int state, String incomingNumber) {// 来电响铃的时候
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (mediaPlayer.isPlaying()) {
                    position = mediaPlayer.getCurrentPosition();// 记录位置
                    mediaPlayer.stop();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_IDLE:// 当电话通话完毕的时候
                if (position > 0) {
                    mediaPlayer.seekTo(position);// 指定从第几秒开始播放
                    position = 0;
                }
                break;
            }
        }
    }
    /**
     * Private, so instances come only from shareAudioPlayer.
     */
    private AudioPlayer() {};
}
