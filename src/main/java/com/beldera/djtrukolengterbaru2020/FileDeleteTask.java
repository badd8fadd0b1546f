/*
 * Deletes each given path on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.beldera.djtrukolengterbaru2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onResult(boolean result);
	}
	private final FileDeleteCallback callback;
	FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for(final String path : paths) {
			final File file = new File(path);
			// A file already absent counts as deleted; one failure makes the result false without
			// stopping the rest, and no paths at all gives true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}
	@Override
	protected void onPostExecute(final Boolean result) {
		callback.onResult(result);
	}
}
