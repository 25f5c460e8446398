package com.iflytek.cloud.storage.parameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON upload reply into file name, fid and size, read from the keys FileName, Fid and
 * Size.
 */
public class ResponseParameters {
	private String fileName;
	private String fid;
	private int size;

	public ResponseParameters(String result) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(result);
			this.fileName = jsonObj.getString("FileName");
			this.fid = jsonObj.getString("Fid");
			this.size = jsonObj.getInt("Size");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getFileName() {
		return fileName;
	}

	public String getFid() {
		return fid;
	}

	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "fileName:" + this.getFileName() + "  fid:" + this.getFid()
				+ " size:" + this.getSize();
	}
}
