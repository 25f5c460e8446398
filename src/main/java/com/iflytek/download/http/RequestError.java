package com.iflytek.download.http;

/**
 * An HTTP status (400 and up), or a download error code such as 801701 (bad request) or 801702
 * (network exception).
 */
public class RequestError extends Exception {

	private final int errorCode;

	/**
	 * errorCode may also be -2 for a cancelled request, or any non-zero code returned by onStart.
	 */
	public RequestError(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
