/*
 * The result comes from the database call alone and the memory saves' results are ignored.
 * Entities stay queued after a run, so running the task twice saves them twice.
 */
package com.iflytek.task;

import com.iflytek.cache.BaseEntity;
import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Collects entities, then saves each to memory and them all to the database in one call.
 */
public final class SaveAllTask extends BaseTask<Boolean> {
    private Collection<BaseEntity> entities;

    @Override
    public Boolean call() throws Exception {
        return execute();
    }

    public SaveAllTask(RecordStore store, DataStore dataStore) {
        super(store, dataStore);
        entities = new LinkedList<>();
    }

    public <T extends BaseEntity> void add(T entity) {
        entities.add(entity);
    }

    public Boolean execute() throws Exception {
        for (BaseEntity entity : entities) {
            store.save(entity);
        }
        return database.saveAll(entities);
    }

}
