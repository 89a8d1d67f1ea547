package com.seltanex.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds unit data until it is due (its sending window after it was queued) and then transmits it:
 * each datum becomes the value of its configuration variable, where the server's unit session
 * reads the unit's data. A queued datum that a newer one may replace (UnitDatum.isReplaceable)
 * gives its place to the newer one but keeps its earlier due time, so frequent changes still go
 * out in time.
 */
public final class UnitDataTransmissionScheduler
{
	private static final String LOG_ID = "UNIT_DATA_TX";

	private static final List<UnitDatum> queue = new ArrayList<>();
	private static final List<Long> due = new ArrayList<>();
	private static Thread transmitter;

	private UnitDataTransmissionScheduler()
	{
	}

	public static synchronized void queueDataForSending(UnitDatum datum)
	{
		long d = datum.creationTime + datum.getSendingWindow();
		for (int i = 0; i < queue.size(); i++)
		{
			if (queue.get(i).isReplaceable(datum))
			{
				datum.replacing(queue.get(i));
				queue.set(i, datum);
				due.set(i, Math.min(due.get(i), d));
				UnitDataTransmissionScheduler.class.notifyAll();
				return;
			}
		}
		queue.add(datum);
		due.add(d);
		if (transmitter == null)
		{
			transmitter = new Thread(UnitDataTransmissionScheduler::transmit, "UnitDataTransmissionScheduler");
			transmitter.setDaemon(true);
			transmitter.start();
		}
		UnitDataTransmissionScheduler.class.notifyAll();
	}

	private static void transmit()
	{
		while (true)
		{
			UnitDatum datum = null;
			synchronized (UnitDataTransmissionScheduler.class)
			{
				long next = Long.MAX_VALUE;
				for (int i = 0; datum == null && i < queue.size(); i++)
				{
					if (due.get(i) <= System.nanoTime())
					{
						datum = queue.remove(i);
						due.remove(i);
					}
					else
					{
						next = Math.min(next, due.get(i));
					}
				}
				if (datum == null)
				{
					try
					{
						long wait = next == Long.MAX_VALUE ? 0 : Math.max(1, (next - System.nanoTime()) / 1000000);
						UnitDataTransmissionScheduler.class.wait(wait);
					}
					catch (InterruptedException ex)
					{
						return;
					}
					continue;
				}
			}
			try
			{
				InformationDaemon.setConfiguration(datum.getConfigurationID(), datum.getConfigurationValue());
				Log.debug(LOG_ID, "Sent %s", datum);
			}
			catch (Exception ex)
			{
				Log.warn(LOG_ID, "Unable to send " + datum, ex);
			}
		}
	}
}
