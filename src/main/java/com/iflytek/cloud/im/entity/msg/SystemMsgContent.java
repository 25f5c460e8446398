/*
 * A system message with only the shared header, and it can be built only from JSON.
 */
package com.iflytek.cloud.im.entity.msg;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 系统消息
 * 
 */
public class SystemMsgContent extends MessageContent implements Serializable {
	public SystemMsgContent(JSONObject content) {
		super(content);
	}

}
