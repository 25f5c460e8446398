/*
 * Checks the ThreadUtils pools and LooperHandler from plain JUnit threads. Tasks must run on
 * threads named ImeWorker. The common pool must pass work beyond its threads and queue to another
 * executor. A handler for a thread type must get its messages on that type's thread. Latches with
 * timeouts stop a hung pool from blocking the run for good.
 */
package com.iflytek.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.iflytek.thread.type.ThreadType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThreadHelpersTest {

    @Test
    public void poolsRunTasksOnWorkerThreads() throws Exception {
        // Counts down once per task; the await below fails the test if both tasks have not run
        // within 5 s.
        final CountDownLatch done = new CountDownLatch(2);
        final String[] names = new String[2];
        ThreadUtils.execute(() -> {
            names[0] = Thread.currentThread().getName();
            done.countDown();
        });
        ThreadUtils.executeTask(() -> {
            names[1] = Thread.currentThread().getName();
            done.countDown();
        }, true);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(names[0].startsWith("ImeWorker #"));
        assertTrue(names[1].startsWith("ImeWorker #"));
    }

    @Test
    public void commonPoolHandsOverflowToTheSingleExecutor() throws Exception {
        // 8 threads and 16 queued tasks fill the common pool; the 25th task still starts at once.
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger started = new AtomicInteger();
        final CountDownLatch finished = new CountDownLatch(25);
        for (int i = 0; i < 25; i++) {
            ThreadUtils.execute(() -> {
                started.incrementAndGet();
                try {
                    // Each task holds its thread until the gate opens, so the running and queued
                    // counts stay fixed while the test counts starts. The 10 s limit frees the
                    // threads if the test fails first.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                finished.countDown();
            });
        }
        // Polls up to 250 × 20 ms, about 5 s, until 9 tasks have started: 8 on the common pool's
        // threads and 1 handed on, while 16 wait in the queue.
        for (int i = 0; i < 250 && started.get() < 9; i++) {
            Thread.sleep(20);
        }
        // Exactly 9 must have started: fewer means the overflow task did not start, more means a
        // queued task ran early.
        assertEquals(9, started.get());
        gate.countDown();
        // Once the gate opens, the 16 queued tasks must run too, and all 25 must finish.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void looperHandlerDeliversOnItsTypeThread() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        final String[] seen = new String[1];
        LooperHandler handler = new LooperHandler(ThreadType.BACKGROUND_LOG_THREAD) {
            @Override
            protected void onHandleMessage(Message msg) {
                seen[0] = Thread.currentThread().getName() + ":" + msg.what;
                handled.countDown();
            }
        };
        handler.sendEmptyMessage(3);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // The thread for BACKGROUND_LOG_THREAD is named log, and what 3 arrives unchanged.
        assertEquals("log:3", seen[0]);
    }
}
