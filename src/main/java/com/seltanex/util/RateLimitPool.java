package com.seltanex.util;

import com.seltanex.info.Log;

/**
 * A credit pool kept in nanoseconds. Each granted try costs rate, and credit grows one nanosecond
 * for each nanosecond since the last granted try, capped at maxPool.
 */
public final class RateLimitPool
{
	private static final String LOG_ID = "RateLimitPool";

	public RateLimitPool(int initialTries, long refillRateMs, int maximumTriesInPool, long minTimeBetweenTriesMs)
//		@initialTries          How many tries to initially permit.  Positive integers only
//		@refillRateMs          The rate per which an attempt is added to the pool of available attempts, in milliseconds
//		@maximumTriesInPool    The maximum number of attempts to retain in the pool
	{
		this.maxTries = maximumTriesInPool;
		// With refillRateMs 1000 and initialTries 3, rate is 1e9 ns and pool starts at 3e9.
		this.rate = refillRateMs*1_000_000;
		this.pool = initialTries*this.rate;
		this.minTimeBetweenTries = minTimeBetweenTriesMs * 1_000_000;

		this.maxPool = this.maxTries * this.rate;
		this.lastAttemptTime = System.nanoTime();
	}

	public synchronized boolean consumeAttempt()
	{
		long new_pool; // the new value of the pool

		long elapsed_time = System.nanoTime() - lastAttemptTime;

		// A denial leaves lastAttemptTime alone, so elapsed time keeps adding up. A try is granted
		// while pool plus elapsed is not negative, so the charge can push pool as low as minus
		// rate.
		if(elapsed_time + pool < 0 || elapsed_time < minTimeBetweenTries)
		{
			/* If we're inside the minimum time between tries, deny
			 * the attempt even if we do have a viable pool.
			 * 
			 * Also used to compensate for overflow errors that
			 * forcibly drop the pool.
			 */
			return false;
		}

		// Pool change is physical time elapsed while stopped, minus the amount used when we decrement.			
		new_pool = pool + elapsed_time - rate;

		lastAttemptTime = System.nanoTime();


		// prevent pool from growing too large.
		if(new_pool > maxPool)
		{
			new_pool = maxPool;
		}
		
		pool = new_pool;

		return true;
	}

	public synchronized void addTries(double count)
//		@count    How many tries to add
	{
		// count may be fractional, so 0.5 adds half a try's worth of credit.
		this.pool = Math.min(this.pool + (long)(count * rate), this.maxPool);
	}

	private final long rate;
	private final int  maxTries;
	private final long minTimeBetweenTries;

	private       long pool;
	private       long lastAttemptTime;   

	private final long maxPool;

	public void debug()
	{ Log.info(LOG_ID, "Values:\npool == %d\nrate == %d\nmaxPool == %d", this.pool, this.rate, this.maxPool); }

}
