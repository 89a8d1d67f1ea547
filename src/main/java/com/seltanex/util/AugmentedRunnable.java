package com.seltanex.util;

/**
 * A piece of work that is handed a value when it runs, such as the reply to a request.
 */
public interface AugmentedRunnable<T> {
	void run(T value);
}
