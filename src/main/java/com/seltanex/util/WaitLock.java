package com.seltanex.util;

/**
 * A one-shot gate: threads wait until some other thread calls finish().
 */
public class WaitLock {
	private boolean finished = false;

	public synchronized void finish() {
		finish(true);
	}

	/** Sets the finished state; finishing wakes every waiting thread. */
	public synchronized void finish(boolean finished) {
		this.finished = finished;
		if (finished) notifyAll();
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	/** Waits until finished; returns false if interrupted first. */
	public synchronized boolean waitUntilFinished() {
		while (!finished) {
			try {
				wait();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Waits until finished or until timeoutMs have passed; returns whether it finished. */
	public synchronized boolean waitUntilFinished(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!finished) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) return false;
			try {
				wait(left);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
