/*
 * Keeps cache entries keyed by source URI in an access-ordered LinkedHashMap. Every get or put
 * moves its key to the newest end, and put trims from the oldest end down to capacity. Getters
 * return copies or an empty item and never add entries. Setters go through item(), which creates
 * the entry on first use and so can evict others. All map access holds the instance's monitor; the
 * status listener is called after it is released, and dropped files are removed by FileDeleteTask.
 * load and save convert to and from a JSON object with an items array.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by source URI, at most capacity of them: adding one more drops the least
 * recently used, and a downloaded file that is dropped is deleted and reported to deleteListener.
 * Status changes go to statusListener. The loader fills a map from its file and the saver and the
 * updater write it back.
 */
final class AudioCacheMap {
	interface DeleteResultListener {
		void onDeleteResult(String fromUri, String toPath, boolean result);
	}
	/** Holds nothing; the service replaces it with a map of its own. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Both listeners are volatile so that a listener set on one thread is seen by the thread that
	 * changes a status or finishes a delete. Each use reads the field once into a local, so a null
	 * set in between is never called.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteResultListener deleteListener;
	private final int capacity;
	/**
	 * Access order (the third argument true) makes iteration run from least to most recently used;
	 * put relies on this to evict the oldest first. get counts as a use, containsKey and iteration
	 * do not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	AudioCacheMap(final int capacity, final DeleteResultListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	/**
	 * Downloads go to the shared Music folder, in a folder named after the app's package.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), AudioCacheMap.class.getPackage().getName()).getPath();
	}
	synchronized boolean contains(final String fromUri) {
		return items.containsKey(fromUri);
	}
	synchronized CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// A missing key gives CacheItem.empty() instead of null and adds nothing, so the getters
		// built on this never evict. A present item goes out through copy() and becomes the most
		// recently used.
		return item == null ? CacheItem.empty() : item.copy();
	}
	synchronized CacheItem.Status getStatus(final String fromUri) {
		return getItem(fromUri).status;
	}
	void setStatus(final String fromUri, final CacheItem.Status status) {
		synchronized(this) {
			// Creates the entry when the key is new. The listener below then runs, on whichever
			// thread changed the status, only after the lock is released.
			item(fromUri).status = status;
		}
		final AudioCacheApi.StatusListener listener = statusListener;
		if(listener != null) listener.onStatusChanged(fromUri, status);
	}
	synchronized void setProgress(final String fromUri, final int progress) {
		item(fromUri).progress = progress;
	}
	/**
	 * The two updates are not atomic as a pair: another thread can see the new progress before the
	 * status changes.
	 */
	void setProgress(final String fromUri, final int progress, final CacheItem.Status status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}
	synchronized boolean isDownloaded(final String fromUri) {
		return getItem(fromUri).downloaded;
	}
	synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}
	synchronized String getPath(final String fromUri) {
		return getItem(fromUri).path;
	}
	synchronized void setPath(final String fromUri, final String path) {
		item(fromUri).path = path;
	}
	synchronized String getFileName(final String fromUri) {
		final String path = getPath(fromUri);
		// An empty path gives an empty name; otherwise only the last component is returned, e.g.
		// /x/Music/pkg/song.mp3 gives song.mp3.
		return path.length() == 0 ? "" : new File(path).getName();
	}
	/**
	 * A path in the cache directory named after the URI's last segment, with the URI's hash in
	 * front when another item already has that path.
	 */
	synchronized String createPath(final String fromUri) {
		final String segment = Uri.parse(fromUri).getLastPathSegment();
		final String name = segment == null || segment.length() == 0 ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
		String path = new File(getDirectory(), name).getPath();
		// When a different key already uses that path, the hex of the URI's hashCode and a dash go
		// in front of the name; the prefixed path is not checked again. Iterating does not change
		// the access order.
		for(final Map.Entry<String, CacheItem> entry : items.entrySet())
			if(!entry.getKey().equals(fromUri) && entry.getValue().path.equals(path))
				return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "-" + name).getPath();
		return path;
	}
	/**
	 * Takes in the other map's items that this map lacks, or that the other has downloaded and
	 * this has not.
	 */
	void merge(final AudioCacheMap other) {
		final Map<String, CacheItem> others;
		// The other map's items are copied under its own lock, and that lock is released before
		// this one is taken. The two monitors are never held together, so two maps merging into
		// each other cannot deadlock.
		synchronized(other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized(this) {
			for(final Map.Entry<String, CacheItem> entry : others.entrySet()) {
				final CacheItem mine = items.get(entry.getKey());
				// An item is taken when this map lacks the key, or when the other has it
				// downloaded and this one doesn't. For example, a local undownloaded entry is
				// replaced by the other's downloaded one. Items arrive oldest first, so their
				// relative recency is kept. Each item is copied and goes through put, so a merge
				// may evict older entries.
				if(mine == null || (!mine.downloaded && entry.getValue().downloaded)) put(entry.getKey(), entry.getValue().copy());
			}
		}
	}
	/** Reads the app's private cache file into this map; a missing file throws FileNotFoundException. */
	void load(final Context context, final String filename) throws IOException {
		try {
			// Only uri, path and downloaded are stored, so status and progress start as a new
			// CacheItem's defaults. A missing path reads as "" and a missing flag as false, but a
			// missing uri throws JSONException. Items are put in file order, which save writes
			// oldest first, so recency survives a reload.
			final JSONArray array = JsonFiles.read(context, filename).getJSONArray("items");
			synchronized(this) {
				for(int i = 0; i < array.length(); i++) {
					final JSONObject json = array.getJSONObject(i);
					final CacheItem item = new CacheItem();
					item.path = json.optString("path");
					item.downloaded = json.optBoolean("downloaded");
					put(json.getString("uri"), item);
				}
			}
		}
		catch(final JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle a single exception type
			// for a bad file.
			throw new IOException("Unreadable audio cache file " + filename, e);
		}
	}
	/** Writes each item's URI, path and whether it is downloaded to the app's private cache file. */
	void save(final Context context, final String filename) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			// The array is built under the lock but the file is written after the lock is
			// released, so disk I/O does not block other threads using the map.
			synchronized(this) {
				for(final Map.Entry<String, CacheItem> entry : items.entrySet())
					array.put(new JSONObject().put("uri", entry.getKey()).put("path", entry.getValue().path).put("downloaded", entry.getValue().downloaded));
			}
			JsonFiles.write(context, filename, new JSONObject().put("items", array));
		}
		catch(final JSONException e) {
			throw new IOException("Unwritable audio cache file " + filename, e);
		}
	}
	/**
	 * Callers hold the lock. Creating a missing entry goes through put and may evict other
	 * entries.
	 */
	private CacheItem item(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if(item == null) put(fromUri, item = new CacheItem());
		return item;
	}
	private void put(final String fromUri, final CacheItem item) {
		items.put(fromUri, item);
		final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		// Walks from the oldest entry while the size exceeds capacity, skipping the key just put
		// so that it is never evicted. For example, with capacity 2 and entries A and B, putting C
		// removes A.
		while(items.size() > capacity && eldest.hasNext()) {
			final Map.Entry<String, CacheItem> dropped = eldest.next();
			if(dropped.getKey().equals(fromUri)) continue;
			eldest.remove();
			final String path = dropped.getValue().path;
			// Only a dropped item that was downloaded and has a path gets its file deleted. The
			// delete listener is read when the task reports, not when the item is dropped.
			if(dropped.getValue().downloaded && path.length() > 0) new FileDeleteTask(result -> {
				final DeleteResultListener listener = deleteListener;
				if(listener != null) listener.onDeleteResult(dropped.getKey(), path, result);
			}).execute(path);
		}
	}
}
