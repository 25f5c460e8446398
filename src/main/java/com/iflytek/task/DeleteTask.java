/*
 * Deletes matching records from the memory store first and then the database, returning the
 * database's result, or -1 when no class was configured.
 */
package com.iflytek.task;

import com.iflytek.cache.BaseEntity;
import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;

public final class DeleteTask<T extends BaseEntity> extends BaseTask<Integer> {
    private Class<T> entityClass;
    private String[] args;

    @Override
    public Integer call() throws Exception {
        return execute();
    }

    public DeleteTask(RecordStore store, DataStore database) {
        super(store, database);
    }

    /**
     * args are the where clause followed by its placeholder values, passed unchanged to both
     * stores.
     */
    public void configure(Class<T> clazz, String... args) {
        entityClass = clazz;
        this.args = args;
    }

    public Integer execute() throws Exception {
        Integer result = -1;
        if (entityClass != null) {
            store.delete(entityClass, args);
            result = database.remove(entityClass, args);
        }
        return result;
    }
}
