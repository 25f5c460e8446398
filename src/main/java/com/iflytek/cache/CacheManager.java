/*
 * Wires one in-memory record cache, one SQLite cache and a delayed executor that runs a flush task
 * between them, using the expire time from the config. Every dao in the config gets the same
 * executor and the same two caches. Only the first init call does this work; later calls are
 * ignored even with a different config, and getDao returns null until init has run.
 */
package com.iflytek.cache;

import android.content.Context;

import com.iflytek.sqlcache.SqliteDbCache;
import com.iflytek.store.RecordCache;
import com.iflytek.task.DelayedExecutor;
import com.iflytek.task.FlushTask;

/**
 * 缓存管理器
 */
public abstract class CacheManager {

    /**
     * Volatile and set last in init, so a thread that sees true also sees the executor and config
     * written before it.
     */
    private volatile boolean initialized;
    private CacheConfig config;
    private DelayedExecutor executor;

    /**
     * 初始化数据表，注册表格
     *
     * @param context 当前缓存管理器所在上下文
     * @param config  缓存管理器参数
     */
    public void init(Context context, CacheConfig config) {
        if (!initialized) {
            RecordCache recordCache = new RecordCache(config);
            SqliteDbCache dbCache = new SqliteDbCache(context, config);
            FlushTask flushTask = new FlushTask(recordCache, dbCache);
            DelayedExecutor executor = new DelayedExecutor(config.getExpireTime(), flushTask);

            // Daos must be wired before initialized becomes true, since getDao hands them out from
            // then on.
            for (BaseDao<? extends BaseEntity> dao : config.getDaos().values()) {
                dao.setExecutor(executor);
                dao.attach(recordCache, dbCache);
            }

            this.executor = executor;
            this.config = config;
            initialized = true;
        }
    }

    public <T extends BaseDao<? extends BaseEntity>> T getDao(Class<T> cls) {
        return !initialized ? null : config.getDao(cls);
    }

}
