/*
 * Sets up the inherited cache manager for download tasks: one database file, a thread count of
 * one, DownloadTaskDao registered and schema version 1. It then calls init with the given context.
 */
package com.iflytek.download.data;

import android.content.Context;

import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.CacheManager;

public class DownloadDatabase extends CacheManager {

	public DownloadDatabase(Context context) {
		super();
		CacheConfig config = new CacheConfig.Builder()
				.setDatabaseName("donwload_task.db").setThreadCount(1)
				.addDao(DownloadTaskDao.class, 0, 0).setVersion(1).build();
		this.init(context, config);
	}
}
