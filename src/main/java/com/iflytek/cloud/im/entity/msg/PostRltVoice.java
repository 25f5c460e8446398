/*
 * A voice post result holding format, md5, fid and local file name. These map to the keys fmt,
 * md5, fid and name in both directions, so rlt2json and parseJson round-trip each other.
 */
package com.iflytek.cloud.im.entity.msg;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRltVoice extends PostRlt {
	/**
	 * 语音的格式
	 */
	private String fmt;
	/**
	 * 语音的md5
	 */
	private String md5;
	/**
	 * 语音的fid
	 */
	private String fid;
	/**
	 * 本地文件名
	 */
	private String localName;

	/**
	 * 从Json中解析结果
	 * 
	 * @param jObj
	 */
	@Override
	public void parseJson(JSONObject jObj) throws JSONException {
		// A null object leaves all fields unchanged, and absent keys become empty strings.
		if (jObj != null) {
			setPostRlt_fmt(jObj.optString("fmt"));
			setPostRlt_md5(jObj.optString("md5"));
			setPostRlt_fid(jObj.optString("fid"));
			setLocalName(jObj.optString("name"));
		}
	}

	/**
	 * @return Json 对象
	 * @throws JSONException
	 */
	@Override
	public JSONObject rlt2json() throws JSONException {
		// A null field drops its key here and comes back as an empty string after parseJson, so
		// null does not survive a round trip.
		JSONObject jo = new JSONObject();
		jo.put("md5", getPostRlt_md5());
		jo.put("fid", getPostRlt_fid());
		jo.put("fmt", getPostRlt_fmt());
		// localName is stored under "name", the same key parseJson reads.
		jo.put("name", localName);
		return jo;
	}

	public void setPostRlt_fmt(String fmt) {
		this.fmt = fmt;
	}

	public void setPostRlt_md5(String md5) {
		this.md5 = md5;
	}

	public void setPostRlt_fid(String fid) {
		this.fid = fid;
	}

	public String getPostRlt_fmt() {
		return fmt;
	}

	public String getPostRlt_md5() {
		return md5;
	}

	public String getPostRlt_fid() {
		return fid;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getLocalName() {
		return localName;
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
