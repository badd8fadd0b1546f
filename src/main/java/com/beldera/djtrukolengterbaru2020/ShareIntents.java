/*
 * Builds the share chooser and the store links the app opens. createShareIntent puts the app name
 * and its store link into a plain text message. extractId and resolveId turn a store sublink into
 * a link for the device maker's store, and openLink opens one link with another as fallback. The
 * device checks compare Build.MANUFACTURER ignoring case.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Share and store links, with the store that the device's maker ships.
 */
final class ShareIntents {
	private static final String SAMSUNG_APP_LINK = "samsungapps://ProductDetail/";
	private static final String SAMSUNG_WEB_LINK = "https://galaxystore.samsung.com/detail/";
	private ShareIntents() {
	}
	/**
	 * A chooser for a text that names the app and its store link.
	 */
	static Intent createShareIntent(final Context context) {
		final String link = "http://play.google.com/store/apps/" + context.getString(R.string.Googleplay_1595050087_7073170fc0_sublink);
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
				.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name), link));
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}
	static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
	static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
	/**
	 * The value of the id parameter of a store sublink such as "details?id=com.example", or "" when
	 * it has none.
	 */
	static String extractId(final String sublink) {
		// The dummy scheme and host only let Uri read the query: for "details?id=com.example" the
		// id parameter is "com.example", trimmed.
		final Uri uri = Uri.parse("x://x/" + sublink);
		final String id = uri.getQueryParameter("id");
		return id == null ? "" : id.trim();
	}
	/**
	 * The Samsung store's link for the sublink's id: the store app's when it is installed, else its
	 * web page; "" when no id can be extracted.
	 */
	static String resolveId(final Context context, final String sublink) {
		final String id = extractId(sublink);
		if(id.length() == 0) return "";
		final Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(SAMSUNG_APP_LINK + id));
		// resolveActivity tells whether any installed app handles the app link; when none does,
		// the web link is returned.
		return app.resolveActivity(context.getPackageManager()) != null ? SAMSUNG_APP_LINK + id : SAMSUNG_WEB_LINK + id;
	}
	/**
	 * Opens the first link, or the second when nothing handles the first.
	 */
	static void openLink(final Context context, final String link, final String fallbackLink) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		catch(final ActivityNotFoundException e) {
			// The fallback start is not guarded, so it throws ActivityNotFoundException when
			// nothing handles that link either.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
		}
	}
}
