package com.seltanex.util;

import java.util.Arrays;

/**
 * The satellites a GPS receiver sees, from its GSV sentences: elevation, azimuth and signal to
 * noise ratio by satellite number (PRN), up to the given number of satellites.
 */
public class GpsSatelliteData
{
	private final int[] elevation, azimuth, snr;
	private final boolean[] seen;
	private int inView;

	public GpsSatelliteData(int maxSatellites)
	{
		elevation = new int[maxSatellites + 1];
		azimuth = new int[maxSatellites + 1];
		snr = new int[maxSatellites + 1];
		seen = new boolean[maxSatellites + 1];
	}

	/**
	 * Takes in one $..GSV sentence: message count, message number, satellites in view, then up to
	 * four groups of PRN, elevation, azimuth and SNR (empty when not tracked).
	 */
	public synchronized void updateFromNmeaLine(String line)
	{
		int star = line.indexOf('*');
		String[] f = (star < 0 ? line : line.substring(0, star)).split(",", -1);
		if (f.length < 4)
		{
			return;
		}
		if ("1".equals(f[2]))
		{
			Arrays.fill(seen, false);
		}
		inView = number(f, 3);
		for (int i = 4; i < f.length; i += 4)
		{
			int prn = number(f, i);
			if (prn > 0 && prn < seen.length)
			{
				seen[prn] = true;
				elevation[prn] = number(f, i + 1);
				azimuth[prn] = number(f, i + 2);
				snr[prn] = number(f, i + 3);
			}
		}
	}

	/** Field i as a number; 0 when it is missing or empty. */
	private static int number(String[] f, int i)
	{
		try
		{
			return Integer.parseInt(f[i].trim());
		}
		catch (ArrayIndexOutOfBoundsException | NumberFormatException ex)
		{
			return 0;
		}
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder b = new StringBuilder("satellites in view: " + inView + "\n");
		for (int prn = 1; prn < seen.length; prn++)
		{
			if (seen[prn])
			{
				b.append(String.format("  PRN %2d: elevation %2d, azimuth %3d, SNR %2d%n", prn, elevation[prn], azimuth[prn], snr[prn]));
			}
		}
		return b.toString();
	}
}
