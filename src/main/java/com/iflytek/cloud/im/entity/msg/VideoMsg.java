/*
 * A video attachment message that adds duration, width, height and thumbnail data on top of the
 * attachment fields the parent reads. The constructor reads the short keys dur, w, h and the
 * thumb-prefixed keys, then fills any empty file or thumbnail name from the matching fid.
 * processExtend writes the same keys into a given object, so a value read here can be written back
 * under the same name.
 */
package com.iflytek.cloud.im.entity.msg;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频消息类型
 *
 */
public class VideoMsg extends AttachmentMsg {
	/**
	 * 视频长度
	 */
	private int duration;
	/**
	 * 视频宽度
	 */
	private int width;
	/**
	 * 视频高度
	 */
	private int height;
	/**
	 * 视频缩略图名字
	 */
	private String thumbnailName;
	/**
	 * 视频缩略图格式
	 */
	private String thumbnailFmt;
	/**
	 * 视频缩略图fid
	 */
	private String thumbnailFid;
	/**
	 * 视频缩略图MD5
	 */
	private String thumbnailMd5;
	/**
	 * 视频缩略图大小
	 */
	private String thumbnailSize;

	public VideoMsg(JSONObject content) throws JSONException {
		super(content);
		// optInt gives 0 for an absent or non-numeric value, so a missing "dur", "w" or "h" leaves
		// that value at 0.
		this.duration = content.optInt("dur");
		this.width = content.optInt("w");
		this.height = content.optInt("h");
		this.thumbnailName = content.optString("thumbName");
		this.thumbnailFmt = content.optString("thumbFmt");
		this.thumbnailFid = content.optString("thumbFid");
		this.thumbnailMd5 = content.optString("thumbMd5");
		this.thumbnailSize = content.optString("thumbSize");
		// An empty thumbName falls back to the thumbnail fid: thumbName "" with thumbFid "t1"
		// gives a thumbnail name of "t1".
		if (TextUtils.isEmpty(thumbnailName)) {
			thumbnailName = thumbnailFid;
		}
		// The main file name is filled from the fid in the same way, through the parent's getters
		// and setters.
		if (TextUtils.isEmpty(getName())) {
			setName(getFid());
		}
	}

	@Override
	protected void processExtend(JSONObject jObject) throws JSONException {
		jObject.put("dur", getDuration());
		jObject.put("w", getWidth());
		jObject.put("h", getHeight());
		// The parent's file name is written under "name" here as well.
		jObject.put("name", getName());
		jObject.put("thumbName", getThumbnailName());
		jObject.put("thumbFid", getThumbnailFid());
		jObject.put("thumbMd5", getThumbnailMd5());
		jObject.put("thumbSize", getThumbnailSize());
		jObject.put("thumbFmt", getThumbnailFmt());
	}

	/**
	 * 获取视频长度
	 *
	 * @return
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * 获取视频宽度
	 *
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 获取视频高度
	 *
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	public String getThumbnailName() {
		return thumbnailName;
	}

	public String getThumbnailFid() {
		return thumbnailFid;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}

	public void setThumbnailFid(String fid) {
		this.thumbnailFid = fid;
	}

	public String getThumbnailMd5() {
		return thumbnailMd5;
	}

	public void setThumbnailMd5(String thumbnailMd5) {
		this.thumbnailMd5 = thumbnailMd5;
	}

	public String getThumbnailSize() {
		return thumbnailSize;
	}

	public void setThumbnailSize(String thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public String getThumbnailFmt() {
		return thumbnailFmt;
	}

	public void setThumbnailFmt(String thumbnailFmt) {
		this.thumbnailFmt = thumbnailFmt;
	}
}
