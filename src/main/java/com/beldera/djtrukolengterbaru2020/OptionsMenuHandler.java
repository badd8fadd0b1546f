/*
 * Handles the action bar's Up item by finishing the screen; callers try it first and handle the
 * item themselves when it returns false.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu items that a screen does not handle itself.
 */
final class OptionsMenuHandler {
	private OptionsMenuHandler() {
	}
	/**
	 * Up finishes the screen; any other item is left to the caller.
	 */
	static boolean handleItemSelected(final Activity activity, final MenuItem item) {
		if(item.getItemId() != android.R.id.home) return false;
		activity.finish();
		return true;
	}
}
