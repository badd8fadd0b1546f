/*
 * Binds the shared player to the Audioplayer_1595050087_d5e45dcc6b resources and to
 * Audioplayer_1595050087_d5e45dcc6b_PlaylistManager. The constructor passes the playlist id and
 * title and the four array ids. Each override forwards to the manager's static methods, so the
 * current playlist is read and set through the manager, not this activity.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;

/**
 * An audio player screen on its own playlist service and resources.
 */
public class Audioplayer_1595050087_d5e45dcc6b extends AudioPlayerActivity {
	/**
	 * Android creates activities through a public no-argument constructor, so the resource ids are
	 * fixed here rather than passed in.
	 */
	public Audioplayer_1595050087_d5e45dcc6b() {
		super(R.string.Audioplayer_1595050087_d5e45dcc6b_playlist_id, R.string.Audioplayer_1595050087_d5e45dcc6b_playlist_title, R.array.Audioplayer_1595050087_d5e45dcc6b_files, R.array.Audioplayer_1595050087_d5e45dcc6b_titles, R.array.Audioplayer_1595050087_d5e45dcc6b_descriptions, R.array.Audioplayer_1595050087_d5e45dcc6b_track_types);
	}
	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(this, filename);
	}
	@Override
	Class<? extends Service> getPlaylistService() {
		return Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.class;
	}
	@Override
	String getPlaylistPrefix() {
		return Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.getPrefix();
	}
	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.getCurrentPlaylist();
	}
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
