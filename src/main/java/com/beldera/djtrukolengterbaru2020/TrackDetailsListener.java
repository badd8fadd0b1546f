/*
 * Receives a track's tags once read, or null when none were had.
 */
package com.beldera.djtrukolengterbaru2020;

interface TrackDetailsListener {
	void onTrackDetails(TrackDetails trackDetails);
}
