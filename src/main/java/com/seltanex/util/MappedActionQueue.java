package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actions waiting for a value under a key, such as callbacks waiting for the reply to a request.
 * runQueue runs and removes every action queued under the key.
 */
public class MappedActionQueue<T> {
	private final Map<String, List<AugmentedRunnable<T>>> queues = new HashMap<>();

	public synchronized void add(String key, AugmentedRunnable<T> action) {
		queues.computeIfAbsent(key, k -> new ArrayList<>()).add(action);
	}

	public synchronized void remove(String key, AugmentedRunnable<T> action) {
		List<AugmentedRunnable<T>> q = queues.get(key);
		if (q != null) {
			q.remove(action);
			if (q.isEmpty()) queues.remove(key);
		}
	}

	/** Runs, in the order they were added, the actions queued under key; returns how many ran. */
	public int runQueue(String key, T value) {
		List<AugmentedRunnable<T>> q;
		synchronized (this) {
			q = queues.remove(key);
		}
		if (q == null) return 0;
		for (AugmentedRunnable<T> action : q) action.run(value);
		return q.size();
	}
}
