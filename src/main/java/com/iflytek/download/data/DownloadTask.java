/*
 * Holds one download as a row of the download_task table, keyed for updates and deletes by the url
 * that DownloadTaskDao matches on. The integer flag packs options as bits, read by the is...
 * methods and getNetType and changed by setVisibility or setFlag. An optional Bundle lives in
 * memory and is mirrored into the extra byte column through Parcel marshalling. Only setBundle
 * keeps those stored bytes in step, and getBundle rebuilds the Bundle lazily after a load.
 */
package com.iflytek.download.data;

import android.os.Bundle;
import android.os.Parcel;

import com.iflytek.annotation.Column;
import com.iflytek.annotation.Table;
import com.iflytek.cache.BaseEntity;

@Table(name = "download_task")
public class DownloadTask extends BaseEntity {
	public DownloadTask() {
		super();
	}
	
	@Column(name = "title")
	protected String title;

	@Column(name = "desc")
	protected String desc;
	
	/**
	 * Starts at -1 until setErrorCode stores a value.
	 */
	@Column(name = "error_code")
	protected int errorCode = -1;
	
	@Column(name = "type")
	protected int type;
	
	@Column(name = "url")
	protected String url;
	
	/**
	 * Bit flags of download attributes.
	 */
	@Column(name = "flag")
	protected int flag;

	@Column(name = "status")
	protected int status;

	@Column(name = "mime_type")
	protected String mimeType;

	/**
	 * File path, temp file path
	 */
	@Column(name = "file_path")
	protected String filePath;
	
	@Column(name = "file_name")
	protected String fileName;
	
	@Column(name = "specified_path")
	protected String specifiedPath;
	
	@Column(name = "last_download")
	protected long lastDownload;

	@Column(name = "total_length")
	protected long totalLength;

	@Column(name = "current_length")
	protected long currentLength;
	
	@Column(name = "retry_cnt")
	protected int retryCount;
	
	@Column(name = "etag")
	protected String etag;
	
	/**
	 * Parcel-marshalled form of bundle, written by setBundle and decoded by getBundle.
	 */
	@Column(name = "extra")
	protected byte[] extra;
	
	/**
	 * Not a column; rebuilt from extra on demand.
	 */
	protected Bundle bundle;
	
	protected boolean ready;

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}

	public long getCurrentLength() {
		return currentLength;
	}

	public void setErrorCode(int error){
		this.errorCode = error;
	}
	
	public int getErrorCode(){
		return errorCode; 
	}

	public String getEtag() {
		return etag;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSpecifiedPath() {
		return specifiedPath;
	}

	public void setSpecifiedPath(String mSpecifiedPath) {
		this.specifiedPath = mSpecifiedPath;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Bit 0x1: the task is visible, i.e. tracked by the notifier.
	 */
	public boolean isVisibility() {
		return (flag & 1) == 1;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Bit 0x8: on cancel or failure the task and its partial file are kept, so it resumes with a
	 * Range request.
	 */
	public boolean isRange() {
		return (flag & 8) == 8;
	}

	/**
	 * Tests bit 0x10; like the other flag tests, it ignores all remaining bits.
	 */
	public boolean isHidden() {
		return (flag & 0x10) == 0x10;
	}

	public boolean isNotify() {
		return (flag & 2) == 2;
	}

	public boolean isAutoResume() {
		return (flag & 4) == 4;
	}

	/**
	 * Changes only bit 0x1: with flag 0x28, true gives 0x29, and false on 0x29 gives 0x28 again.
	 */
	public void setVisibility(boolean visibility) {
		if (visibility) {
			flag |= 1;
		} else {
			flag &= ~1;
		}
	}

	/**
	 * Returns only the network bits, Wi-Fi 0x20 and any network 0x40, so the result is 0, 0x20,
	 * 0x40 or 0x60.
	 */
	public int getNetType() {
		return (flag & 0x60);
	}

	/**
	 * Replaces all bits at once, including the visibility and network bits.
	 */
	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public long getLastDownload() {
		return lastDownload;
	}

	public void setLastDownload(long lastDownloadTime) {
		this.lastDownload = lastDownloadTime;
	}
	
	/**
	 * Decodes extra only while bundle is null; when extra is also null the result stays null and
	 * each call tries again.
	 */
	public Bundle getBundle() {
		if (null == bundle) {
			unmarshalBundle(extra);
		}
		return bundle;
	}
	
	private void unmarshalBundle(byte[] data) {
		if (data == null)
			bundle = null;
		else {
			Parcel p = null;
			try {
				p = Parcel.obtain();
				p.unmarshall(data, 0, data.length);
				// unmarshall leaves the read position at the end of the data, so it is rewound
				// before readBundle.
				p.setDataPosition(0);
				bundle = p.readBundle();
			} finally {
				// Recycling in finally returns the parcel to the pool even if reading throws.
				if (p != null)
					p.recycle();
			}
		}
	}
	
	/**
	 * Returns null when there is no bundle, so setBundle(null) also clears extra.
	 */
	private byte[] marshalBundle() {
		if (null != bundle) {
			Parcel p = null;
			byte[] data = null;
			try {
				p = Parcel.obtain();
				bundle.writeToParcel(p, 0);
				data = p.marshall();
				return data;
			} finally {
				p.recycle();
			}
		}
		return null;
	}
	
	/**
	 * Updates extra together with bundle so the stored column matches the in-memory Bundle;
	 * assigning bundle alone would leave the old bytes.
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		this.extra = marshalBundle();
	}

	public boolean isReady() {
		return this.ready;
	}
	
	public  void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * Lists url, temp path, specified path and file name only; other fields are left out.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("<mUrl>").append(url).append("<tempFile>").append(filePath)
				.append("<mSpecifiedPath>").append(specifiedPath)
				.append("<mFileName>").append(fileName);
		return buf.toString();
	}
}
