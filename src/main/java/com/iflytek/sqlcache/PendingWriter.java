/*
 * Queues save, update and delete requests for entity tables in memory and later replays them
 * against the SQLite database inside one transaction. The queue methods each append a PendingOp
 * subclass to the pending list and then call flushIfNeeded. That method writes the batch once the
 * expire time since the last successful flush has passed, or once the queue length reaches
 * config.getVersion(). flush opens the writable database through the shared DbHelper and clears
 * the queue only when executeBatch commits. Per-entity column lists and table names come from the
 * EntityInfo that CacheConfig returns for the entity's class name.
 */
package com.iflytek.sqlcache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.EntityInfo;
import com.iflytek.database.util.CollectionUtils;
import com.iflytek.database.util.SqlUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PendingWriter {
	/**
	 * Ops run in the order they were queued, so a later update or delete sees the rows an earlier
	 * save inserted in the same batch.
	 */
	private List<PendingOp> pending;
	private DbHelper helper;
	private CacheConfig config;
	// 上次批量更新的时间点
	private long lastFlushTime;

	public PendingWriter(CacheConfig config, DbHelper helper) {
		this.helper = helper;
		this.config = config;
		pending = new LinkedList<PendingOp>();
	}

	/**
	 * A collection that CollectionUtils reports as empty queues nothing and triggers no flush
	 * check. The collection itself is stored, not its entities' current values, so entities are
	 * read only when the batch runs.
	 */
	public void queueSaveAll(Collection<? extends BaseEntity> items) {
		// 添加元素缓存
		if (!CollectionUtils.isCollectionEmpty(items)) {
			SaveAllOp op = new SaveAllOp();
			op.kind = PendingOp.OP_SAVE_ALL;
			op.items = items;
			pending.add(op);
			flushIfNeeded();
		}
	}

	/**
	 * Unlike updates, a delete is queued even with no condition, and that deletes every row of the
	 * table.
	 */
	public void queueRemove(Class<?> entityClass, String... condition) {
		DeleteOp op = new DeleteOp();
		op.kind = PendingOp.OP_REMOVE;
		op.type = entityClass;
		op.whereArgs = condition;
		pending.add(op);
		flushIfNeeded();
	}

	public void queueUpdate(Class<?> entityClass, ContentValues values,
			String... condition) {
		// A null or empty ContentValues is dropped silently, since there would be no column to
		// set.
		if (values == null || values.size() == 0) {
			return;
		}
		UpdateOp op = new UpdateOp();
		op.kind = PendingOp.OP_UPDATE;
		op.type = entityClass;
		op.values = values;
		op.whereArgs = condition;
		pending.add(op);
		flushIfNeeded();
	}

	/**
	 * Builds the ContentValues now, from the entity's field values at call time. A null entity, or
	 * a class with no database-backed EntityInfo, queues nothing.
	 */
	public void queueUpdateFrom(BaseEntity queryEntity, String... condition) {
		// 用实例的字段值更新满足条件的缓存数据
		if (queryEntity == null) {
			return;
		}
		Class<?> type = queryEntity.getClass();
		String entityName = type.getName();
		EntityInfo info = config.getEntityInfo(entityName);
		if (info == null || !info.isDatabaseSupported()) {
			return;
		}

		ContentValues values = new ContentValues();
		for (String column : info.getDatabaseColumns()) {
			// The id column is never written, so the update cannot change a row's key.
			if (TableMigrator.isIdColumn(column)) {
				continue;
			}

			String fieldName = info.getColumn(column).getFieldName();

			// If any single field cannot be copied, the whole update is abandoned and nothing is
			// queued.
			if (!SqlUtils.putFieldValue(values, queryEntity, fieldName, column)) {
				return;
			}

		}

		UpdateOp op = new UpdateOp();
		op.kind = PendingOp.OP_UPDATE;
		op.type = type;
		op.values = values;
		op.whereArgs = condition;
		pending.add(op);
		flushIfNeeded();
	}

	/**
	 * lastFlushTime starts at 0, so the first queued op flushes at once for any expire time below
	 * the current clock value. After that, the count check batches writes between expiries.
	 */
	private void flushIfNeeded() {
		if (System.currentTimeMillis() - lastFlushTime >= config
				.getExpireTime()) {
			flush();
		} else if (pending.size() >= config.getVersion()) {
			flush();
		}
	}

	public void flush() {
		if (!pending.isEmpty()) {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
			} catch (Exception e) {
				// If the database cannot be opened, the queue is kept unchanged and is retried on
				// the next flush.
				return;
			}
			// On failure, pending and lastFlushTime stay as they were, so the same ops, including
			// any that already ran, are replayed on the next flush.
			if (executeBatch(db)) {
				pending.clear();
				lastFlushTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Runs every queued op in one transaction and returns false only if an exception escapes.
	 * updateRows and deleteRows catch their own errors and return -1, and saveEntity's result is
	 * ignored, so those failures do not roll back the batch. One ContentValues is shared by all
	 * saves and is cleared in saveEntity before each use.
	 */
	private boolean executeBatch(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			for (PendingOp op : pending) {

				switch (op.kind) {
				case PendingOp.OP_SAVE:
					saveEntity((BaseEntity) ((SaveAllOp) op).items, values, db,
							config);
					break;
				case PendingOp.OP_SAVE_ALL:
					for (BaseEntity e : (Collection<? extends BaseEntity>) ((SaveAllOp) op).items) {
						saveEntity(e, values, db, config);
					}
					break;
				case PendingOp.OP_UPDATE:
					UpdateOp uop = (UpdateOp) op;
					updateRows(uop.type, uop.values, uop.whereArgs, db, config);
					break;
				case PendingOp.OP_REMOVE:
					DeleteOp dop = (DeleteOp) op;
					deleteRows(dop.type, dop.whereArgs, db, config);
					break;
				default:
					break;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				db.endTransaction();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * The condition array is split by firstOrNull and dropFirst into the whereClause and whereArgs
	 * parameters of SQLiteDatabase.update. It returns -1 for an unsupported entity or when update
	 * throws.
	 */
	private static int updateRows(Class<?> entityClass, ContentValues values,
			String[] condition, SQLiteDatabase db, CacheConfig config) {
		String entityName = entityClass.getName();
		EntityInfo info = config.getEntityInfo(entityName);
		if (info == null || !info.isDatabaseSupported()) {
			return -1;
		}
		try {
			return db.update(info.getTableName(), values, SqlUtils
					.firstOrNull(condition), SqlUtils.dropFirst(
					condition));
		} catch (Exception e) {
			return -1;
		}
	}

	private static int deleteRows(Class<?> entityClass, String[] condition,
			SQLiteDatabase db, CacheConfig config) {
		String entityName = entityClass.getName();
		EntityInfo info = config.getEntityInfo(entityName);
		if (info == null || !info.isDatabaseSupported()) {
			return -1;
		}
		try {
			return db.delete(info.getTableName(), SqlUtils
					.firstOrNull(condition), SqlUtils
					.dropFirst(condition));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Saves one entity and returns whether a row was written.
	 */
	private static boolean saveEntity(BaseEntity entity, ContentValues values,
			SQLiteDatabase db, CacheConfig config) {
		Class<?> type = entity.getClass();
		String entityName = type.getName();
		EntityInfo info = config.getEntityInfo(entityName);
		if (info == null || !info.isDatabaseSupported()) {
			return false;
		}

		values.clear();
		long id = entity.getId();
		// An id above 0 means the row already exists and is updated in place. An id of 0 or less
		// is inserted and then given its new row id.
		boolean update = id > 0;
		for (String column : info.getDatabaseColumns()) {
			if (TableMigrator.isIdColumn(column)) {
				continue;
			}
			String fieldName = info.getColumn(column).getFieldName();
			if (!SqlUtils.putFieldValue(values, entity, fieldName, column)) {
				return false;
			}
		}

		if (update) {
			// The where clause is built from the numeric id, e.g. id 7 gives "id = 7", and an
			// empty whereArgs array.
			int rows = updateRows(type, values, new String[] { "id = " + id },
					db, config);
			return rows > 0;
		}

		String tableName = info.getTableName();
		long newId = db.insert(tableName, null, values);
		if (newId >= 0) {
			// The entity keeps its row id, so saving it again updates that row.
			entity.setId(newId);

			// 行数超过上限时删除最早的记录
			int rows = countRows(db, tableName, null);

			// The row count is compared with getMemorySize, but getDbSize decides how many of the
			// oldest rows are deleted.
			if (rows > info.getMemorySize()) {
				trimTable(db, tableName, info.getDbSize());
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes the count rows with the lowest ids and returns how many it deleted. It returns 0 for
	 * an empty table and -1 when count is 0 or less or when SQL fails. For example, count 3 with
	 * ids 1, 2, 5, 9 deletes ids 1, 2 and 5.
	 */
	private static int trimTable(SQLiteDatabase db, String tableName, int count) {
		if (count <= 0) {
			return -1;
		}

		String sql = new StringBuilder().append("select id from ")
				.append(tableName).append(" order by id asc").append(" limit 0,")
				.append(count).toString();

		StringBuilder sb = new StringBuilder(sql.length());
		sb.append("delete from ").append(tableName)
				.append(" where id in ").append("(");

		int result = 0;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				int idIdx = c.getColumnIndexOrThrow("id");
				do {
					sb.append(c.getLong(idIdx)).append(",");
					result++;
				} while (c.moveToNext());
				// Replaces the trailing comma with the closing parenthesis, e.g. "(1,2,5," becomes
				// "(1,2,5)".
				sb.delete(sb.length() - 1, sb.length()).append(")");
			} else {
				return 0;
			}
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		try {
			db.execSQL(sb.toString());
		} catch (Exception e) {
			return -1;
		}
		return result;
	}

	private static int countRows(SQLiteDatabase db, String tableName,
			String[] whereArgs) {
		return queryScalar(db, tableName, new String[] { "count(1)" },
				whereArgs, int.class);
	}

	/**
	 * Reads column 0 of the first row by calling, through reflection, the Cursor getter that
	 * SqlUtils.getCursorMethodName picks for type. It returns null when there is no row or any
	 * step throws.
	 */
	private static <T> T queryScalar(SQLiteDatabase db, String tableName,
			String[] columns, String[] whereArgs, Class<T> type) {
		Cursor c = null;
		try {
			c = db.query(tableName, columns, SqlUtils
					.firstOrNull(whereArgs), SqlUtils
					.dropFirst(whereArgs), null, null, null);
			T result = null;
			if (c.moveToFirst()) {
				Method m = c.getClass().getMethod(SqlUtils.getCursorMethodName(type),
						int.class);
				return (T) m.invoke(c, 0);
			}
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * kind picks the cast and action in executeBatch. The queue methods set only OP_SAVE_ALL,
	 * OP_UPDATE and OP_REMOVE.
	 */
	private class PendingOp {
		private static final int OP_SAVE = 1;
		private static final int OP_SAVE_ALL = 2;
		private static final int OP_UPDATE = 3;
		private static final int OP_REMOVE = 4;

		public int kind;
	}

	private class SaveAllOp extends PendingOp {
		public Object items;
	}

	private class DeleteOp extends PendingOp {
		public Class<?> type;
		public String[] whereArgs;
	}

	private class UpdateOp extends PendingOp {
		public Class<?> type;
		public ContentValues values;
		public String[] whereArgs;
	}
}
