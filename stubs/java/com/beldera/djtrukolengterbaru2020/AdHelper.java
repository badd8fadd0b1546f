/*
 * Static ad hooks whose bodies are empty, so calling them has no effect.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service, which is not rebuilt here: it shows no ad and leaves the
 * banner slot empty.
 */
final class AdHelper {
	private AdHelper() {
	}
	static void showBanner(final Activity activity, final LinearLayout bannerLayout) {
	}
	static void onActivityCreated() {
	}
}
