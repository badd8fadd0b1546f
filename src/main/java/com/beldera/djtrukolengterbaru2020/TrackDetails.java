/*
 * Holds three tag strings that TrackInfoTask fills with "" for any missing tag, and that
 * DetailsShower copies into the player's fields.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * A track's tags: its artist, album and genre, each "" when the track lacks it.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String genre;
	TrackDetails(final String artist, final String album, final String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
