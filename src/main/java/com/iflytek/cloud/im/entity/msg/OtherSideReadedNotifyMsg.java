/*
 * A read notice from the other side, made of the shared header plus updateSeqID, which is read
 * from the "updateID" key and is 0 when that key is absent.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONObject;

/**
 * 接收到的对方用户阅读通知
 * 
 */
public class OtherSideReadedNotifyMsg extends MessageContent {
	private long updateSeqID;

	public OtherSideReadedNotifyMsg() {
	}

	public OtherSideReadedNotifyMsg(JSONObject content) {
		super(content);
		setUpdateSeqID(content.optLong("updateID"));
	}

	public void setUpdateSeqID(long updateSeqID) {
		this.updateSeqID = updateSeqID;
	}

	public long getUpdateSeqID() {
		return updateSeqID;
	}
}
