/*
 * Tracks download tasks in a map keyed by URL and reports, through debug logs, how many tracked
 * tasks are active, failed or finished. Tasks are classified by status and visibility: a visible
 * task with status 0, 1 or 3 is active, status 6 is an error and status 4 is finished. Invisible
 * tasks fit no category. updateNotification adds active tasks to the map, cancelNotification and
 * removeNotificationId drop entries, and cancelAllNotification clears the NotificationHandler's
 * notifications and then the map.
 */
package com.iflytek.download;

import android.content.Context;

import com.iflytek.download.data.DownloadFlags;
import com.iflytek.download.data.DownloadTask;
import com.iflytek.notification.NotificationConfig;
import com.iflytek.notification.NotificationHandler;
import com.iflytek.util.log.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * download notification helper class
 */
public class DownloadNotification implements IDownloadNotification {

	/**
	 * Also the key under which removeNotificationType clears handler ids.
	 */
	private static final String TAG = DownloadNotification.class
			.getSimpleName();

	private Context context;
	private NotificationConfig config;
	private NotificationHandler handler;
	private TreeMap<Integer, NotificationItem> notificationItems;
	/**
	 * Keyed by task URL, so a second put for the same URL replaces the earlier task; a TreeMap
	 * with natural ordering rejects null keys.
	 */
	private TreeMap<String, DownloadTask> downloadItems;

	public DownloadNotification(Context context,
			NotificationConfig config) {
		this.context = context;
		this.config = config;
		this.handler = NotificationHandler.newInstance(context);
		this.notificationItems = new TreeMap<Integer, NotificationItem>();
		this.downloadItems = new TreeMap<String, DownloadTask>();
	}

	/**
	 * Clears the handler's id for this type, then drops tracked tasks whose category matches the
	 * type code.
	 */
	public void removeNotificationType(int downloadType) {
		handler.removeNotificationId(TAG, downloadType);
		cancelNotificationsOfType(downloadType);
	}

	public void removeNotificationId(String url) {
		downloadItems.remove(url);
	}

	/**
	 * Removes entries through the iterator so they can be deleted while walking the map's values.
	 */
	private void cancelNotificationsOfType(int downloadType) {
		Iterator<DownloadTask> iterator = downloadItems.values().iterator();
		while (iterator.hasNext()) {
			DownloadTask downloadTask = iterator.next();
			if (matchesType(downloadTask, downloadType)) {
				iterator.remove();
			}
		}
	}

	// 1001: active tasks, 1002: failed tasks, 1003: finished tasks
	private boolean matchesType(DownloadTask downloadTask, int downloadType) {
		// Because && binds tighter than ||, each type code pairs only with its own predicate, and
		// any other code matches nothing. For example, 1002 with a visible status-6 task returns
		// true, but with a status-4 task it returns false.
		return downloadType == 1001
				&& isActive(downloadTask)
				|| downloadType == 1002
				&& isError(downloadTask)
				|| downloadType == 1003
				&& isFinished(downloadTask);
	}

