/*
 * Reads entities cache-first: it asks the memory store and, on a null or empty answer, queries the
 * database and copies any rows found into the memory store with saveAll, so the next identical
 * query can be served from memory. execute runs the callback synchronously before returning.
 * configure must be called first; it sets mode to 1.
 */
package com.iflytek.task;

import com.iflytek.cache.BaseEntity;
import com.iflytek.cache.CacheSpec;
import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;
import com.iflytek.database.util.CollectionUtils;

import java.util.List;

public final class QueryTask<T extends BaseEntity> extends BaseTask<List<T>> {
    private Class<T> entityClass;
    private QueryCallback<T> callback;
    private CacheSpec selection;
    // 1: deliver all results, 2: only the first one, 3: only the last one
    private int mode;

    @Override
    public List<T> call() throws Exception {
        return execute();
    }

    public QueryTask(RecordStore store, DataStore dataStore) {
        super(store, dataStore);
    }

    public void configure(Class<T> clazz, CacheSpec spec, QueryCallback<T> callback) {
        mode = 1;
        this.callback = callback;
        selection = spec;
        entityClass = clazz;
    }

    private List<T> query(Class<T> clazz, CacheSpec spec) {
        List<T> list = store.query(clazz, spec);
        if (CollectionUtils.isCollectionEmpty(list)) {
            list = database.query(clazz, spec);
            // Only a non-empty database result is cached, so misses are looked up in the database
            // again every time.
            if (!CollectionUtils.isCollectionEmpty(list)) {
                store.saveAll(list);
            }
        }
        return list;
    }

    public List<T> execute() throws Exception {
        List<T> list = null;
        switch (mode) {
            case 1:
                list = query(entityClass, selection);
                if (callback != null) {
                    callback.onResult(list, false);
                }
                break;
            case 2:
                list = query(entityClass, selection);
                if (callback != null) {
                    if (!CollectionUtils.isCollectionEmpty(list)) {
                        // subList is a view of the result list; for a list of three, mode 3 passes
                        // subList(2, 3), the last element.
                        callback.onResult(list.subList(0, 1), false);
                    } else {
                        // An empty or null result reaches the callback as null.
                        callback.onResult(null, false);
                    }
                }
                break;
            case 3:
                list = query(entityClass, selection);
                if (callback != null) {
                    if (!CollectionUtils.isCollectionEmpty(list)) {
                        int pos = list.size();
                        callback.onResult(list.subList(pos - 1, pos), false);
                    } else {
                        callback.onResult(null, false);
                    }
                }
                break;
        }
        return list;

    }

}
