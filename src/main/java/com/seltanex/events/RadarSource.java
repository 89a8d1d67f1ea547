package com.seltanex.events;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The speed the radar measures ("Radar", in the radar's units) from the radar_speed sensor file.
 * When the auxiliary sensor is the PD300 radar (the "AUX Sensor" setting names its program), the
 * radar is configurable as "PD300-1": a command runs that program (below the device root) with
 * the command and its argument, and the first line it prints is the answer.
 */
public class RadarSource extends Source
{
	private static final String LOG_ID = "RADAR";
	public static final String PD300_PROGRAM = "/usr/bin/run_hr-pd300.sh";
	public static final String PD300_ID = "PD300-1";

	public static volatile boolean gunIsConfigurable = PD300_PROGRAM.equals(InformationDaemon.getConfiguration("AUX Sensor"));

	public RadarSource()
	{
		super("Radar");
	}

	@Override
	public Integer read()
	{
		gunIsConfigurable = PD300_PROGRAM.equals(InformationDaemon.getConfiguration("AUX Sensor"));
		double[] speed = readDevice("radar_speed");
		return speed == null ? null : (int)Math.round(speed[0]);
	}

	@Override
	public String configCommand(String command, String argument)
	{
		File program = InformationDaemon.deviceFile(PD300_PROGRAM);
		if (!gunIsConfigurable || !program.canExecute())
		{
			Log.warn(LOG_ID, "The radar can't take %s: it is not a configurable radar.", command);
			return null;
		}
		try
		{
			Process p = new ProcessBuilder(program.getPath(), command, argument).redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)))
			{
				String answer = r.readLine();
				p.waitFor();
				return answer == null ? "" : answer.trim();
			}
		}
		catch (Exception ex)
		{
			Log.warn(LOG_ID, "The radar command " + command + " failed", ex);
			return null;
		}
	}
}
