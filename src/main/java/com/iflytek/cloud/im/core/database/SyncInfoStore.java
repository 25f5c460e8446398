/*
 * Keeps one sync sequence number per ID in local_syncinfo_tb and lets it only grow. saveSyncSeq
 * reads the current maximum with getMaxSeqId, inserts when hasSyncInfo finds no row, and otherwise
 * calls updateSeqId only for a larger number.
 */
package com.iflytek.cloud.im.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * 同步消息的序号
 */
public class SyncInfoStore {
	private Context context;

	public SyncInfoStore(Context context) {
		this.context = context;
	}
	
	/**
	 * 保存同步序号，只在新序号大于已保存的序号时更新
	 */
	public boolean saveSyncSeq(long seq,String id) {
		// With 10 stored, seq 12 updates to 12, seq 8 leaves 10 and returns false, and seq 10
		// changes nothing but returns true.
		long currentseq = getMaxSeqId(id);
		if (!hasSyncInfo(id)) {
			ContentValues values = new ContentValues();
			values.put("ID", id);
			values.put("SEQ_ID", seq);
			return (int) ImDatabaseHelper.getInstance()
					.insert("local_syncinfo_tb", null, values) > -1;
		} else if (currentseq < seq) {
			return updateSeqId(seq, id);
		} else if (currentseq > seq) {
			return false;
		}else{
			return true;
		}
	}

	private boolean updateSeqId(long currentSeq, String id) {
		ContentValues values = new ContentValues();
		values.put("SEQ_ID", currentSeq);
		// True only when a row was actually changed.
		return ImDatabaseHelper.getInstance().update(
				"local_syncinfo_tb",
				values,
				"ID=?",
				new String[] { id }) > 0;
	}

	/**
	 * 通过ID判断是否有同步数据
	 */
	private boolean hasSyncInfo(String id) {
		Cursor cursor = ImDatabaseHelper.getInstance().query(
				"local_syncinfo_tb", 
				null, 
				"ID=?", 
				new String[] { id }, 
				null, 
				null, 
				null);
		boolean result;
		if (cursor.getCount() > 0) {
			result = true;
		} else {
			result = false;
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}
	
	/**
	 * 查找最大序号，没有记录时返回-1
	 */
	public long getMaxSeqId(String id) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MAX("
				+ "SEQ_ID"
				+ ") FROM ");
		sql.append("local_syncinfo_tb");
		// 转义单引号，避免拼接SQL时被注入
		sql.append(" WHERE ").append(
				"ID")
				.append("=").append("'" + String.valueOf(id).replace("'", "''") + "'");
		// The ID is inlined with single quotes doubled; -1 is kept when the cursor has no first
		// row.
		Cursor cursor = ImDatabaseHelper.getInstance().rawQuery(sql.toString());
		long maxSeqID = -1;
		if (cursor != null && cursor.moveToFirst()) {
			maxSeqID = cursor.getLong(0);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return maxSeqID;
	}
}
