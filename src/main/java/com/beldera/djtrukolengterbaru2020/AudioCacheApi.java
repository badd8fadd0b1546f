/*
 * Declares what AudioPlayerActivity gets from the AudioCacheService binder: choosing a cache file,
 * starting, deleting and cancelling downloads by source URI, and reading or setting an item's
 * status, path and download flag.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * What a bound caller may ask of the audio cache.
 */
interface AudioCacheApi {
	interface StatusListener {
		/**
		 * Receives the item's key and its new status on each change.
		 */
		void onStatusChanged(String filename, CacheItem.Status status);
	}
	String getCacheDirectory();
	/** Uses the named cache file from now on, loading it when it is not yet in memory. */
	void switchCache(String filename);
	boolean download(String fromUri);
	boolean deleteDownload(String fromUri);
	void cancelDownload(String fromUri);
	CacheItem getItem(String fromUri);
	void setStatus(String fromUri, CacheItem.Status status);
	boolean hasItem(String fromUri);
	boolean isDownloaded(String fromUri);
	String getPath(String fromUri);
	String getFileName(String fromUri);
	/** Folds the named old cache into the current one and deletes its file. */
	void mergeCache(String filename);
}
