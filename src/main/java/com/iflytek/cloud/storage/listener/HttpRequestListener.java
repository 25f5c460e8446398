package com.iflytek.cloud.storage.listener;

import com.iflytek.http.core.HttpMessage;
import com.iflytek.http.listener.HttpEventListener;

/**
 * Listener base with empty onRequestEnd and onResponseStart bodies, so subclasses override only
 * the events they need.
 */
public abstract class HttpRequestListener implements HttpEventListener {

	@Override
	public void onRequestEnd(HttpMessage message) {
	}

	@Override
	public void onResponseStart(HttpMessage message) {
		
	}
	
	

}
