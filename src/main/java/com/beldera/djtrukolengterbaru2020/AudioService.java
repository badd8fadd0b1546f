package com.beldera.djtrukolengterbaru2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The players' playback service. It keeps the playlist that it plays from, replaced when the
 * playlist services load or expand one.
 */
public class AudioService extends Service {
	static volatile Playlist playlist;
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
