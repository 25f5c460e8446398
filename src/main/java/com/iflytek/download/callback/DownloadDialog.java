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
	 * @param type
	 *            Download type
	 * @param title
	 *            Download title
	 * @param showHide
	 *            Whether the dialog offers a hide button
	 */
	public void showDownload(int type, String title, boolean showHide);
	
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
	 * @param type
	 *            Download type
	 * @param title
	 *            Download title
	 * @param showHide
	 *            Whether the dialog offers a hide button
	 * @param currentSize
	 *            Download file size
	 * @param totalSize
	 *            Download file total size
	 */
	public void setProgress(int type, String title, boolean showHide,
			long currentSize, long totalSize);

	/**
	 * Show install dialog
	 * 
	 * @param title
	 *            Title of the file to install
	 */
	public void showInstall(String title);

	/**
	 * Dismiss download dialog
	 */
	public void dismiss();
	
}
