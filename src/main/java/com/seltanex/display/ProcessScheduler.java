package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.util.SchedulerProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the unit's timed tasks (SchedulerProcess) on one thread: each after its delay, then again
 * every period if it has one. A task is run outside the lock, so it may add, reset or remove
 * tasks itself.
 */
public class ProcessScheduler
{
	private static final String LOG_ID = "PROCESS_SCHED";

	private final List<SchedulerProcess> processes = new ArrayList<>();
	private Thread thread;

	public synchronized void addProcess(SchedulerProcess p)
	{
		p.nextRunTime = System.currentTimeMillis() + p.delay;
		if (!processes.contains(p))
		{
			processes.add(p);
		}
		if (thread == null)
		{
			thread = new Thread(this::runProcesses, "ProcessScheduler");
			thread.setDaemon(true);
			thread.start();
		}
		notifyAll();
	}

	/** Starts the process's delay over. */
	public void resetProcess(SchedulerProcess p)
	{
		addProcess(p);
	}

	public synchronized void removeProcess(SchedulerProcess p)
	{
		processes.remove(p);
		notifyAll();
	}

	private void runProcesses()
	{
		while (true)
		{
			SchedulerProcess due = null;
			synchronized (this)
			{
				long now = System.currentTimeMillis();
				long next = Long.MAX_VALUE;
				for (SchedulerProcess p : processes)
				{
					if (p.nextRunTime <= now)
					{
						due = p;
						break;
					}
					next = Math.min(next, p.nextRunTime);
				}
				if (due == null)
				{
					try
					{
						wait(next == Long.MAX_VALUE ? 0 : next - now);
					}
					catch (InterruptedException ex)
					{
						return;
					}
					continue;
				}
				if (due.period > 0)
				{
					due.nextRunTime = (due.fixedRate ? due.nextRunTime : now) + due.period;
				}
				else
				{
					processes.remove(due);
				}
			}
			try
			{
				due.run();
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, "Process " + due + " failed", ex);
			}
			synchronized (this)
			{
				if (due.period > 0 && !due.fixedRate && processes.contains(due))
				{
					due.nextRunTime = System.currentTimeMillis() + due.period;
				}
			}
		}
	}
}
