package com.iflytek.download.http;

/**
 * Callbacks of an HttpRequest.
 */
public class Listeners {

	/**
	 * Called once the response headers are in, then with each piece of the body. A non-zero
	 * result of onStart aborts the request with that error code.
	 */
	public interface ProgressCallback {
		int onStart(long totalLen, String mimeType, String url, String etag,
				String contentDisposition, String rawUrl);

		/**
		 * data is a buffer reused between calls. Only the first length bytes are valid, and they
		 * are overwritten by the next read, so copy them if kept.
		 */
		void onData(byte[] data, int length);
	}

	/**
	 * Called once the whole body has been read.
	 */
	public interface ResponseListener<T> {
		/**
		 * HttpRequest passes its original url as response and the Content-Type as ext.
		 */
		void onResponse(T response, String ext);
	}

	public interface ErrorListener {
		void onErrorResponse(RequestError error);
	}
}
