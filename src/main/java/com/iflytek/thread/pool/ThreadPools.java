/*
 * Lazily creates and caches shared executors and named HandlerThreads. The common pool is bounded
 * and sends overflow to a single-thread executor, while the cached pool grows without limit.
 * Handler threads are kept per integer id and replaced if dead. Every getter is synchronized, so
 * each executor is built once.
 */
package com.iflytek.thread.pool;

import android.os.HandlerThread;
import android.util.SparseArray;

import com.iflytek.util.log.Logging;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// 阻塞队列满时，被拒绝的任务交给单线程执行器 (newSingleThreadExecutor) 执行
public final class ThreadPools {

    private static Executor commonExecutor;
    private static Executor cachedExecutor;
    private static Executor singleExecutor;

    private static SparseArray<HandlerThread> handlerThreads;

    public static synchronized Executor getCommonExecutor() {
        if (null == commonExecutor) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // Capping core threads at 4 keeps the core size at or below the maximum of 8, which
            // ThreadPoolExecutor requires.
            int minCount = Math.min(cpuCount, 4);

            // Tasks first fill the core threads, then the 16-slot queue, then extra threads up to
            // 8. On 2 CPUs, 2 run, 16 wait, tasks 19 to 24 start new threads, and the 25th goes to
            // rejectedHandler. Idle threads above core end after 5 seconds.
            commonExecutor = new ThreadPoolExecutor(minCount, 8, 5000L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(16),
                    threadFactory, rejectedHandler);
        }
        return commonExecutor;
    }

    private static synchronized Executor getSingleExecutor() {
        if (null == singleExecutor)
            singleExecutor = Executors.newSingleThreadExecutor(threadFactory);
        return singleExecutor;
    }

    public static synchronized Executor getCachedExecutor() {
        if (null == cachedExecutor) {
            // SynchronousQueue holds nothing, so each task goes to an idle thread or a new one;
            // idle threads exit after 10 seconds.
            cachedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    10000L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(),
                    threadFactory);
        }
        return cachedExecutor;
    }

    /**
     * Handler使用的线程统一获取函数，通过 id 进行区分。通过指定线程优先级，进行创建。
     *
     * @param id       Id
     * @param name     Name for threads
     * @param priority Priority for threads
     * @return HandlerThread
     */
    public static HandlerThread getHandlerThread(int id, String name,
                                                 int priority) {
        return obtainHandlerThread(id, name, priority);
    }

    private static synchronized HandlerThread obtainHandlerThread(int id,
                                                                  String name, int priority) {
        if (null == handlerThreads) {
            handlerThreads = new SparseArray<HandlerThread>();
        }
        HandlerThread ret = handlerThreads.get(id);
        // A dead thread is replaced, while a live one is reused and the name and priority passed
        // this time are ignored. Starting it here lets callers obtain its Looper.
        if (null == ret || !ret.isAlive()) {
            ret = new HandlerThread(name, priority);
            ret.start();
            handlerThreads.put(id, ret);
        }
        return ret;
    }

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // One counter is shared across all three executors, since each uses this factory.
            return new Thread(r, "ImeWorker #" + mCount.getAndIncrement());
        }
    };

    private static final RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (Logging.isDebugLogging()) {
                Logging.w("ThreadPool",
                        "rejectedExecution, execute in cached executor");
            }
            // Rejected tasks queue on the one-thread executor and run there in submission order.
            getSingleExecutor().execute(r);
        }
    };
}
