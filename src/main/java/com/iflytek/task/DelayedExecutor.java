/*
 * Posts FutureTasks to a handler built for the database IO thread type and, after each post,
 * restarts a single delayed run of the flush task. Each post cancels and re-posts that runnable,
 * so the flush fires only after mDelayMillis with no new post, and a steady stream of posts keeps
 * deferring it. With a delay of zero or less the flush is never scheduled.
 */
package com.iflytek.task;

import android.os.Handler;
import android.os.Message;

import com.iflytek.thread.LooperHandler;
import com.iflytek.thread.type.ThreadType;

import java.util.concurrent.FutureTask;

public final class DelayedExecutor {
    private long mDelayMillis;
    private Runnable mDelayedTask;
    private Handler mHandler = new WorkerHandler();


    public DelayedExecutor(long delayMillis, final FlushTask task) {
        mDelayMillis = delayMillis;
        // A plain Runnable, not a FutureTask, so the task runs again each time it is posted.
        mDelayedTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the flush are swallowed, so a failed flush is not reported
                    // anywhere.
                    task.call();
                } catch (Exception e) {
                }
            }
        };
    }

    public void post(FutureTask<?> task) {
        mHandler.post(task);
        schedule(false);
    }


    private void schedule(boolean runImmediately) {
        if (mDelayMillis > 0) {
            mHandler.removeCallbacks(mDelayedTask);
            if (runImmediately) {
                mHandler.post(mDelayedTask);
            } else {
                mHandler.postDelayed(mDelayedTask, mDelayMillis);
            }
        }
    }


    /**
     * Its message handler does nothing; only posted runnables do work.
     */
    private static class WorkerHandler extends LooperHandler {
        public WorkerHandler() {
            super(ThreadType.DATABASE_IO_THREAD);
        }

        @Override
        protected void onHandleMessage(Message msg) {
        }
    }

}
