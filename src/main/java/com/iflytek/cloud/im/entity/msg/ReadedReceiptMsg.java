/*
 * A read receipt that carries only the shared header, which the base constructor parses.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * 阅读回执通知
 * 
 */
public class ReadedReceiptMsg extends MessageContent {

	public ReadedReceiptMsg() {
		super();
	}

	public ReadedReceiptMsg(JSONObject content) {
		super(content);
	}
}
