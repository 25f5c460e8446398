package com.iflytek.download.http.request;

import com.iflytek.download.http.Listeners;
import com.iflytek.download.http.RequestError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * A GET of one URL whose body is streamed to a ProgressCallback. Subclasses give the headers and
 * the offset the caller already holds.
 */
public class HttpRequest {

	private final String url;
	private final Listeners.ResponseListener<String> responseListener;
	private final Listeners.ErrorListener errorListener;
	private Listeners.ProgressCallback progressCallback;
	/**
	 * volatile so a flag set on another thread is seen by the read loop.
	 */
	private volatile boolean cancelled;

	public HttpRequest(String url, Listeners.ResponseListener<String> responseListener,
			Listeners.ErrorListener errorListener) {
		this.url = url;
		this.responseListener = responseListener;
		this.errorListener = errorListener;
	}

	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	public String getBodyContentType() {
		return null;
	}

	/**
	 * Bytes the caller already has; a Range request answered 200 skips them.
	 */
	public long getStartPosition() {
		return 0;
	}

	public void setProgressCallback(Listeners.ProgressCallback callback) {
		this.progressCallback = callback;
	}

	/**
	 * Only flags the request: the transfer stops at its next step without touching the
	 * connection from the cancelling thread, which would wait for a blocked read.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Runs the request on the calling thread; a cancelled request ends with error -2. The total
	 * length given to onStart is the whole file's: the Content-Range total of a 206, else the
	 * Content-Length of a 200, whose first getStartPosition() bytes are skipped.
	 */
	public void perform() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			for (Map.Entry<String, String> header : getHeaders().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Checked before getResponseCode, which is what opens the connection.
			if (cancelled) {
				fail(-2, "cancelled");
				return;
			}
			int status = conn.getResponseCode();
			if (status >= 400) {
				fail(status, conn.getResponseMessage());
				return;
			}
			long start = getStartPosition();
			// -1 when the response has no Content-Length.
			long length = conn.getContentLengthLong();
			long skip = 0;
			long total;
			if (status == HttpURLConnection.HTTP_PARTIAL) {
				// Example: start 1000 and "bytes 1000-4999/5000" give a total of 5000. Without a
				// usable total, start + length is used.
				total = parseRangeTotal(conn.getHeaderField("Content-Range"), start + length);
			} else {
				// A 200 means the whole file came back. Its first start bytes are dropped and its
				// length is the total.
				skip = start;
				total = length;
			}
			if (progressCallback != null) {
				int error = progressCallback.onStart(total, conn.getContentType(),
						conn.getURL().toString(), conn.getHeaderField("ETag"),
						conn.getHeaderField("Content-Disposition"), url);
				if (error != 0) {
					fail(error, null);
					return;
				}
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int read;
			// cancelled is seen only after a read returns, and that last chunk is discarded.
			while ((read = in.read(buffer)) != -1 && !cancelled) {
				// Example: with skip 1000 and 8192-byte reads, the first read drops 1000 bytes and
				// passes 7192; skip is then 0.
				int offset = (int) Math.min(skip, read);
				skip -= offset;
				if (read > offset && progressCallback != null) {
					if (offset > 0) {
						// Moves the kept bytes to the front, so onData always receives data
						// starting at index 0.
						System.arraycopy(buffer, offset, buffer, 0, read - offset);
					}
					progressCallback.onData(buffer, read - offset);
				}
			}
			in.close();
			if (cancelled) {
				fail(-2, "cancelled");
			} else if (responseListener != null) {
				responseListener.onResponse(url, conn.getContentType());
			}
		} catch (MalformedURLException e) {
			fail(801701, e.getMessage());
		} catch (IOException | IllegalArgumentException e) {
			// Once cancelled, an I/O failure is reported as -2, not as a network error.
			fail(cancelled ? -2 : 801702, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static long parseRangeTotal(String contentRange, long fallback) {
		if (contentRange != null) {
			int slash = contentRange.lastIndexOf('/');
			if (slash >= 0 && !contentRange.endsWith("*")) {
				try {
					return Long.parseLong(contentRange.substring(slash + 1).trim());
				} catch (NumberFormatException ignored) {
				}
			}
		}
		return fallback;
	}

	private void fail(int code, String message) {
		if (errorListener != null) {
			errorListener.onErrorResponse(new RequestError(code, message));
		}
	}
}
