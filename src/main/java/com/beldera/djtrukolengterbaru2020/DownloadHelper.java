/*
 * Streams one URI to a file under the control of a ProgressCallback. The callback picks the buffer
 * size, learns the total length, and can stop the copy after any report. The answer's status code
 * and MIME type are checked before the file is opened. The body is then copied in full buffers,
 * each written and reported before the next read.
 */
package com.beldera.djtrukolengterbaru2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URI to a file, reporting the total and the progress.
 */
final class DownloadHelper {
	interface ProgressCallback {
		int getBufferSize();
		/** Called after each full buffer and at the end; true stops the download. */
		boolean reportProgress(long progressBytes);
		void setTotalBytes(long totalBytes);
	}
	private DownloadHelper() {
	}
	/**
	 * Writes the answer to toFile. An error answer, or one whose MIME type is listed as
	 * unacceptable, throws IOException and writes nothing; a download that is stopped or fails
	 * midway leaves no file.
	 */
	static void download(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException {
		final URLConnection connection = new URL(fromUri).openConnection();
		if(acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
		try {
			if(connection instanceof HttpURLConnection) {
				final int code = ((HttpURLConnection) connection).getResponseCode();
				if(code >= 400) throw new IOException("HTTP " + code + " for " + fromUri);
			}
			final String contentType = connection.getContentType();
			// Only the part before any parameter counts, trimmed and lowercased: "text/html;
			// charset=utf-8" becomes "text/html", so the list must hold bare lowercase types; a
			// missing header becomes "".
			final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
			// getContentLengthLong gives -1 when the length is unknown, and that -1 is passed on
			// unchanged.
			callback.setTotalBytes(connection.getContentLengthLong());
			final File parent = toFile.getAbsoluteFile().getParentFile();
			if(parent != null) parent.mkdirs();
			boolean complete = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[callback.getBufferSize()];
				long progress = 0;
				int filled = 0;
				for(int n; (n = in.read(buffer, filled, buffer.length - filled)) >= 0; ) {
					filled += n;
					// Partial reads pile up without a report: with an 8192-byte buffer, reads of
					// 5000 and 3192 bytes give one write and one report, at 8192.
					if(filled < buffer.length) continue;
					out.write(buffer, 0, filled);
					progress += filled;
					filled = 0;
					if(callback.reportProgress(progress)) return;
				}
				out.write(buffer, 0, filled);
				// The last partial buffer is reported too; returning true here still counts as a
				// stop, so the finished file is deleted.
				complete = !callback.reportProgress(progress + filled);
			}
			finally {
				if(!complete) toFile.delete();
			}
		}
		finally {
			if(connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
		}
	}
}
