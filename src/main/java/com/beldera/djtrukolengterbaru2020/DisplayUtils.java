/*
 * Reads the display's configuration: whether the smallest width reaches the tablet threshold, and
 * the current width in pixels, which follows rotation.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;

final class DisplayUtils {
	private DisplayUtils() {
	}
	/**
	 * A tablet is a screen at least 600dp wide in its shortest direction.
	 */
	static boolean isTablet(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
	static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
