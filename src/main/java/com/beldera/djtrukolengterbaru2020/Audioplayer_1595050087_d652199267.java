package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;

/**
 * An audio player screen on its own playlist service and resources.
 */
public class Audioplayer_1595050087_d652199267 extends AudioPlayerActivity {
	public Audioplayer_1595050087_d652199267() {
		super(R.string.Audioplayer_1595050087_d652199267_playlist_id, R.string.Audioplayer_1595050087_d652199267_playlist_title, R.array.Audioplayer_1595050087_d652199267_files, R.array.Audioplayer_1595050087_d652199267_titles, R.array.Audioplayer_1595050087_d652199267_descriptions, R.array.Audioplayer_1595050087_d652199267_track_types);
	}
	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1595050087_d652199267_PlaylistManager.createLoadIntent(this, filename);
	}
	@Override
	Class<? extends Service> getPlaylistService() {
		return Audioplayer_1595050087_d652199267_PlaylistManager.class;
	}
	@Override
	String getPlaylistPrefix() {
		return Audioplayer_1595050087_d652199267_PlaylistManager.getPrefix();
	}
	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1595050087_d652199267_PlaylistManager.getCurrentPlaylist();
	}
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1595050087_d652199267_PlaylistManager.setCurrentPlaylist(playlist);
	}
	@Override
	TrackInfoTask.Callback newTrackInfoCallback(final AudioItem item) {
		return new Audioplayer_1595050087_d652199267$16(this, item);
	}
	@Override
	TrackDetailsListener newTrackDetailsListener(final AudioItem item) {
		return new Audioplayer_1595050087_d652199267$17(this, item);
	}
	@Override
	Runnable newTrackInfoRunnable(final AudioItem item) {
		return new Audioplayer_1595050087_d652199267$18(this, item);
	}
	@Override
	Runnable newTrackInfoFailedRunnable() {
		return new Audioplayer_1595050087_d652199267$19(this);
	}
}
