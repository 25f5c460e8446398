package com.iflytek.download.task;

import com.iflytek.download.callback.DownloadCallback;

/**
 * One download of one URL, as DownloadManager drives it: it is given a callback, started with
 * the resume file, the target directory and the stored ETag, and may be cancelled. Its id and
 * session type come back with every callback.
 */
public interface DownloadRequest {

	void setListener(DownloadCallback listener);

	void start(String url, String resumeFile, String targetPath, boolean reuse, String etag);

	void cancel();

	/**
	 * Comes back with each callback, so callbacks can be matched to their request.
	 */
	long getTaskId();

	int getSessionType();
}