	@Override
	public void cancelNotification(String url) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "cancelNotification id = " + url);
		}
		if (downloadItems == null) {
			return;
		}
		// The task is read before removal so the log afterwards can pick its category; an unknown
		// URL gives null, which fits none of the branches.
		DownloadTask downloadTask = downloadItems.get(url);
		downloadItems.remove(url);
		if (isActive(downloadTask)) {
			logActiveDownloads();
		} else if (isError(downloadTask)) {
			logErrorDownloads();
		} else if (isFinished(downloadTask)) {
			logFinishedDownloads();
		}
	}

	@Override
	public void cancelAllNotification() {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "cancelAllNotification");
		}

		// The handler's map is copied first so the cancel loop walks a snapshot, unaffected if
		// cancelling changes the handler's own map.
		TreeMap<String, Integer> tmpMap = new TreeMap<String, Integer>();
		TreeMap<String, Integer> currentMap = handler.getNotificationsMap();
		if (currentMap != null && !currentMap.isEmpty()) {
			for (Map.Entry<String, Integer> entry : currentMap.entrySet()) {
				tmpMap.put(entry.getKey(), entry.getValue());
			}
		}
		if (tmpMap != null && !tmpMap.isEmpty()) {
			for (Map.Entry<String, Integer> entry : tmpMap.entrySet()) {
				this.handler.cancelNotificationFormMap(entry.getKey(),
						entry.getValue());
			}
		}
		
		this.downloadItems.clear();
	}


	/**
	 * Null and Wi-Fi-only tasks are skipped. Active tasks are tracked, visible tasks that are
	 * not active are handled one by one after the loop, and the rest are cancelled.
	 */
	@Override
	public void updateNotification(Collection<DownloadTask> downloadTasks) {
		if (downloadTasks != null && !downloadTasks.isEmpty()) {
			ArrayList<DownloadTask> inactiveItems = new ArrayList<DownloadTask>();
			for (DownloadTask downloadTask : downloadTasks) {
				if ((downloadTask == null)
						|| DownloadFlags.isWifiOnly(downloadTask
								.getNetType())) {
					continue;
				}

				// Deferring non-active tasks means each per-task update below logs counts that
				// already include every active task of this batch.
				if (isActive(downloadTask)) {
					downloadItems.put(downloadTask.getUrl(), downloadTask);
				} else if (downloadTask.isVisibility()) {
					inactiveItems.add(downloadTask);
				} else {
					cancelNotification(downloadTask.getUrl());
				}
			}
			logActiveDownloads();
			for (DownloadTask downloadTask : inactiveItems) {
				updateNotification(downloadTask);
			}
		}
	}

	/**
	 * Only counts matching entries; the collected list is used just for its size in the debug log,
	 * as in the other log methods.
	 */
	private void logActiveDownloads() {
		Collection<DownloadTask> downloadItems = this.downloadItems.values();
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (DownloadTask downloadTask : downloadItems) {
			if (isActive(downloadTask)) {
				tasks.add(downloadTask);
			}
		}
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "active download size : " + tasks.size());
		}
	}

	@Override
	public void updateNotification(DownloadTask downloadTask) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "updateNotification");
		}
		// Only active tasks are added here; finished and error tasks just trigger count logs, so a
		// tracked task that stops being active stays in the map until it is removed.
		if (isActive(downloadTask)) {
			downloadItems.put(downloadTask.getUrl(), downloadTask);
			logErrorDownloads();
			logActiveDownloads();
		} else if (isFinished(downloadTask)) {
			logActiveDownloads();
		} else if (isError(downloadTask)) {
			logActiveDownloads();
			logErrorDownloads();
		}
	}

	private void logErrorDownloads() {
		Collection<DownloadTask> downloadItems = this.downloadItems.values();
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (DownloadTask downloadTask : downloadItems) {
			if (isError(downloadTask)) {
				tasks.add(downloadTask);
			}
		}
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "error download size : " + tasks.size());
		}
	}

	private void logFinishedDownloads() {
		Collection<DownloadTask> downloadItems = this.downloadItems.values();
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (DownloadTask downloadTask : downloadItems) {
			if (isFinished(downloadTask)) {
				tasks.add(downloadTask);
			}
		}
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "finished download size : " + tasks.size());
		}
	}

	/**
	 * Invisible tasks never pass this check or the error and active checks, so they fit no
	 * category.
	 */
	private boolean isFinished(DownloadTask downloadTask) {
		return (downloadTask != null && downloadTask.isVisibility() && downloadTask
				.getStatus() == 4);
	}

	private boolean isError(DownloadTask downloadTask) {
		return (downloadTask != null && downloadTask.isVisibility() && downloadTask
				.getStatus() == 6);
	}

	/**
	 * Statuses 0, 1 and 3 count as active, and only for visible tasks.
	 */
	private boolean isActive(DownloadTask downloadTask) {
		if (downloadTask != null && downloadTask.isVisibility()) {
			int status = downloadTask.getStatus();
			if (status == 0
					|| status == 1
					|| status == 3) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void updateFinishInstallNotification(DownloadTask downloadTask) {
		if (Logging.isDebugLogging()) {
			Logging.d(TAG, "updateFinishInstallNotification");
		}
		// Type 3 tasks are dropped with a category log; other tasks are re-logged by status and
		// then removed from the map.
		if (downloadTask.getType() == 3) {
			cancelNotification(downloadTask.getUrl());
		} else {
			updateNotification(downloadTask);
			removeNotificationId(downloadTask.getUrl());
		}
	}

	static class NotificationItem {
		long progressBytes = 0;
		long totalBytes = 0;
		int type = 0;
		String texts[] = new String[2];
		String text = null;
	}
}
