/*
 * Lists the states of loading, expanding and saving a playlist, each phase with its running,
 * success and error values.
 */
package com.beldera.djtrukolengterbaru2020;

/**
 * Steps and outcomes of the playlist services, kept by name in their shared preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
