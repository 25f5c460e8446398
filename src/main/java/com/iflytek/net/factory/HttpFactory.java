package com.iflytek.net.factory;

import com.iflytek.http.listener.HttpEventListener;
import com.iflytek.net.request.HttpTask;

public class HttpFactory {

	/**
	 * @param timeoutSeconds connect and read timeout of the task's request
	 * @param listener       may be null and set later with {@link HttpTask#setListener}
	 */
	public static HttpTask createTask(int timeoutSeconds, HttpEventListener listener) {
		// Each call makes a new task, which takes the next request id.
		return new HttpTask(timeoutSeconds, listener);
	}
}
