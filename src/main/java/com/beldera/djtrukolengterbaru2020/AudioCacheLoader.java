/*
 * Runs on the IntentService worker thread, one request at a time. Each request names a cache file,
 * which is read into a fresh AudioCacheMap sized by AudioCacheService.getCacheSize. The map is
 * then registered with AudioCacheService, or merged into the map already registered there. The
 * outcome goes out as a local broadcast whose action is PREFIX plus the result word, so listeners
 * filter on the full action.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, registering one when none is, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.beldera.djtrukolengterbaru2020.AudioCacheLoader.broadcast.";
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile; once it
	 * is set, remaining requests only report CANCELLED.
	 */
	private volatile boolean cancelled;
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
		String result = "LOADED";
		if(cancelled) result = "CANCELLED";
		else try {
			// Reading into a separate map keeps a partial or failed read from touching the
			// registered map.
			final AudioCacheMap read = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
			read.load(this, filename);
			final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
			// With no map registered, the read map becomes the registered one; otherwise merge
			// adds only items that are new or newly downloaded.
			if(registered == null) AudioCacheService.putCacheMap(filename, read);
			else registered.merge(read);
		}
		catch(final FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch(final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename)
				.putExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.beldera.djtrukolengterbaru2020.extra.MERGE_AND_DELETE", false)));
	}
}
