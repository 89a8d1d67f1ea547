package com.seltanex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the work of the sequence renderers on shared daemon threads. The capacity is how many run at
 * once; the rest wait their turn. A negative capacity (Command Center, which previews many messages
 * at a time) means no limit.
 */
public final class SequenceRendererThreadPool
{
	private static int capacity = 2;
	private static ExecutorService pool = null;
	private static final AtomicInteger threadCount = new AtomicInteger();

	private static final ThreadFactory factory = r -> {
		Thread t = new Thread(r, "SequenceRenderer-" + threadCount.incrementAndGet());
		t.setDaemon(true);
		return t;
	};

	private SequenceRendererThreadPool() {}

	/** Work already handed over keeps running; new work goes to a pool of the new capacity. */
	public static synchronized void setCapacity(int newCapacity)
	{
		capacity = newCapacity;
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}

	public static synchronized void execute(Runnable work)
	{
		if (pool == null) {
			pool = capacity < 0 ? Executors.newCachedThreadPool(factory) : Executors.newFixedThreadPool(Math.max(1, capacity), factory);
		}
		pool.execute(work);
	}
}
