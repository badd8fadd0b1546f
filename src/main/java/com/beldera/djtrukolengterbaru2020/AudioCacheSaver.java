/*
 * Each request is handled in turn on the IntentService worker thread. It looks up the map that
 * AudioCacheService registered under the given file name and writes it with AudioCacheMap.save.
 * onCreate enters the foreground before any request runs, through enterForeground, which
 * AudioCacheUpdater also calls. Results are local broadcasts whose action is PREFIX plus SAVED,
 * CANCELLED or ERROR.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, and broadcasts SAVED,
 * CANCELLED or ERROR with FILENAME. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.beldera.djtrukolengterbaru2020.AudioCacheSaver.broadcast.";
	private volatile boolean cancelled;
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	/** Enters the foreground on the audio cache's channel, as startForegroundService requires. */
	static void enterForeground(final Service service) {
		// The notification id is a resource id and the channel id is audio_cache; on Android
		// versions with notification channels, that channel has to exist before startForeground is
		// called.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}
	@Override
	public void onCreate() {
		super.onCreate();
		enterForeground(this);
	}
	@Override
	public void onDestroy() {
		// Read on the worker thread, so requests still queued when the service is destroyed report
		// CANCELLED instead of writing.
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if(cancelled) result = "CANCELLED";
		else if(map == null) result = "ERROR";
		else try {
			map.save(this, filename);
		}
		catch(final IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.beldera.djtrukolengterbaru2020.extra.FILENAME", filename));
	}
}
