package com.seltanex.events;

import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.util.SourceConfigCommandListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The unit's data sources: battery, temperature, photocells and radar. Once started it reads
 * them every second and tells each new value to the data listeners (the schedulers' event
 * schedules). A configuration command goes to the source it names (the radar answers as
 * "PD300-1"); its answer goes to the listeners registered for that source.
 */
public class SourceDaemon2 implements LocalSourceProvider
{
	private static final String LOG_ID = "SOURCES";

	public final BatterySource battery = new BatterySource();
	public final TemperatureSource temperature = new TemperatureSource();
	public final PhotoCells photoCells = new PhotoCells();
	public final RadarSource radar = new RadarSource();
	private final Source[] sources = { battery, temperature, photoCells, radar };

	private final Map<String, Integer> values = new ConcurrentHashMap<>();
	private final List<BiConsumer<String, Integer>> dataListeners = new CopyOnWriteArrayList<>();
	private final Map<String, List<SourceConfigCommandListener>> configListeners = new ConcurrentHashMap<>();

	/**
	 * The sources are read in this process, so the connection manager and secret of the unit's
	 * protocols are not needed for them.
	 */
	public SourceDaemon2(DirectConnectionManager connectionManager, byte[] networkSecret)
	{
	}

	public void start()
	{
		Thread t = new Thread(() -> {
			while (true)
			{
				for (Source s : sources)
				{
					Integer v = s.read();
					if (v != null && !v.equals(values.put(s.id, v)))
					{
						for (BiConsumer<String, Integer> l : dataListeners)
						{
							l.accept(s.id, v);
						}
					}
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}, "SourceDaemon2");
		t.setDaemon(true);
		t.start();
	}

	/** Told each new value of a source: its ID and the value. */
	public void addDataListener(BiConsumer<String, Integer> listener)
	{
		dataListeners.add(listener);
	}

	/** The latest value of the source, or null. */
	public Integer getValue(String sourceID)
	{
		return values.get(sourceID);
	}

	public void addConfigCommandListener(String sourceID, SourceConfigCommandListener listener)
	{
		configListeners.computeIfAbsent(sourceID, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void removeConfigCommandListener(String sourceID, SourceConfigCommandListener listener)
	{
		List<SourceConfigCommandListener> l = configListeners.get(sourceID);
		if (l != null)
		{
			l.remove(listener);
		}
	}

	/** Carries out the command on a thread of its own; the answer reaches the source's listeners. */
	public void sendConfigCommand(String sourceID, String command, String argument)
	{
		Source target = RadarSource.PD300_ID.equals(sourceID) ? radar : null;
		for (Source s : sources)
		{
			if (s.id.equals(sourceID))
			{
				target = s;
			}
		}
		if (target == null)
		{
			Log.warn(LOG_ID, "No source %s for the command %s", sourceID, command);
			return;
		}
		final Source s = target;
		new Thread(() -> {
			String answer = s.configCommand(command, argument);
			if (answer == null)
			{
				return;
			}
			for (SourceConfigCommandListener l : configListeners.getOrDefault(sourceID, List.of()))
			{
				l.sourceConfigCommand(sourceID, command, answer);
			}
		}, "SourceConfigCommand").start();
	}
}
