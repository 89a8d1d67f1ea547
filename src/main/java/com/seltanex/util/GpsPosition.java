package com.seltanex.util;

import java.util.Locale;

/**
 * A position fix: latitude and longitude in degrees, its uncertainty in meters, the GPS lock
 * quality (0 no lock, 1 GPS, 2 differential, as in NMEA GGA), whether the fix is 3D, the number of
 * satellites, the altitude in meters and the time of the fix (ms since 1970).
 * The info variable format is "lat,lon,uncertainty,lockQuality,satellites,altitude,lockTime,fix3D";
 * the old format is "+lat, +lon, lockQuality" with the coordinates in millionths of a degree.
 */
public class GpsPosition
{
	public static final GpsPosition[] NULL_ARRAY = new GpsPosition[0];

	/** Meters of error per unit of horizontal dilution of precision of a 3D fix; a 2D fix counts double. */
	static final double METERS_PER_HDOP = 5.0;
	static final double EARTH_RADIUS = 6371000.0;

	public double lat;
	public double lon;
	public double uncertainty;
	public int lockQuality;
	public int fix3D;
	public int satellites;
	public double altitude;
	public long lockTime;

	public GpsPosition()
	{
	}

	public GpsPosition(double lat, double lon, double uncertainty)
	{
		this(lat, lon, 1, 1, 0, uncertainty, 0, System.currentTimeMillis());
	}

	public GpsPosition(double lat, double lon, int lockQuality, int fix3D, int satellites, double uncertainty, double altitude, long lockTime)
	{
		this.lat = lat;
		this.lon = lon;
		this.lockQuality = lockQuality;
		this.fix3D = fix3D;
		this.satellites = satellites;
		this.uncertainty = uncertainty;
		this.altitude = altitude;
		this.lockTime = lockTime;
	}

	/**
	 * Reads an NMEA GGA sentence ("$GPGGA,time,ddmm.mmmm,N,dddmm.mmmm,W,quality,satellites,hdop,altitude,M,...").
	 * A sentence without coordinates gives lock quality 0. The fix time is now.
	 */
	public GpsPosition(String gga, boolean fixIs3D)
	{
		String[] f = gga.split("\\*")[0].split(",", -1);
		if (f.length < 10) throw new IllegalArgumentException("short GGA sentence: " + gga);
		lockTime = System.currentTimeMillis();
		fix3D = fixIs3D ? 1 : 0;
		lockQuality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
		satellites = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
		if (f[2].isEmpty() || f[4].isEmpty()) {
			lockQuality = 0;
			return;
		}
		lat = degrees(f[2], 2) * ("S".equals(f[3]) ? -1 : 1);
		lon = degrees(f[4], 3) * ("W".equals(f[5]) ? -1 : 1);
		double hdop = f[8].isEmpty() ? 99 : Double.parseDouble(f[8]);
		uncertainty = hdop * METERS_PER_HDOP * (fixIs3D ? 1 : 2);
		altitude = f[9].isEmpty() ? 0 : Double.parseDouble(f[9]);
	}

	/** "ddmm.mmmm" (degreeDigits digits of degrees, then minutes) to degrees. */
	private static double degrees(String s, int degreeDigits)
	{
		return Integer.parseInt(s.substring(0, degreeDigits)) + Double.parseDouble(s.substring(degreeDigits)) / 60.0;
	}

	/** Parses toInfoVariableFormat's text; text that cannot be read gives a position without a lock. */
	public static GpsPosition parseInfoDaemonVariable(String s)
	{
		GpsPosition p = new GpsPosition();
		try {
			String[] f = s.trim().split("\\s*,\\s*");
			p.lat = Double.parseDouble(f[0]);
			p.lon = Double.parseDouble(f[1]);
			if (f.length > 2) p.uncertainty = Double.parseDouble(f[2]);
			if (f.length > 3) p.lockQuality = Integer.parseInt(f[3]);
			if (f.length > 4) p.satellites = Integer.parseInt(f[4]);
			if (f.length > 5) p.altitude = Double.parseDouble(f[5]);
			if (f.length > 6) p.lockTime = Long.parseLong(f[6]);
			if (f.length > 7) p.fix3D = Integer.parseInt(f[7]);
		} catch (RuntimeException ex) {
			p = new GpsPosition();
		}
		return p;
	}

	public String toInfoVariableFormat()
	{
		return String.format(Locale.ROOT, "%.7f,%.7f,%.1f,%d,%d,%.1f,%d,%d", lat, lon, uncertainty, lockQuality, satellites, altitude, lockTime, fix3D);
	}

	public String toOldInfoVariableFormat()
	{
		return String.format(Locale.ROOT, "%+d, %+d, %d", Math.round(lat * 1e6), Math.round(lon * 1e6), lockQuality);
	}

	/** Great-circle distance in meters. */
	public double distance(GpsPosition p)
	{
		double dLat = Math.toRadians(p.lat - lat);
		double dLon = Math.toRadians(p.lon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * The mean of the locked positions, each weighted by 1/uncertainty². Each position stands for
	 * samplesPerPosition readings, so the uncertainty of the mean is the mean uncertainty divided by
	 * the square root of all readings, but never less than the spread (rms distance from the mean)
	 * of the positions. Without a locked position the result has lock quality 0.
	 */
	public static GpsPosition estimatePosition(GpsPosition[] positions, int samplesPerPosition)
	{
		double sumW = 0, sumLat = 0, sumLon = 0, sumU = 0;
		int count = 0;
		GpsPosition latest = null;
		for (GpsPosition p : positions) {
			if (p == null || p.lockQuality <= 0) continue;
			double u = Math.max(p.uncertainty, 0.1);
			double w = 1 / (u * u);
			sumW += w;
			sumLat += w * p.lat;
			sumLon += w * p.lon;
			sumU += u;
			count++;
			if (latest == null || p.lockTime >= latest.lockTime) latest = p;
		}
		if (count == 0) {
			GpsPosition none = new GpsPosition();
			none.lockTime = System.currentTimeMillis();
			return none;
		}
		GpsPosition ret = new GpsPosition(sumLat / sumW, sumLon / sumW, latest.lockQuality, latest.fix3D, latest.satellites,
			0, latest.altitude, latest.lockTime);
		double spread = 0;
		for (GpsPosition p : positions) {
			if (p == null || p.lockQuality <= 0) continue;
			double d = ret.distance(p);
			spread += d * d;
		}
		spread = Math.sqrt(spread / count);
		ret.uncertainty = Math.max(spread, (sumU / count) / Math.sqrt((double) count * Math.max(1, samplesPerPosition)));
		return ret;
	}

	@Override
	public String toString()
	{
		return toInfoVariableFormat();
	}
}
