/*
 * Reads and writes one whole JSONObject as UTF-8 text in a named private file of the context.
 */
package com.beldera.djtrukolengterbaru2020;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * JSON files in the app's private files, as the playlist store and the audio cache keep them.
 */
final class JsonFiles {
	private JsonFiles() {
	}
	/** A missing file throws FileNotFoundException. */
	static JSONObject read(final Context context, final String filename) throws IOException, JSONException {
		try(InputStream in = context.openFileInput(filename)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			// The whole file is gathered before parsing, so a truncated file surfaces as a
			// JSONException rather than a partial object.
			for(int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
	}
	static void write(final Context context, final String filename, final JSONObject json) throws IOException {
		// MODE_PRIVATE replaces any existing content instead of appending, so each write leaves
		// exactly one JSON object.
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
