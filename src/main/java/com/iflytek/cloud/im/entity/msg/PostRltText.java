/*
 * A text post result holding one string, read from and written to the "text" key.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片短文本信息
 * 
 */
public class PostRltText extends PostRlt {
	/**
	 * 识别，翻译文本
	 */
	private String text;

	/**
	 * 从Json中解析结果
	 * 
	 * @param jObj
	 */
	@Override
	public void parseJson(JSONObject jObj) throws JSONException {
		// A null object leaves text unchanged, and an absent key sets it to an empty string.
		if (jObj != null) {
			setText(jObj.optString("text"));
		}
	}

	/**
	 * @return Json 对象
	 * @throws JSONException
	 */
	@Override
	public JSONObject rlt2json() throws JSONException {
		JSONObject jo = new JSONObject();
		// A null text removes the key, so the result is an empty object.
		jo.put("text", getText());
		return jo;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		// Null is returned if the JSON cannot be built.
		try {
			return rlt2json().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
