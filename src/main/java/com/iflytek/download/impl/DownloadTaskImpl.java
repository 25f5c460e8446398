package com.iflytek.download.impl;

import com.iflytek.download.task.DownloadListener;
import com.iflytek.download.task.DownloadTask;

/**
 * A task handle of a type; neither argument is read, since no member of the task is called.
 */
public class DownloadTaskImpl implements DownloadTask {

	/**
	 * Both arguments are dropped; the handle keeps no state.
	 */
	public DownloadTaskImpl(int type, DownloadListener listener) {
	}
}
