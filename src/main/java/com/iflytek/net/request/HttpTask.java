/*
 * Posts form, multipart or raw byte bodies asynchronously: each post method wraps its body in an
 * HttpRequest, and send hands it to a pool thread. There execute reads the body, opens the
 * connection with one timeout for both connect and read, and reports through the listener.
 * Callbacks run in order: onResponseStart once a status arrives, then onResult or onError, and
 * onRequestEnd last. Request ids come from one counter shared by all tasks.
 */
package com.iflytek.net.request;

import com.iflytek.http.core.MultipartBoundary;
import com.iflytek.http.listener.HttpEventListener;
import com.iflytek.thread.ThreadUtils;
import com.iflytek.util.io.FileUtils;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One asynchronous HTTP POST. The post* methods return at once; the answer comes to the listener
 * on a pool thread, as onResult (2xx) or onError (other status, or -1 when no answer came).
 */
public class HttpTask {

	private static final AtomicLong ids = new AtomicLong();

	/**
	 * Ids start at 1 and are unique within the process, because every task draws from the shared
	 * counter.
	 */
	private final long requestId = ids.incrementAndGet();
	private final int timeoutSeconds;
	private HttpEventListener listener;

	public HttpTask(int timeoutSeconds, HttpEventListener listener) {
		this.timeoutSeconds = timeoutSeconds;
		this.listener = listener;
	}

	public long getRequestId() {
		return requestId;
	}

	public void setListener(HttpEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Posts appId and params as a form.
	 */
	public void postParams(String url, String appId, Map<String, String> params) {
		// appid always goes first, then params in map iteration order; appId "a b" with {k: "v"}
		// gives appid=a+b&k=v.
		final StringBuilder form = new StringBuilder("appid=").append(encode(appId));
		for (Map.Entry<String, String> entry : params.entrySet()) {
			form.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		send(new HttpRequest(url, "application/x-www-form-urlencoded", new BodyReader() {
			@Override
			public byte[] read() {
				// The form is already percent-encoded ASCII, so the default charset yields the
				// same bytes.
				return form.toString().getBytes();
			}
		}));
	}

	/**
	 * Posts a multipart/form-data body written with {@link MultipartBoundary#BOUNDARY}.
	 */
	public void postBody(String url, BodyReader reader) {
		// the body's delimiter lines are "-----" + BOUNDARY, that is "--" + this boundary
		send(new HttpRequest(url, "multipart/form-data; boundary=---" + MultipartBoundary.BOUNDARY, reader));
	}

	public void postBytes(String url, final byte[] body) {
		send(new HttpRequest(url, "application/octet-stream", new BodyReader() {
			@Override
			public byte[] read() {
				return body;
			}
		}));
	}

	private static String encode(String value) {
		try {
			// A null key or value is sent as an empty string.
			return URLEncoder.encode(value == null ? "" : value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void send(final HttpRequest request) {
		ThreadUtils.executeTask(new Runnable() {
			@Override
			public void run() {
				execute(request);
			}
		}, true);
	}

	private void execute(HttpRequest request) {
		// The listener is read once, so a setListener call during the request affects only later
		// requests.
		HttpEventListener l = listener;
		int status = -1;
		String error = null;
		byte[] result = null;
		HttpURLConnection conn = null;
		try {
			// The body is built here on the pool thread, not when the post method was called.
			byte[] body = request.body.read();
			if (body == null)
				throw new IllegalStateException("no request body");
			conn = (HttpURLConnection) new URL(request.url).openConnection();
			conn.setConnectTimeout(timeoutSeconds * 1000);
			conn.setReadTimeout(timeoutSeconds * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", request.contentType);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			status = conn.getResponseCode();
			l.onResponseStart(request);
			// Only a 2xx body is read; any other status keeps its reason phrase as the error text.
			if (status / 100 == 2) {
				result = FileUtils.readStream(conn.getInputStream());
			} else {
				error = conn.getResponseMessage();
			}
		} catch (Exception e) {
			// Any exception, even one after a status came back, is reported as -1 with the
			// exception's text.
			status = -1;
			error = e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (result != null)
			l.onResult(result, request);
		else
			l.onError(status, error, request);
		// Sent last, after onResult or onError.
		l.onRequestEnd(request);
	}
}
