package com.seltanex.info;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The sign unit's key/value configuration store. Values live in a properties file under the device
 * root, so a value set here survives a restart. Keys that are not set read as the values of the
 * default-configuration.properties resource; only set values are written to the file.
 */
public class InformationDaemon
{
	private static final String LOG_ID = "INFO_DAEMON";

	/** System property naming the folder that stands for "/" in device paths (/sys, /dev, /etc, /st, /fat). */
	public static final String DEVICE_ROOT_PROPERTY = "seltanex.deviceRoot";

	private static final String CONFIGURATION_FILE = "/st/configuration.properties";
	private static final String SERIAL_MODEM_CONFIG_FILE = "/etc/serial_modem.conf";
	private static final String DEFAULTS_RESOURCE = "/default-configuration.properties";

	private static Properties configuration;
	/** False while only the test values are loaded: nothing is written to disk then. */
	private static boolean persistent;

	/** Resolves a device path such as "/etc/timezone" under the device root setting (default "/"). */
	public static File deviceFile(String path)
	{
		return new File(System.getProperty(DEVICE_ROOT_PROPERTY, "/"), path);
	}

	/** (Re)reads the stored configuration; keys it lacks read as their defaults. */
	public static synchronized void readConfigurationVariables()
	{
		Properties p = new Properties(defaults());
		File f = deviceFile(CONFIGURATION_FILE);
		if (f.exists())
		{
			try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8))
			{
				p.load(in);
			}
			catch (IOException | IllegalArgumentException ex)
			{
				Log.error(LOG_ID, "Could not read " + f, ex);
			}
		}
		configuration = p;
		persistent = true;
	}

	/** Loads only the defaults and keeps every later change in memory. */
	public static synchronized void readConfigurationVariablesForTesting()
	{
		configuration = new Properties(defaults());
		persistent = false;
	}

	/** Puts the default values into the map, for the keys it does not hold yet. */
	public static void insertDefaultConfigurationValues(Map<String, String> map)
	{
		Properties defaults = defaults();
		for (String key : defaults.stringPropertyNames())
			map.putIfAbsent(key, defaults.getProperty(key));
	}

	private static Properties defaults()
	{
		Properties defaults = new Properties();
		try (InputStream in = InformationDaemon.class.getResourceAsStream(DEFAULTS_RESOURCE))
		{
			if (in != null)
				defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, "Could not read the default configuration", ex);
		}
		return defaults;
	}

	private static Properties store()
	{
		if (configuration == null)
			readConfigurationVariables();
		return configuration;
	}

	/** Returns the value of the key, or null when it is neither set nor has a default. */
	public static synchronized String getConfiguration(String key)
	{
		return store().getProperty(key);
	}

	/** Sets the value (null returns the key to its default) and saves the configuration file. */
	public static synchronized void setConfiguration(String key, String value) throws IOException
	{
		Properties p = store();
		String old = p.getProperty(key);
		if (value == null ? old == null : value.equals(old))
			return;
		if (value == null)
			p.remove(key);
		else
			p.setProperty(key, value);
		if (persistent)
			save(p);
	}

	/** Sets the value in memory only. */
	public static synchronized void setConfigurationForTesting(String key, String value)
	{
		store().setProperty(key, value);
	}

	private static void save(Properties p) throws IOException
	{
		File f = deviceFile(CONFIGURATION_FILE);
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		try (Writer out = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8))
		{
			p.store(out, "unit configuration");
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	// ------------------------------------------------------------------------------------------
	// Clock. The unit's clock is the system clock plus the offset set through setTime.

	/** Current unit time in seconds since the epoch. */
	public static long getCurrentTime()
	{
		long offset = 0;
		try
		{
			offset = Long.parseLong(getConfiguration("Clock Offset"));
		}
		catch (NumberFormatException ex)
		{
		}
		return System.currentTimeMillis() / 1000 + offset;
	}

	public static String getTimeZone()
	{
		String tz = getConfiguration("Time Zone");
		return (tz == null || tz.isEmpty()) ? TimeZone.getDefault().getID() : tz;
	}

	/** Sets the unit time (seconds since the epoch) and time zone. */
	public static synchronized void setTime(long seconds, String timeZone) throws IOException
	{
		setConfiguration("Clock Offset", Long.toString(seconds - System.currentTimeMillis() / 1000));
		setConfiguration("Time Zone", timeZone);
	}

	// ------------------------------------------------------------------------------------------
	// Network and system

	private static NetworkInterface ethernet()
	{
		try
		{
			NetworkInterface eth0 = NetworkInterface.getByName("eth0");
			if (eth0 != null)
				return eth0;
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface ni : all == null ? Collections.<NetworkInterface>emptyList() : Collections.list(all))
				if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null)
					return ni;
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
		}
		return null;
	}

	/** The IPv4 address of the Ethernet interface, or null. */
	public static String getIPAddress()
	{
		NetworkInterface ni = ethernet();
		if (ni != null)
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address)
					return a.getHostAddress();
		return null;
	}

	/** The MAC address of the Ethernet interface as "00:11:22:33:44:55", or null. */
	public static String getMACAddress()
	{
		try
		{
			NetworkInterface ni = ethernet();
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null)
				return null;
			StringBuilder s = new StringBuilder();
			for (byte b : mac)
				s.append(s.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
			return s.toString();
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			return null;
		}
	}

	/** Uptime such as "3 days 4 hours 5 minutes", or null when it cannot be read. */
	public static String getSystemUptime()
	{
		try
		{
			String text = new String(Files.readAllBytes(new File("/proc/uptime").toPath()), StandardCharsets.US_ASCII);
			long minutes = (long) Double.parseDouble(text.trim().split("\\s+")[0]) / 60;
			return plural(minutes / 1440, "day") + " " + plural(minutes / 60 % 24, "hour") + " " + plural(minutes % 60, "minute");
		}
		catch (IOException | RuntimeException ex)
		{
			Log.error(LOG_ID, ex);
			return null;
		}
	}

	private static String plural(long n, String unit)
	{
		return n + " " + unit + (n == 1 ? "" : "s");
	}

	// ------------------------------------------------------------------------------------------
	// Settings with their own accessors

	public static String getRadarGunUnits() throws IOException
	{
		return getConfiguration("Radar Gun Units");
	}

	public static void setRadarGunUnits(String units) throws IOException
	{
		setConfiguration("Radar Gun Units", units);
	}

	/** The limits are kept as "min-max" in "Current Photocell Limits". */
	public static int getPhotocellMin()
	{
		return Integer.parseInt(getConfiguration("Current Photocell Limits").split("-")[0].trim());
	}

	public static int getPhotocellMax()
	{
		return Integer.parseInt(getConfiguration("Current Photocell Limits").split("-")[1].trim());
	}

	public static void setPhotocellLimits(int min, int max) throws IOException
	{
		setConfiguration("Current Photocell Limits", min + "-" + max);
	}

	/** The text of the serial modem (multiplexer) configuration in use, or null if there is none. */
	public static String getSerialModemConfig() throws IOException
	{
		File f = deviceFile(SERIAL_MODEM_CONFIG_FILE);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	public static void setSerialModemConfig(String config) throws IOException
	{
		File f = deviceFile(SERIAL_MODEM_CONFIG_FILE);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), config.getBytes(StandardCharsets.UTF_8));
	}
}
