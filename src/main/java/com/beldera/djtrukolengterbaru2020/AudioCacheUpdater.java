/*
 * Handles one action, SET_DOWNLOADED, which carries the cache file name, the item's key and the
 * downloaded file's path. It changes the map registered for that file when there is one, otherwise
 * a map loaded from the file, and then saves that map. All of this runs on the IntentService
 * worker thread while the service is in the foreground.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download finished for a cache other than the current one in that
 * cache's map and file, and broadcasts SAVED, CANCELLED or ERROR with the request's extras echoed.
 * It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.broadcast.";
	private volatile boolean cancelled;
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.enterForeground(this);
	}
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Any other action is dropped without a broadcast.
		if(!"com.beldera.djtrukolengterbaru2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		final String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.KEY");
		String result = "SAVED";
		if(cancelled) result = "CANCELLED";
		else try {
			// A map built here is never registered: it serves this one update and is discarded
			// after saving.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
				try {
					map.load(this, filename);
				}
				catch(final FileNotFoundException e) {
					// a cache with no file yet starts empty
				}
			}
			// Path, flag and status are set in this order. Only the path and the downloaded flag
			// reach the file, since save stores neither status nor progress. A freshly built map
			// has no status listener to notify.
			map.setPath(key, intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
		}
		catch(final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// putExtras copies every extra of the request into the broadcast, so listeners get the
		// file name, key and path back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
