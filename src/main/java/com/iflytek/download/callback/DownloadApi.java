package com.iflytek.download.callback;

import com.iflytek.download.DownloadTaskCallBack;

public interface DownloadApi extends DialogEvents{

	/**
	 * Adds a download task.
	 * 
	 * @param type:
	 *            Download type
	 * @param title:
	 *            File title
	 * @param desc:
	 *            File description
	 * @param url:
	 *            Download url
	 * @param filePath:
	 *            Directory to save the file in
	 * @param flags:
	 *            Download flags
	 */
	public void download(int type, String title, String desc, String url,
			String filePath, int flags);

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
