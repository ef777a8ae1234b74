/*
 * Loops one raw audio resource without end, either through Android MediaPlayer or, when Ogg Vorbis
 * is chosen at creation, through a LoopedOGGPlayer. On Jelly Bean and later, looping chains two
 * MediaPlayer instances: when one finishes it is released, the queued one becomes current, and a
 * fresh one is queued behind it. Older versions use setLooping instead. Volume is kept in a field
 * so each newly queued player picks it up, and the controls forward to whichever backend exists.
 */
package com.mibera.whitenoise;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.MyUtilities;

public class LoopedPlayer {
	private Context context = null;
	private int resourceId = 0;
	private int loopCount = 1;
	private MediaPlayer player = null;
	private MediaPlayer nextPlayer = null;
	private LoopedOGGPlayer oggPlayer = null;
	private float volume = 1;
	Tracker tracker = null;
	public static final String TAG = LoopedPlayer.class.getSimpleName();
	
	/**
	 * By the time this runs, setNextMediaPlayer has already started nextPlayer, so it only needs
	 * to become current and get a new successor queued behind it. loopCount feeds only the log
	 * line.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
			player = nextPlayer;
			prepareNextPlayer();
			Log.d(TAG, String.format("Loop #%d", ++loopCount));
		}
	};
	
	private  LoopedPlayer(Context c, Tracker t, int resid, boolean useOggVorbis) {
		context = c;
		tracker = t;
		resourceId = resid;
		if (!useOggVorbis) {
			try {
				player = MediaPlayer.create(context, resourceId);
				player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			} catch(Exception ex) {
				MyUtilities.sendExceptionToAnalytics(context, tracker, ex);
			}
			// prepare a new player for similar source and set it as the next player to be played
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				prepareNextPlayer();
			} else if (player != null) {
				player.setLooping(true);
			}
		} else {
			try {
				oggPlayer = new LoopedOGGPlayer(context, tracker);
			} catch(Exception e) {
				MyUtilities.sendExceptionToAnalytics(context, tracker, e);
			}
		}
	}
	
	public static LoopedPlayer create(Context c, Tracker t, int resid, boolean oggVorbis) {
		return new LoopedPlayer(c, t, resid, oggVorbis);
	}
	
	/**
	 * Returns 0 in Ogg mode or after release, since only MediaPlayer positions are read.
	 */
	public int getCurrentPosition() {
		return player != null? player.getCurrentPosition(): 0;
	}
	
	public int getDuration() {
		return player != null? player.getDuration(): 0;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void prepareNextPlayer() {
		try {
			nextPlayer = MediaPlayer.create(context, resourceId);
			nextPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			nextPlayer.setVolume(volume, volume);
		} catch(Exception ex) {
			MyUtilities.sendExceptionToAnalytics(context, tracker, ex);
		}
		if (player != null) {
			player.setNextMediaPlayer(nextPlayer);
			player.setOnCompletionListener(completionListener);
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		
		if (nextPlayer != null) {
			nextPlayer.release();
			nextPlayer = null;
		}
		
		if (oggPlayer != null) {
			oggPlayer.stop();
			oggPlayer = null;
		}
	}

	public void setVolume(float vol) {
		if (player != null) {
			player.setVolume(vol, vol);
		}
		if (nextPlayer != null) {
			nextPlayer.setVolume(vol, vol);
		}
		if (oggPlayer != null) {
			oggPlayer.setVolume(vol);
		}
		// Stored after applying so players queued later start at this volume.
		volume = vol;
	}

	public boolean isPlaying() {
		boolean playing = false;
		if (player != null) {
			playing = player.isPlaying();
		}
		
		if (oggPlayer != null) {
			// Either backend playing counts as playing.
			playing |= oggPlayer.isPlaying();
		}
		
		return playing;
	}

	public void stop() {
		if (oggPlayer != null && oggPlayer.isPlaying()) {
			oggPlayer.stopLoop();
		}
		if (player != null && player.isPlaying()) {
			player.stop();
			// A stopped MediaPlayer must be prepared again before start() may run.
			try {
				player.prepare();
			} catch(Exception ex) {
				MyUtilities.sendExceptionToAnalytics(context, tracker, ex);
			}
		}
	}

	public void pause() {
		if (oggPlayer != null  && oggPlayer.isPlaying()) {
			oggPlayer.pause();
		}
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void start() {
		// The isPlaying guards make repeated start calls harmless while already playing.
		if (oggPlayer != null && !oggPlayer.isPlaying()) {
			oggPlayer.play(resourceId);
		}
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	public void setTrackPosition(int trackPosInSec) {
		if (player != null) {
			// Seconds become milliseconds, so 90 becomes 90000. The Ogg backend is never seeked.
			player.seekTo(trackPosInSec*1000); // takes ms as parameter here
		}
	}
}
