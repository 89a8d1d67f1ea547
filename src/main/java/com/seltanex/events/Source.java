package com.seltanex.events;

import com.seltanex.info.InformationDaemon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A data source of the unit: it reads its device and gives a value that event schedules compare
 * with their range. A source's device is a file under /sys/class/sensors (below the device root)
 * holding its reading as text.
 */
public abstract class Source
{
	public static final String SENSOR_DIR = "/sys/class/sensors/";

	/** The ID that event schedules name, e.g. "Radar". */
	public final String id;

	protected Source(String id)
	{
		this.id = id;
	}

	/** Reads the device; the value for the schedules, or null when there is no reading. */
	public abstract Integer read();

	/** Carries out a configuration command; the answer, or null for none. */
	public String configCommand(String command, String argument)
	{
		return null;
	}

	/** The numbers in the named sensor file, or null if it can't be read. */
	protected static double[] readDevice(String name)
	{
		File f = InformationDaemon.deviceFile(SENSOR_DIR + name);
		if (!f.isFile())
		{
			return null;
		}
		try
		{
			String[] parts = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+");
			double[] values = new double[parts.length];
			for (int i = 0; i < parts.length; i++)
			{
				values[i] = Double.parseDouble(parts[i]);
			}
			return values;
		}
		catch (IOException | NumberFormatException ex)
		{
			return null;
		}
	}

	/** A number from the configuration, or 0 when it is unset or not a number. */
	protected static double configurationNumber(String key)
	{
		try
		{
			return Double.parseDouble(InformationDaemon.getConfiguration(key));
		}
		catch (NullPointerException | NumberFormatException ex)
		{
			return 0;
		}
	}
}
