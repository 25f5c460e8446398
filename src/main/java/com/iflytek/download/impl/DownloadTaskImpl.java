package com.iflytek.download.impl;

import com.iflytek.download.task.DownloadListener;
import com.iflytek.download.task.DownloadTask;

public class DownloadTaskImpl implements DownloadTask {

	private int type;
	private DownloadListener listener;

	public DownloadTaskImpl(int type, DownloadListener listener) {
		this.type = type;
		this.listener = listener;
	}
}
