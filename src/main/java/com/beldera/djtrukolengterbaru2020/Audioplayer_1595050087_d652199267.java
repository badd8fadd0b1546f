/*
 * Binds the shared audio player screen to one playlist. The constructor passes the base class the
 * resource ids of the playlist's id and title and of four arrays: files, titles, descriptions and
 * track types. The overrides send loading, the service class, the action prefix and the current
 * playlist to Audioplayer_1595050087_d652199267_PlaylistManager. Two callbacks end a track info
 * request. DetailsShower runs when tags arrive and TitleShower when only the title and URL are
 * known. Both clear the progress dialog, fill the screen's track fields and call updateDetails
 * before opening DIALOG_TRACK_INFO, so the dialog reads fields already filled.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;

/**
 * An audio player screen on its own playlist service and resources.
 */
public class Audioplayer_1595050087_d652199267 extends AudioPlayerActivity {
	public Audioplayer_1595050087_d652199267() {
		// The four arrays line up index by index, one entry per track; a shorter titles,
		// descriptions or types array yields "" for the missing tracks.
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
	TrackDetailsListener newTrackDetailsListener(final AudioItem item) {
		return new DetailsShower(this, item);
	}
	@Override
	Runnable newTrackInfoRunnable(final AudioItem item) {
		return new TitleShower(this, item);
	}
	/** Fills the track fields for one item from its details and shows the track info dialog. */
	static final class DetailsShower implements TrackDetailsListener {

		final AudioItem item;
		final Audioplayer_1595050087_d652199267 home;

		DetailsShower(Audioplayer_1595050087_d652199267 home, AudioItem item) {
			this.home = home;
			this.item = item;
		}

		@Override
		public final void onTrackDetails(TrackDetails trackDetails) {
			this.home.removeDialog(DIALOG_PROGRESS);
			this.home.hideProgress();
			this.home.trackTitle = this.item.title;
			// Null details still open the dialog, with empty artist, album and genre.
			if (trackDetails != null) {
				this.home.trackArtist = trackDetails.artist;
				this.home.trackAlbum = trackDetails.album;
				this.home.trackGenre = trackDetails.genre;
			} else {
				this.home.trackArtist = "";
				this.home.trackAlbum = "";
				this.home.trackGenre = "";
			}
			// The comment is cleared on both paths, since TrackDetails carries none.
			this.home.trackComment = "";
			this.home.trackPath = this.item.url;
			this.home.updateDetails();
			// trackInfoReady is set after updateDetails and before refreshControls, so the
			// controls redraw with the info already in place.
			this.home.trackInfoReady = true;
			this.home.refreshControls();
			this.home.showDialog(DIALOG_TRACK_INFO);
		}
	}
	/** Fills the track fields for one item with only its title and URL and shows the track info dialog. */
	static final class TitleShower implements Runnable {

		final AudioItem item;
		final Audioplayer_1595050087_d652199267 home;

		TitleShower(Audioplayer_1595050087_d652199267 home, AudioItem item) {
			this.home = home;
			this.item = item;
		}

		@Override
		public final void run() {
			this.home.removeDialog(DIALOG_PROGRESS);
			this.home.hideProgress();
			// Unlike DetailsShower, the controls are refreshed here before the fields change and
			// before trackInfoReady is set.
			this.home.refreshControls();
			this.home.trackTitle = this.item.title;
			this.home.trackArtist = "";
			this.home.trackAlbum = "";
			this.home.trackGenre = "";
			this.home.trackComment = "";
			this.home.trackPath = this.item.url;
			this.home.updateDetails();
			this.home.trackInfoReady = true;
			this.home.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
