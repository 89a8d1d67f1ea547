package com.seltanex.util;

/**
 * Told how much of a transfer is done: count of total units.
 */
public interface ProgressListener {
	void progress(int count, int total);
}
