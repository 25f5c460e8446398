/*
 * Implements DataStore over SQLite, sending every write to a PendingWriter and serving reads
 * directly from the database. The DbHelper created here is shared with the writer, so both use the
 * same database. query flushes the queue first, so writes made through this object are visible to
 * it. It then maps each cursor row to a new entity by setting its fields through reflection, using
 * the column-to-field mapping in EntityInfo.
 */
package com.iflytek.sqlcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheConfig;
import com.iflytek.cache.CacheSpec;
import com.iflytek.cache.EntityInfo;
import com.iflytek.database.util.CollectionUtils;
import com.iflytek.database.util.SqlUtils;
import com.iflytek.util.log.Logging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * SQLite缓存类 在SQLite数据库内完成缓存文件的操作
 * 
 * 
 */
public class SqliteDbCache implements DataStore {
    /**
     * 操作SQLite数据库的辅助类
     */
    private DbHelper helper;
    /**
     * 缓存文件项写入操作对象
     */
    private PendingWriter writer;
    /**
     * SQLite数据库配置信息
     */
    private CacheConfig config;

    /**
     * The writer is built from the same helper and config. Writes are therefore only queued until
     * the writer flushes.
     */
    public SqliteDbCache(Context context, CacheConfig config) {
        this.helper = new DbHelper(context, config);
        this.writer = new PendingWriter(config, helper);
        this.config = config;
    }

    /**
     * Returns true as soon as the items are queued, even if the later write fails or the
     * collection is empty.
     */
    @Override
    public <T extends BaseEntity> boolean saveAll(Collection<T> items) {
        writer.queueSaveAll(items);
        return true;
    }

    @Override
    public <T extends BaseEntity> int remove(Class<T> entityClass,
            String... condition) {
        writer.queueRemove(entityClass, condition);
        return 0;
    }

    @Override
    public <T extends BaseEntity> int update(Class<T> entityClass,
            ContentValues values, String... condition) {
        writer.queueUpdate(entityClass, values, condition);
        return 0;
    }

    @Override
    public <T extends BaseEntity> int updateFrom(T queryEntity, String... condition) {
        writer.queueUpdateFrom(queryEntity, condition);
        return 0;
    }

    @Override
    public <T extends BaseEntity> List<T> query(Class<T> entityClass,
            CacheSpec spec) {
        String entityName = entityClass.getName();
        EntityInfo info = config.getEntityInfo(entityName);
        // An entity with no database-backed EntityInfo returns null before any queued writes are
        // flushed.
        if (info == null || !info.isDatabaseSupported()) {
            return null;
        }
        // 查询之前先执行写操作
        writer.flush();

        Cursor c = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // With no spec, all columns and all rows are read in the table's own order.
            if (spec == null) {
                c = db.query(info.getTableName(), null, null, null, null, null,
                        null);
            } else {
                String offset = spec.getOffset();
                String limit = spec.getLimit();
                if (offset != null) {
                    // With an offset the limit becomes offset then limit, with 0 when the limit is
                    // null, e.g. offset k and no limit give k,0.
                    limit = offset + "," + (limit == null ? "0" : limit);
                }

                // The spec's parts are passed in the argument order of SQLiteDatabase.query.
                c = db.query(info.getTableName(), spec.getColumns(), SqlUtils
                        .firstOrNull(spec.getWhere()), SqlUtils
                        .dropFirst(spec.getWhere()), spec
                        .getGroupBy(), null, spec.getOrderBy(), limit);
            }
            // A query that matches no rows returns null, not an empty list.
            if (c.moveToFirst()) {
                List<T> result = new ArrayList<T>();
                do {
                    // entityClass.newInstance needs an accessible no-argument constructor. If it
                    // throws, the exception is logged and null is returned.
                    T entity = entityClass.newInstance();
                    for (String column : info.getDatabaseColumns()) {
                        // Every entity column must be in the cursor; a projection from
                        // getColumns that leaves one out throws and the whole query returns
                        // null.
                        int i = c.getColumnIndexOrThrow(column);
                        Field field = CollectionUtils.findField(entityClass, info
                                .getColumn(column).getFieldName());
                        // If a column's field cannot be found on the class, the whole query
                        // returns null, even for rows already mapped.
                        if (field == null) {
                            return null;
                        }
                        Class<?> type = field.getType();
                        String getter = SqlUtils.getCursorMethodName(type);
                        Method m = c.getClass().getMethod(getter, int.class);
                        Object value = m.invoke(c, i);
                        field.setAccessible(true);
                        // Boolean fields are compared by their string form, so a stored 0 or 1
                        // becomes false or true. Any other value is left as the getter returned
                        // it.
                        if (type == boolean.class || type == Boolean.class) {
                            if ("0".equals(String.valueOf(value))) {
                                value = false;
                            } else if ("1".equals(String.valueOf(value))) {
                                value = true;
                            }
                        } else if (type == char.class
                                || type == Character.class) {
                            // A char field takes the first character of the string the cursor
                            // getter returned.
                            value = ((String) value).charAt(0);
                        }
                        field.set(entity, value);
                    }
                    result.add(entity);
                } while (c.moveToNext());
                return result;
            }
        } catch (Exception e) {
            // Any failure, such as a missing column, a missing getter or a wrong field type, is
            // only logged, and the method falls through to return null.
            Logging.i("SqliteDbCache", "Exception e: " + e.getLocalizedMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Always returns true, whether or not the queued writes reached the database.
     */
    @Override
    public boolean flush() {
        writer.flush();
        return true;
    }
}
