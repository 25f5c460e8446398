/*
 * Updates records in both stores in one of two ways: by class with ContentValues and a where
 * clause, or by saving a whole entity. configure sets only the entity and where arguments, leaving
 * entityClass and values null, so a task configured this way takes the entity branch.
 */
package com.iflytek.task;

import android.content.ContentValues;

import com.iflytek.cache.BaseEntity;
import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;

public final class UpdateTask<T extends BaseEntity> extends BaseTask<Integer> {
    private T entity;
    private Class<T> entityClass;
    private ContentValues values;
    private String[] whereArgs;

    @Override
    public Integer call() throws Exception {
        return execute();
    }

    public UpdateTask(RecordStore store, DataStore database) {
        super(store, database);
    }

    public void configure(T entity, String... whereArgs) {
        this.entity = entity;
        this.whereArgs = whereArgs;
    }

    /**
     * The class branch wins when entityClass is set; with neither entityClass nor entity the
     * result is -1.
     */
    public Integer execute() throws Exception {
        Integer result = -1;
        if (entityClass != null) {
            store.update(entityClass, values, whereArgs);
            result = database.update(entityClass, values, whereArgs);
        } else if (entity != null) {
            store.save(entity);
            // The entity replaces its cached copy under its own key, while the database applies it
            // to rows matching whereArgs.
            result = database.updateFrom(entity, whereArgs);
        }
        return result;
    }

}
