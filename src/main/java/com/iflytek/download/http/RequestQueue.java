package com.iflytek.download.http;

import com.iflytek.download.http.request.HttpRequest;
import com.iflytek.thread.ThreadUtils;

/**
 * Runs each added request on a pool thread.
 */
public class RequestQueue {

	public HttpRequest add(final HttpRequest request) {
		// Returns at once; the request runs later, so cancel on the returned object can still stop
		// it.
		ThreadUtils.executeTask(new Runnable() {
			@Override
			public void run() {
				request.perform();
			}
		}, true);
		return request;
	}
}
