package com.iflytek.net.request;

import com.iflytek.http.core.HttpMessage;

/**
 * What an {@link HttpTask} sends: a POST of body (read when sending) with its content type.
 */
public class HttpRequest extends HttpMessage {

	final String url;
	final String contentType;
	/**
	 * Not read until the request is sent, on the pool thread.
	 */
	final BodyReader body;

	HttpRequest(String url, String contentType, BodyReader body) {
		this.url = url;
		this.contentType = contentType;
		this.body = body;
	}
}
