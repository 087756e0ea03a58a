/*
 * Plays voice messages through one shared MediaPlayer and animates the speaker icon of the row
 * that is playing. play starts, switches or stops playback by comparing the new path and id with
 * the current ones. A Handler ticks every 200 ms and cycles the icon frames while isPlaying is
 * true. onDestroy releases the player and builds a fresh one, so the single instance can still be
 * used afterwards.
 */
package com.synetix.joywok.yochat;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.synetix.joywok.R;

@SuppressLint("HandlerLeak")
public class PlayAudio {
	/**
	 * Created eagerly, and the private constructor means callers can only use this instance.
	 */
	public  static PlayAudio playAudio = new PlayAudio();
	private MediaPlayer mediaPlayer;
	public  String path, id;
	private boolean isPause = false;
	public boolean isPlaying = false;
	public ImageView image;
	public int playId = 1;
	
	MediaPlayer.OnPreparedListener pListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
		}
	};
	/**
	 * Each message posts the next one with what + 1 after 200 ms, so the tick reschedules itself
	 * without end.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 
			int what = msg.what+1;
			if(isPlaying && image != null){
				// Worked example: msg.what 1 gives what 2 and i = 2 % 3 + 1 = 3. The next ticks
				// give i = 1, then 2, so the frames cycle 3, 1, 2 every 600 ms.
				int i = what % 3 + 1;
				if (i == 1) {
					image.setImageResource(R.drawable.mp3_bg_1);
				} else if (i == 2) {
					image.setImageResource(R.drawable.mp3_bg_2);
				} else if (i == 3) {
					image.setImageResource(R.drawable.mp3_bg_3);
				}
			}
			handler.sendEmptyMessageDelayed(what, 200);
		}
	};
	
	private PlayAudio() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = false;
			}
		});
		
		// Starts the icon tick loop once, when the instance is built.
		handler.sendEmptyMessage(1);
	}
	
	public void play(String pt,String fid,ImageView img){
		// The same path and id while audio is playing acts as a toggle and stops it. A different
		// pair switches playback to the new source.
		if(isPlaying && mediaPlayer.isPlaying()){
			if(pt.equals(path) && fid.equals(id)){
				mediaPlayer.stop();
				isPlaying = false;
				image = img;
			}else{
				path = pt;
				id   = fid;
				isPlaying = true;
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					// Preparation is asynchronous, and pListener starts playback once it
					// completes, so play returns before any sound starts.
					mediaPlayer.prepareAsync();
					mediaPlayer.setOnPreparedListener(pListener);
					
				} catch (Exception e) {
					e.printStackTrace();
					isPlaying = false;
				}
				// Sets the previous row's icon to its last frame before the new row's icon takes
				// over the animation.
				image.setImageResource(R.drawable.mp3_bg_3);
				image = img;
			}
		}else{
			path = pt;
			id   = fid;
			isPlaying = true;
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(pListener);
				
			} catch (Exception e) {
				e.printStackTrace();
				isPlaying = false;
			}
			image = img;
		}
	}
	
	public void onDestroy() {
		if (mediaPlayer != null) {
			isPlaying = false;
			mediaPlayer.stop();
			mediaPlayer.release();
			image = null;
			path = id = null;
			// Release leaves the old player unusable, so a new one is created and given a
			// completion listener that clears isPlaying, as the constructor does.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlaying = false;
				}
			});
		}
	} 
}
