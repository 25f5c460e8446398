package com.iflytek.http.listener;

import com.iflytek.http.core.HttpMessage;
import com.iflytek.net.request.HttpRequest;

/**
 * Events of one asynchronous request; it ends in exactly one of onResult or onError.
 */
public interface HttpEventListener {

	/** The status line and headers of the answer are in. */
	void onResponseStart(HttpMessage message);

	/** The exchange is over (after onResult or onError). */
	void onRequestEnd(HttpMessage message);

	/** A 2xx answer with its body (never null). */
	void onResult(byte[] body, HttpRequest request);

	/** The HTTP status of a non-2xx answer, or -1 when no answer came. */
	void onError(int status, String triggerException, HttpRequest request);
}
