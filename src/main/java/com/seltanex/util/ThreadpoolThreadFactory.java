package com.seltanex.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "name-1", "name-2", ... for a thread pool.
 */
public class ThreadpoolThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public ThreadpoolThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
