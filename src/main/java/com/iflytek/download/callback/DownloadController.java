/*
 * Declares control of download tasks. Each task is started with a type, title, description, url,
 * target path, extra Bundle and flags, and is addressed by its url from then on. Observers,
 * visibility, resume, restart, cancel, delete and lookup work on one url. The bulk methods act on
 * every task or, for removal and lookup, on all tasks of one type.
 */
package com.iflytek.download.callback;

import android.os.Bundle;

import com.iflytek.download.DownloadObserverInfo;

import java.util.List;

public interface DownloadController {

	public void startDownload(int type, String title, String desc,
			String url, String filePath, Bundle bundle, int flags);
	
	public void addObserver(String url, DownloadObserver observer);
	
	public void setTaskFlag(String url, boolean visible);
	
	public void setNotificationEnabled(boolean enabledNotification);
	
	public void removeObserver(String url);
	
	public void resumeTask(String url);
	
	/**
	 * Removes every task of the given type.
	 */
	public void removeTasks(int type);
	
	public void resumeAll();
	
	public void restartTask(String url);
	
	/**
	 * Returns the tasks whose type equals the given value.
	 */
	public List<DownloadObserverInfo> getTasksByType(int type);
	
	public void restartAll();
	
	public void cancelTask(String url);
	
	public void cancelAll();
	
	public void deleteTask(String url);
	
	public void releaseAll();
	
	public DownloadObserverInfo getTaskInfo(String url);
	
	public List<DownloadObserverInfo> getAllTasks();
	
}
