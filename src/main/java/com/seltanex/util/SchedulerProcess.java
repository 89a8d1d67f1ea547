package com.seltanex.util;

/**
 * A task for the unit's process scheduler: runs runnable after delay milliseconds, then every
 * period milliseconds (0 = only once). With fixedRate, periods count from the planned start of
 * the previous run, otherwise from its end.
 */
public class SchedulerProcess implements Runnable
{
	public final int delay;
	public final int period;
	public final boolean fixedRate;
	public final Runnable runnable;
	public final String name;
	/** Kept by the scheduler: when the process is due next (System.currentTimeMillis()). */
	public volatile long nextRunTime;

	public SchedulerProcess(int delay, int period, boolean fixedRate, Runnable runnable, String name)
	{
		this.delay = delay;
		this.period = period;
		this.fixedRate = fixedRate;
		this.runnable = runnable;
		this.name = name;
	}

	@Override
	public void run()
	{
		runnable.run();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
