/*
 * Reads and writes DownloadTask rows, matching single rows by their url column.
 */
package com.iflytek.download.data;

import com.iflytek.cache.BaseDao;
import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheSpec;

import java.util.List;

public class DownloadTaskDao extends BaseDao<DownloadTask> {

	/**
	 * The spec is built with nothing set.
	 */
	public List<DownloadTask> queryAll() {
		CacheSpec wheres = new CacheSpec.Builder().build();
		return query(DownloadTask.class, wheres);
	}

	public int updateTask(DownloadTask task) {
		// Updates the row matched by url; a null url is matched as the
		// text "null".
		return this.update(task, "url = ?", String.valueOf(task.getUrl()));
	}

	public int removeByUrl(String url) {
		return this.delete(DownloadTask.class, "url = ?", url);
	}

	public int removeAll() {
		// The cast makes null be taken as the whole String[] argument.
		return this.delete(DownloadTask.class, (String[]) null);
	}

	public boolean saveTask(DownloadTask task){
		return this.save(task);
	}

}
