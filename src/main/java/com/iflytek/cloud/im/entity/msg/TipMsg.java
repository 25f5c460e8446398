/*
 * A tip message that adds tipType and exContent to the shared header. toString still uses the base
 * wire form, which has neither field.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class TipMsg extends MessageContent {
	private int tipType;
	private String exContent;

	public TipMsg() {
		super();
	}

	public TipMsg(JSONObject content) {
		super(content);
		setTipType(content.optInt("tipType"));
		setExContent(content.optString("exContent"));
	}

	/**
	 * Parses the base local form and then appends the two tip fields. If that parsing throws
	 * JSONException, msgJson stays the empty object it started as, so "{}" is returned rather than
	 * null.
	 */
	@Override
	public String local2String() {
		JSONObject msgJson = new JSONObject();
		try {
			msgJson = new JSONObject(super.local2String());
			msgJson.put("tipType", getTipType());
			msgJson.put("exContent", getExContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgJson.toString();
	}

	public void setTipType(int tipType) {
		this.tipType = tipType;
	}

	public void setExContent(String exContent) {
		this.exContent = exContent;
	}

	public int getTipType() {
		return tipType;
	}

	public String getExContent() {
		return exContent;
	}
}
