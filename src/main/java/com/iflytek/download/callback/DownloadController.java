package com.iflytek.download.callback;

import android.os.Bundle;

import com.iflytek.download.DownloadObserverInfo;

import java.util.List;

public interface DownloadController {

	/**
	 * The bundle is extra data stored with the task.
	 */
	public void startDownload(int type, String url, String title,
			String filePath, String desc, Bundle bundle, int isAutoResume);
	
	public void addObserver(String url, DownloadObserver observer);
	
	public void setTaskFlag(String url, boolean isWifiOnly);
	
	public void setNotificationEnabled(boolean enabledNotification);
	
	public void deleteTask(String url);
	
	public void pauseTask(String url);
	
	/**
	 * Sets how many downloads may run at the same time.
	 */
	public void setMaxConcurrent(int count);
	
	public void pauseAll();
	
	public void resumeTask(String url);
	
	/**
	 * Returns the tasks whose status equals the given value.
	 */
	public List<DownloadObserverInfo> getTasksByStatus(int status);
	
	public void resumeAll();
	
	public void cancelTask(String url);
	
	public void cancelAll();
	
	public void openFile(String fileName);
	
	public void releaseAll();
	
	public DownloadObserverInfo getTaskInfo(String url);
	
	public List<DownloadObserverInfo> getAllTasks();
	
}
