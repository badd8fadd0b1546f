package com.beldera.djtrukolengterbaru2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the main thread and reports them on it: onTrackInfo with the details,
 * or with null when the track has no tags or they cannot be had; in that last case onError comes
 * first, with ERROR_NO_SOURCE or ERROR_UNREADABLE.
 */
final class TrackInfoTask extends AsyncTask<Void, Void, TrackDetails> {
	interface Callback {
		void onTrackInfo(TrackDetails trackDetails);
		void onError(String errorMessage, int errorCode);
	}
	static final int ERROR_UNREADABLE = -1;
	static final int ERROR_NO_SOURCE = -3;
	private final String source;
	private final Callback callback;
	private String errorMessage;
	private int errorCode;
	/** source: the cached file's path, or the track's URL. */
	TrackInfoTask(final String source, final Callback callback) {
		this.source = source;
		this.callback = callback;
	}
	@Override
	protected TrackDetails doInBackground(final Void... nothing) {
		if(source == null || source.length() == 0) {
			errorCode = ERROR_NO_SOURCE;
			errorMessage = "The track has no path or URL";
			return null;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The setDataSource form that takes a header map is the one that accepts a network
			// URL; the plain form expects a local path.
			if(source.startsWith("http://") || source.startsWith("https://")) retriever.setDataSource(source, new HashMap<String, String>());
			else retriever.setDataSource(source);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// A readable track with none of the three tags gives null without an error, so
			// onTrackInfo gets null and onError is not called.
			if(artist == null && album == null && genre == null) return null;
			return new TrackDetails(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
		}
		catch(final RuntimeException e) {
			errorCode = ERROR_UNREADABLE;
			errorMessage = "Unable to read " + source + ": " + e.getMessage();
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch(final IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onPostExecute(final TrackDetails trackDetails) {
		// errorCode stays 0 unless a failure set it, and both error codes are negative, so 0 means
		// no error.
		if(errorCode != 0) callback.onError(errorMessage, errorCode);
		callback.onTrackInfo(trackDetails);
	}
}
