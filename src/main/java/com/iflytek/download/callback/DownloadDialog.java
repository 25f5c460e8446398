package com.iflytek.download.callback;

import android.app.Dialog;

import com.iflytek.download.DownloadObserverInfo;

public interface DownloadDialog {

	/**
	 * Show a general dialog
	 * 
	 * @param dialog
	 *            Dialog to show
	 */
	public void showDialog(Dialog dialog);

	/**
	 * Show download dialog
	 * 
	 * @param status
	 *            Download status
	 * @param url
	 *            Download url
	 * @param isLandScape
	 *            Landscape orientation
	 */
	public void showDownload(int status, String url, boolean isLandScape);
	
	/**
	 * Show error tip dialog
	 * 
	 * @param info
	 *            Download info
	 */
	public void showErrorTipInfo(DownloadObserverInfo info);
	
	
	/**
	 * SetDownload dialog progress
	 * 
	 * @param status
	 *            Download status
	 * @param fileName
	 *            Download file name
	 * @param isPaused
	 *            Download pause state
	 * @param currentSize
	 *            Download file size
	 * @param totalSize
	 *            Download file total size
	 */
	public void setProgress(int status, String fileName, boolean isPaused,
			long currentSize, long totalSize);

	/**
	 * Show install dialog
	 * 
	 * @param streamPath
	 *            Path of the file to install
	 */
	public void showInstall(String streamPath);

	/**
	 * Dismiss download dialog
	 */
	public void dismiss();
	
}
