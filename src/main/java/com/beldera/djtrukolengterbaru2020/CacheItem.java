/*
 * Holds one URI's cache state, starting READY with path "". copy returns a separate item, so
 * changing it leaves the original untouched.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * What the audio cache knows of one source URI.
 */
final class CacheItem {
	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	Status status = Status.READY;
	int progress;
	String path = "";
	boolean downloaded;
	/** An item for a URI that the cache does not hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
	CacheItem copy() {
		final CacheItem copy = new CacheItem();
		copy.status = status;
		copy.progress = progress;
		copy.path = path;
		copy.downloaded = downloaded;
		return copy;
	}
}
