/*
 * Provides one shared executor for background work and names each of its threads with a running
 * number.
 */
package com.iflytek.cloud.im.core.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManager
{
	private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(
			15);
	private static final ThreadFactory threadFactory = new ThreadFactory()
	{
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread t = new Thread(runnable, "ThreadPoolManager_Task #"
					+ threadNumber.getAndIncrement());
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};

	/**
	 * Starts up to 10 core threads and then queues up to 15 tasks before growing to 15 threads;
	 * once 15 threads are busy and the queue is full, further tasks are silently dropped by
	 * DiscardPolicy, and threads above the core count exit after 10 idle seconds.
	 */
	public static final ExecutorService executor = new ThreadPoolExecutor(10,
			15, 10L, TimeUnit.SECONDS, taskQueue, threadFactory,
			new ThreadPoolExecutor.DiscardPolicy());
}
