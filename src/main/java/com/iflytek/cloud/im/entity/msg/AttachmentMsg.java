/*
 * Base for file attachment message bodies. It reads format, size, md5, file id and name from JSON
 * and writes them back under the same keys, then lets each subclass add its own fields through
 * processExtend. msg2String turns that object into text.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AttachmentMsg extends MessageBody {
	private String format;
	private int size;
	private String md5;
	private String name;
	private String fid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	/**
	 * Every key is optional: a missing string becomes "" and a missing size becomes 0, so nothing
	 * here actually throws. Note that format is read from the key "fmt".
	 */
	public AttachmentMsg(JSONObject src) throws JSONException {
		format = src.optString("fmt");
		size = src.optInt("size");
		md5 = src.optString("md5");
		fid = src.optString("fid");
		name = src.optString("name");
	}

	public JSONObject generateFormatMsgContent() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("md5", getMd5());
		json.put("name", getName());
		json.put("fmt", getFormat());
		json.put("size", getSize());
		json.put("fid", getFid());
		// The subclass hook runs last, so a subclass key with the same name as a base key replaces
		// the base value.
		this.processExtend(json);
		return json;
	}
	
	@Override
	public String msg2String() {
		// Returns null, not an empty string, when building the JSON fails.
		String result = null;
		try {
			result = generateFormatMsgContent().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getFormat() {
		return format;
	}

	public int getSize() {
		return size;
	}

	public String getMd5() {
		return md5;
	}

	public String getName() {
		return name;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected abstract void processExtend(JSONObject json) throws JSONException;
}
