/*
 * Base for tasks that work on both a RecordStore and a DataStore; subclasses implement call, and
 * compute returns null unless overridden.
 */
package com.iflytek.task;

import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;

import java.util.concurrent.Callable;

public abstract class BaseTask<V> implements Callable<V> {
    protected RecordStore store;
    protected DataStore database;

    public BaseTask(RecordStore store, DataStore database) {
        this.store = store;
        this.database = database;
    }

    public V compute() {
        return null;
    }
}
