/*
 * Asks the database store to flush and returns its result; the memory store is not touched.
 */
package com.iflytek.task;

import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;

public final class FlushTask extends BaseTask<Boolean> {

    @Override
    public Boolean call() throws Exception {
        return execute();
    }

    public FlushTask(RecordStore store, DataStore dataStore) {
        super(store, dataStore);
    }

    public Boolean execute() throws Exception {
        return database.flush();
    }

}
