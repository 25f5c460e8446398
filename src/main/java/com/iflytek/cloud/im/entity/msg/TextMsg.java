/*
 * A text message body that stores its content under the "text" key.
 */
package com.iflytek.cloud.im.entity.msg;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息类型
 *
 */
public class TextMsg extends MessageBody {
	/**
	 * 消息内容
	 */
	private String content;

	protected JSONObject body2Json() throws JSONException {
		JSONObject content = new JSONObject();
		// A null content removes the key, so msg2String then gives "{}".
		content.put("text", getContent());
		return content;
	}

	/**
	 * getString throws JSONException when "text" is absent, unlike the opt calls elsewhere. A null
	 * object leaves content null.
	 */
	public TextMsg(JSONObject content) throws JSONException {
		if (null != content) {
			this.content = content.getString("text");
		}
	}

	/**
	 * A null or empty string leaves content null instead of storing "".
	 */
	public TextMsg(String content) {
		if (!TextUtils.isEmpty(content)) {
			this.content = content;
		}
	}

	/**
	 * 获得消息内容
	 * 
	 * @return message
	 */
	public String getContent() {
		return content;
	}

	@Override
	public String msg2String() {
		JSONObject jObj;
		try {
			jObj = body2Json();
			if (jObj != null) {
				return jObj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null is returned only when building the JSON fails.
		return null;
	}
}
