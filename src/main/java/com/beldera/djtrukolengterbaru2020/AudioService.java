/*
 * play replaces any current MediaPlayer with a new one and prepares it asynchronously. prepared
 * turns true only in the prepared callback, and togglePause, isPlaying and hasTrack all depend on
 * it. Every state change goes through changed(), which runs the single state listener. The static
 * playlist field is shared by all instances and set by the two static callbacks.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The players' playback service, bound through its LocalBinder. It plays one track at a time with
 * Android's MediaPlayer, from a file or a URL, and keeps the playlist that it plays from, replaced
 * when the playlist services load or expand one.
 */
public class AudioService extends Service {
	/**
	 * volatile so that a playlist set on one thread is visible on the others.
	 */
	static volatile Playlist playlist;
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private String title = "";
	private Runnable stateListener;
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<>(this);
	}
	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
	/** Runs on the main thread whenever playback starts, pauses, resumes, ends or fails. */
	void setStateListener(final Runnable listener) {
		stateListener = listener;
	}
	/** Plays the file or URL from its start, in place of what was playing. */
	void play(final String source, final String title) {
		// The old player is released first, so prepared is false until the new one is ready. Until
		// then, listeners see no track, only the new title.
		release();
		this.title = title;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(player -> {
			prepared = true;
			player.start();
			changed();
		});
		mediaPlayer.setOnCompletionListener(player -> changed());
		mediaPlayer.setOnErrorListener((player, what, extra) -> {
			// Returning true marks the error as handled, so the completion callback does not also
			// run; the player is released and the controls are told.
			release();
			changed();
			return true;
		});
		try {
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		}
		catch(final IOException | RuntimeException e) {
			e.printStackTrace();
			release();
		}
		changed();
	}
	/** Pauses the track that plays, or resumes the one that is paused. */
	void togglePause() {
		// There is nothing to toggle before the player is prepared or after it is released.
		if(!prepared) return;
		if(mediaPlayer.isPlaying()) mediaPlayer.pause();
		else mediaPlayer.start();
		changed();
	}
	boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}
	/** Whether a track is ready to play or pause. */
	boolean hasTrack() {
		return prepared;
	}
	String getTitle() {
		return title;
	}
	private void release() {
		prepared = false;
		if(mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = null;
	}
	private void changed() {
		if(stateListener != null) stateListener.run();
	}
}
