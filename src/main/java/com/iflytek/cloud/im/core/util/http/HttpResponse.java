/*
 * Holds one reply built by HttpResponseParser: either a status line, header map and body, or, for
 * a one-byte acknowledgement packet, only the ack flag, with the other fields left null.
 */
package com.iflytek.cloud.im.core.util.http;

import java.util.Map;

/**
 * 请求返回后的数据包装类
 * 
 */
public class HttpResponse {

	private final String tag = "HttpResponse";

	/**
	 * 响应状态行
	 */
	private String statusLine;

	/**
	 * HTTP响应头信息
	 */
	private Map<String, String> headers;

	/**
	 * HTTP响应body信息
	 */
	private byte[] body;

	/**
	 * 是否是Ack
	 */
	private boolean ack;

	/**
	 * 构造方法
	 */
	public HttpResponse() {
	}

	/**
	 * 构造方法
	 */
	public HttpResponse(String statusLine, Map<String, String> headers,
			byte[] body) {
		this.statusLine = statusLine;
		this.headers = headers;
		this.body = body;
	}

	/**
	 * 获取响应状态行
	 */
	public String getStatusLine() {
		return statusLine;
	}

	/**
	 * 获取响应的头信息
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 获取响应的内容
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * True only for acknowledgement packets, which the parser marks through setAck after using the
	 * no-argument constructor.
	 */
	public boolean getAck() {
		return ack;
	}

	public void setAck(boolean isAck) {
		this.ack = isAck;
	}

}
