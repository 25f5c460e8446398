package com.iflytek.download.callback;

import com.iflytek.download.DownloadTaskCallBack;

public interface DownloadApi extends DialogEvents{

	/**
	 * Adds a download task.
	 * 
	 * @param type:
	 *            Download type
	 * @param url:
	 *            Download url
	 * @param title:
	 *            File title
	 * @param filePath:
	 *            File path
	 * @param desc:
	 *            File description
	 * @param isAutoResume:
	 *            Auto resume setting
	 */
	public void download(int type, String url, String title, String filePath,
			String desc, int isAutoResume);

	/**
	 * Binds a callback to the download of the given url.
	 * 
	 * @param url
	 *            Download url
	 * @param callBack
	 *            Implement the DownloadTaskCallBack interface
	 */
	public void bindObserver(String url, DownloadTaskCallBack callBack);

	/**
	 * Unbinds the callback of the given url.
	 * 
	 * @param url
	 *            Download url
	 */
	public void unBindObserver(String url);

}
