/*
 * Binds the shared audio player screen to a second playlist. It passes this playlist's resource
 * ids to the base constructor and sends the load intent, service class, action prefix and current
 * playlist to Audioplayer_1595050087_f9679277db_PlaylistManager, through its newLoadIntent,
 * getActionPrefix and get/setCachedPlaylist methods. It overrides neither track info callback, so
 * the base class's own are used.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;

/**
 * An audio player screen on its own playlist service and resources.
 */
public class Audioplayer_1595050087_f9679277db extends AudioPlayerActivity {
	public Audioplayer_1595050087_f9679277db() {
		super(R.string.Audioplayer_1595050087_f9679277db_playlist_id, R.string.Audioplayer_1595050087_f9679277db_playlist_title, R.array.Audioplayer_1595050087_f9679277db_files, R.array.Audioplayer_1595050087_f9679277db_titles, R.array.Audioplayer_1595050087_f9679277db_descriptions, R.array.Audioplayer_1595050087_f9679277db_track_types);
	}
	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1595050087_f9679277db_PlaylistManager.newLoadIntent(this, filename);
	}
	@Override
	Class<? extends Service> getPlaylistService() {
		return Audioplayer_1595050087_f9679277db_PlaylistManager.class;
	}
	@Override
	String getPlaylistPrefix() {
		return Audioplayer_1595050087_f9679277db_PlaylistManager.getActionPrefix();
	}
	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1595050087_f9679277db_PlaylistManager.getCachedPlaylist();
	}
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1595050087_f9679277db_PlaylistManager.setCachedPlaylist(playlist);
	}
}
