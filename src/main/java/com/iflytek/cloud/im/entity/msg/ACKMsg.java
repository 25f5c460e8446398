/*
 * Acknowledgement message parsed from JSON. status is required and 0 means success, while error,
 * send time and sequence id are copied only when their keys are present.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class ACKMsg extends MessageContent {

	private int status;
	private String error;

	public ACKMsg(JSONObject src) throws JSONException {
		super(src);
		// getInt throws JSONException when status is missing or cannot be read as an int, and
		// construction then fails.
		status = src.getInt("status");
		if (src.has("error")) {
			setError(src.optString("error"));
		}
		if (src.has("sendTime")) {
			setSendTime(src.optLong("sendTime"));
		}
		if (src.has("seqID")) {
			setSeqID(src.optLong("seqID"));
		}
	}

	public boolean isOK() {
		return status == 0;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setError(String error) {
		this.error = error;
	}

}
