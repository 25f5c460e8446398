package com.iflytek.download.callback;

import com.iflytek.download.task.DownloadRequest;

/**
 * Events of one DownloadRequest; they may arrive on any thread.
 */
public interface DownloadCallback {

	/**
	 * downloader names the request the event belongs to, so one callback can serve several
	 * downloads.
	 */
	void onStart(long totalBytes, String mimeType, String tempPath, String etag, DownloadRequest downloader);

	void onProgress(long currentBytes, int percent, DownloadRequest downloader);

	void onComplete(String filePath, DownloadRequest downloader);

	void onError(int errorCode, String errorMessage, DownloadRequest downloader);
}
