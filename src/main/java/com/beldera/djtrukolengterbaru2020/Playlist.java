/*
 * Models a playlist and two ways to produce one. PlaylistStore reads or writes it as a JSON file,
 * and PlaylistBuilder assembles it from parallel resource arrays. Both move through the same
 * states: QUEUED until a run starts, then RUNNING, and DONE on success. A cancel set from another
 * thread is seen because state is volatile, and it is never overwritten by DONE. Every built or
 * read playlist has an unmodifiable track list.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 */
class Playlist {
	final String id;
	final String title;
	String description;
	String imageUrl;
	String author;
	String category;
	final List<AudioItem> tracks;
	Playlist(final String id, final String title) {
		this(id, title, Collections.<AudioItem>emptyList());
	}
	private Playlist(final String id, final String title, final List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		// Wraps without copying; both callers pass a list of their own, so nothing else can change
		// the tracks afterwards.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Reads or writes one playlist as a JSON file in the app's private files, stamped with the time
	 * of writing. A store starts QUEUED; the services cancel it by setting its state.
	 */
	static final class PlaylistStore {
		enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }
		volatile State state = State.QUEUED;
		/** Milliseconds since the epoch at which the file was written. */
		long timestamp;
		private Playlist playlist;
		/** Made empty, to read a file. */
		PlaylistStore() {
		}
		/** Made with the playlist to write. */
		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}
		boolean isQueued() {
			return state == State.QUEUED;
		}
		boolean isRunning() {
			return state == State.RUNNING;
		}
		boolean isCancelled() {
			return state == State.CANCELLED;
		}
		boolean isFailed() {
			return state == State.FAILED;
		}
		/**
		 * Reads the named file; a missing file throws FileNotFoundException, an unreadable one
		 * IOException. A cancelled store reads nothing.
		 */
		void load(final Context context, final String filename) throws IOException {
			if(!start()) return;
			try {
				final JSONObject json = JsonFiles.read(context, filename);
				// id, title, tracks and timestamp are required and throw JSONException when
				// missing, which load turns into FAILED and an IOException; the four metadata
				// fields fall back to null.
				final Playlist read = new Playlist(json.getString("id"), json.getString("title"), readTracks(json.getJSONArray("tracks")));
				read.description = json.optString("description", null);
				read.imageUrl = json.optString("imageUrl", null);
				read.author = json.optString("author", null);
				read.category = json.optString("category", null);
				timestamp = json.getLong("timestamp");
				playlist = read;
				// A cancel made during the read survives finish, but playlist and timestamp are
				// already set by then.
				finish();
			}
			catch(final JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			catch(final IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
		/** The playlist that was read, or that was given to write. */
		Playlist toPlaylist(final Context context) {
			// Null on an empty store whose load failed, was cancelled or never ran; the context is
			// not used.
			return playlist;
		}
		/** Writes the playlist to the named file, stamped with the time of writing. */
		void save(final Context context, final String filename) throws IOException {
			if(!start()) return;
			try {
				timestamp = System.currentTimeMillis();
				// JSONObject.put removes a key whose value is null, so null metadata is left out
				// of the file and load reads it back as null.
				final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("author", playlist.author).put("category", playlist.category);
				final JSONArray tracks = new JSONArray();
				for(final AudioItem track : playlist.tracks) tracks.put(new JSONObject().put("title", track.title)
						.put("description", track.description).put("trackType", track.trackType).put("url", track.url).put("path", track.path));
				json.put("tracks", tracks);
				JsonFiles.write(context, filename, json);
				finish();
			}
			catch(final JSONException e) {
				state = State.FAILED;
				throw new IOException("Unwritable playlist " + playlist.id, e);
			}
			catch(final IOException e) {
				state = State.FAILED;
				throw e;
			}
		}
		private boolean start() {
			// A cancel made before the run starts wins: the call returns without touching the
			// file, and the state stays CANCELLED.
			if(state == State.CANCELLED) return false;
			state = State.RUNNING;
			return true;
		}
		private void finish() {
			if(state != State.CANCELLED) state = State.DONE;
		}
		private static List<AudioItem> readTracks(final JSONArray array) throws JSONException {
			final List<AudioItem> tracks = new ArrayList<>();
			for(int i = 0; i < array.length(); i++) {
				final JSONObject track = array.getJSONObject(i);
				// optString gives "" for a missing field, so a track lacking a url reads back with
				// url "" instead of failing the load.
				tracks.add(new AudioItem(track.optString("title"), track.optString("description"), track.optString("trackType"), track.optString("url"), track.optString("path")));
			}
			return tracks;
		}
	}

	/**
	 * Builds a playlist with the template's id, title and metadata and one track per file. It is
	 * QUEUED until build() runs; cancel() stops it between tracks.
	 */
	static final class PlaylistBuilder {
		String description;
		String imageUrl;
		String author;
		String category;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistStore.State state = PlaylistStore.State.QUEUED;
		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}
		/** Adds a track per file, with the title, description and type at the same index, or "". */
		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
			// Cancellation is checked before each track, so a cancel midway keeps the tracks added
			// so far.
			for(int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(at(titles, i), at(descriptions, i), at(trackTypes, i), files[i], files[i]));
			return this;
		}
		/** The playlist, or null when the builder was cancelled. */
		Playlist build() {
			if(isCancelled()) return null;
			state = PlaylistStore.State.RUNNING;
			// Copies the tracks, so later addTracks calls cannot change a playlist already built.
			final Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.category = category;
			// Checked again because cancel may come from another thread while the playlist is
			// built; a late cancel still yields null.
			if(isCancelled()) return null;
			state = PlaylistStore.State.DONE;
			return playlist;
		}
		void cancel() {
			state = PlaylistStore.State.CANCELLED;
		}
		boolean isCancelled() {
			return state == PlaylistStore.State.CANCELLED;
		}
		boolean isRunning() {
			return state == PlaylistStore.State.RUNNING;
		}
		boolean isQueued() {
			return state == PlaylistStore.State.QUEUED;
		}
		private static String at(final String[] values, final int i) {
			return i < values.length ? values[i] : "";
		}
	}
}
