/*
 * Receives a task's DownloadObserverInfo each time the task is added, makes progress, changes
 * status or is removed.
 */
package com.iflytek.download.callback;

import com.iflytek.download.DownloadObserverInfo;

public interface DownloadObserver{
	
	public void onAdded(DownloadObserverInfo info);

    public void onProgress(DownloadObserverInfo info);

    public void onStatusChanged(DownloadObserverInfo info);

    public void onRemoved(DownloadObserverInfo info);
}
