/*
 * An immutable value for one playlist track. The player shows title and description, and uses url
 * both as the cache key and as the source to play when no cached file exists.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * One track of a playlist. url is where the track is fetched from and path where it is played
 * from; a track built from a playlist's arrays has its file entry in both.
 */
class AudioItem {
	final String title;
	final String description;
	final String trackType;
	final String url;
	final String path;
	AudioItem(final String title, final String description, final String trackType, final String url, final String path) {
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.url = url;
		this.path = path;
	}
}
