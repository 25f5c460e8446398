package com.iflytek.net.request;

/**
 * Supplies a request body when the request is sent; null means it could not be built.
 */
public interface BodyReader {

	/**
	 * Called on the pool thread at send time; null ends the request in onError(-1).
	 */
	byte[] read();
}
