/*
 * Gives entity daos their save, update, delete and query operations, each built as a task over a
 * shared record store and database. attach and setExecutor must both be called, which
 * CacheManager.init does, before any operation runs. Each operation configures a task and passes
 * it to execute, which first tries the task directly on the calling thread. Only when that yields
 * null does it hand the same task to the delayed executor and block for the answer. Null results
 * are then turned into false or 0, except for query, which passes null through.
 */
package com.iflytek.cache;

import android.os.Looper;

import com.iflytek.sqlcache.DataStore;
import com.iflytek.store.RecordStore;
import com.iflytek.task.BaseTask;
import com.iflytek.task.DelayedExecutor;
import com.iflytek.task.DeleteTask;
import com.iflytek.task.QueryTask;
import com.iflytek.task.SaveAllTask;
import com.iflytek.task.UpdateTask;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * dao
 */
public abstract class BaseDao<T extends BaseEntity> {

    /**
     * Both set in attach; every task built below gets these two, so calling an operation before
     * attach passes nulls to the task.
     */
    private RecordStore store;
    private DataStore database;
    private DelayedExecutor executor;

    /**
     * The same store and database pair is given to every dao by CacheManager.init.
     */
    void attach(RecordStore cache, DataStore database) {
        this.store = cache;
        this.database = database;
    }

    void setExecutor(DelayedExecutor executor) {
        this.executor = executor;
    }

    /**
     * A non-null value from compute is returned at once; null sends the task down the background
     * path, so null can never be a final successful answer here. The task is reused as the
     * FutureTask's callable, so the second attempt runs the same configured work.
     */
    protected <V> V execute(BaseTask<V> task) {
        V ret = task.compute();
        if (null == ret) {
            long id = Thread.currentThread().getId();
            long mainThreadId = Looper.getMainLooper().getThread().getId();
            // The background path blocks while waiting, so it is refused on the Android main
            // thread with a RuntimeException rather than stalling the UI.
            if (id == mainThreadId) {
                throw new RuntimeException("can not perform a time-consuming operation on ui thread, this case may read database");
            }
            FutureTask<V> futureTask = new FutureTask<>(task);
            executor.post(futureTask);
            try {
                // Waits at most 10 seconds; interruption, task failure or timeout all yield null,
                // and a task that has not started yet is cancelled so it cannot write later.
                ret = futureTask.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                futureTask.cancel(false);
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that get cleared, so callers up the stack can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }
                ret = null;
            }
        }
        return ret;
    }


    protected boolean save(T item) {
        SaveAllTask task = new SaveAllTask(store, database);
        task.add(item);
        Boolean ret = execute(task);
        // A null from execute (timeout, failure or interruption) reads as not saved.
        return null == ret ? false : ret;
    }


    /**
     * Returns the count from UpdateTask, or 0 when execute gave null; where is passed through
     * unchanged to the task.
     */
    protected int update(T entity, String... where) {
        UpdateTask<T> task = new UpdateTask<>(store, database);
        task.configure(entity, where);
        Integer ret = execute(task);
        return null == ret ? 0 : ret;
    }


    protected int delete(Class<T> cls, String... where) {
        DeleteTask<T> task = new DeleteTask<>(store, database);
        task.configure(cls, where);
        Integer ret = execute(task);
        return null == ret ? 0 : ret;
    }


    /**
     * May return null when the background query times out or fails, not an empty list.
     */
    protected List<T> query(Class<T> cls, CacheSpec spec) {
        QueryTask<T> task = new QueryTask<>(store, database);
        task.configure(cls, spec, null);
        return execute(task);
    }


}
