/*
 * Serves one in-memory body over HTTP on a fixed loopback port for the download tests. It records
 * each request's headers so tests can check what a resumed or restarted download asked for.
 */
package com.iflytek.download;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * Test HTTP server on 127.0.0.1: GET /file/<name> serves 'size' bytes with an ETag and a quoted
 * Content-Disposition filename "<name>.bin", honours "Range: bytes=n-" (206) and If-Match (412),
 * and sends the body slowly while delayMs > 0. Other paths answer 404. Request headers are kept.
 */
public class LocalFileServer extends NanoHTTPD {
	/**
	 * Fixed, so URLs can be built without an instance. Only one server can hold it at a time, so
	 * each test stops its server before the next one starts.
	 */
	public static final int PORT = 18641;
	public static final String ETAG = "\"v1\"";

	/**
	 * Headers of every request in arrival order, keyed by lowercase names as the tests read them.
	 * They are written by server threads and read by tests, hence copy-on-write.
	 */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	public final byte[] body;
	/**
	 * volatile because tests change it while server threads are sending the body.
	 */
	public volatile int delayMs;

	public LocalFileServer(int size) throws IOException {
		super("127.0.0.1", PORT);
		body = new byte[size];
		for (int i = 0; i < size; i++) {
			// Deterministic content, so a downloaded file can be compared byte for byte with body.
			body[i] = (byte) (i * 31 + i / 251);
		}
		// Started with daemon threads, so a server that is left running cannot keep the JVM alive.
		start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	public String url(String name) {
		// The query string is not part of getUri, so serve still takes the bare name after /file/.
		return "http://127.0.0.1:" + PORT + "/file/" + name + "?token=t";
	}

	@Override
	public Response serve(IHTTPSession session) {
		requests.add(session.getHeaders());
		String uri = session.getUri();
		if (!uri.startsWith("/file/")) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}
		String ifMatch = session.getHeaders().get("if-match");
		if (ifMatch != null && !ifMatch.equals(ETAG)) {
			return newFixedLengthResponse(Response.Status.PRECONDITION_FAILED, MIME_PLAINTEXT, "changed");
		}
		String range = session.getHeaders().get("range");
		// A header of bytes=500- gives from = 500. Any end value in the range is dropped, and the
		// rest of the body is always sent.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		InputStream in = new ByteArrayInputStream(body, from, body.length - from) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				if (delayMs > 0) {
					try {
						Thread.sleep(delayMs);
					} catch (InterruptedException ignored) {
					}
					// Capping each read at 1024 bytes makes the delay apply per KB: at delayMs 20
					// the 200,000-byte body needs about 196 reads, roughly four seconds.
					len = Math.min(len, 1024);
				}
				return super.read(b, off, len);
			}
		};
		Response response = newFixedLengthResponse(from > 0 ? Response.Status.PARTIAL_CONTENT
				: Response.Status.OK, "application/octet-stream", in, body.length - from);
		if (from > 0) {
			// For a 200,000-byte body and from = 500, this yields bytes 500-199999/200000.
			response.addHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		response.addHeader("ETag", ETAG);
		// substring(6) drops the /file/ prefix, so /file/report yields the file name report.bin.
		response.addHeader("Content-Disposition", "attachment; filename=\"" + uri.substring(6) + ".bin\"");
		return response;
	}
}
