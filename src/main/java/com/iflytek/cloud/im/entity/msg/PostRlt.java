/*
 * Contract for a post result that converts to and from JSON. The abstract toString makes every
 * concrete subclass supply its own text form.
 */
package com.iflytek.cloud.im.entity.msg;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostRlt implements Serializable {
	public abstract JSONObject rlt2json() throws JSONException;

	public abstract void parseJson(JSONObject jObj) throws JSONException;

	@Override
	public abstract String toString();
}
