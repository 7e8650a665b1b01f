/*
 * Static helpers: openConnection configures a request, isUnacceptableContentType checks a
 * response's type against a list, and download streams the body into a file in buffer-sized chunks
 * while a listener tracks the transfer and may stop it. download always disconnects, and it
 * removes the file unless the copy ran to the end.
 */
package com.ixlerel.dev21822.app872507;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and copies a response body into a file.
 */
public class HttpHelper {

	/**
	 * Told the total size first, then asked for the buffer size, then given the bytes copied so
	 * far after each buffer. onProgress returns true to cancel the transfer.
	 */
	public interface TransferListener {
		void setTotalBytes(long totalBytes);

		int bufferSize();

		boolean onProgress(long transferredBytes);
	}

	private HttpHelper() {
	}

	/**
	 * Returns null when the URL is not an HTTP one. A non-null userAgent replaces the default.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// file: or jar: URLs give other connection types; https still passes, because its
		// connection extends HttpURLConnection.
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return (HttpURLConnection) connection;
	}

	/**
	 * True if the response's content type, parameters aside, is one of the given types.
	 */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// For example, "Text/HTML; charset=UTF-8" becomes "text/html" before the list is checked.
		contentType = contentType.split(";")[0].trim().toLowerCase();
		for (String type : types) {
			if (contentType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body into the file and returns the number of bytes copied. An unknown length is
	 * reported as a total of 0. After a cancel or an error no file is left behind.
	 */
	public static long download(HttpURLConnection connection, File toFile, TransferListener listener) throws IOException {
		long total = 0;
		boolean complete = false;
		try {
			InputStream in = connection.getInputStream();
			// getContentLength is -1 when the length is unknown, hence the clamp.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			byte[] buffer = new byte[listener.bufferSize()];
			OutputStream out = new FileOutputStream(toFile);
			try {
				int count = 0;
				boolean end = false;
				while (!end) {
					// The buffer is filled before progress is reported, so a report comes once
					// per buffer and once at the end.
					int read = in.read(buffer, count, buffer.length - count);
					if (read < 0) {
						end = true;
					} else {
						count += read;
					}
					// With an 8192-byte buffer and a 20000-byte body, progress is reported at
					// 8192, 16384 and 20000.
					if (count == buffer.length || (end && count > 0)) {
						out.write(buffer, 0, count);
						total += count;
						count = 0;
						if (listener.onProgress(total)) {
							// A cancel returns before complete is set, so the outer finally
							// deletes the partial file, yet the returned count still gives the
							// bytes written.
							return total;
						}
					}
				}
				complete = true;
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// This runs on every path, including an error status, where getInputStream throws
			// before the file is opened.
			connection.disconnect();
			if (!complete) {
				toFile.delete();
			}
		}
		return total;
	}
}
