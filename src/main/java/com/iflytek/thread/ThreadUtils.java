package com.iflytek.thread;

import android.os.HandlerThread;

import com.iflytek.thread.pool.ThreadPools;

import java.util.concurrent.Executor;

/**
 * Routes tasks to the shared pools: the cached pool when withCache is true, otherwise the bounded
 * common pool.
 */
public class ThreadUtils {

    public static Executor getExecutor(boolean withCache) {
        return withCache ? ThreadPools.getCachedExecutor() : ThreadPools
                .getCommonExecutor();
    }

    public static void executeTask(Runnable command, boolean withCache) {
        dispatchTask(command, withCache);
    }

    /**
     * Uses the common pool, which is bounded; overflow goes to the single-thread fallback.
     */
    public static void execute(Runnable command) {
        dispatchTask(command, false);
    }

    private static void dispatchTask(Runnable command, boolean withCache) {
        final Executor exec = getExecutor(withCache);
        exec.execute(command);
    }

    /**
     * 通过线程池获取 HandlerThread，创建 Handler 时可以方便进行统一管理
     *
     * @param id         ThreadType 枚举里 id，唯一的 key 值
     * @param name       Thread name.
     * @param threadPrio HandlerThread 线程分级
     * @return HandlerThread 返回 HandlerThread
     * @see android.os.Process#THREAD_PRIORITY_BACKGROUND
     */
    public static HandlerThread createHandlerThread(int id, String name,
                                                    int threadPrio) {
        return ThreadPools.getHandlerThread(id, name, threadPrio);
    }

}
