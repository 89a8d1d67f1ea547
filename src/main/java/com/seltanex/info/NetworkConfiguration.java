package com.seltanex.info;

/**
 * The unit's Ethernet setting, kept in "Ethernet Network Configuration" as
 * "mode;ip address;netmask;gateway", e.g. "static;192.168.1.50;255.255.255.0;192.168.1.1" or
 * "dhcp;;255.255.255.0;". Modes: dhcp, static, dhcp_server, disabled.
 */
public class NetworkConfiguration
{
	private static final String[] MODES = { "dhcp", "static", "dhcp_server", "disabled" };
	private static final String QUAD = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

	private final String mode;
	private final String ipAddress;
	private final String netmask;
	private final String gateway;

	/**
	 * A trailing ";" on the mode (as the console pane writes it) is dropped. A static address,
	 * netmask or (given) gateway that is no dotted quad is refused with IllegalArgumentException.
	 */
	public NetworkConfiguration(String mode, String ipAddress, String netmask, String gateway)
	{
		this.mode = mode.endsWith(";") ? mode.substring(0, mode.length() - 1) : mode;
		if ("static".equals(this.mode) && !(ipAddress.matches(QUAD) && netmask.matches(QUAD) && (gateway.isEmpty() || gateway.matches(QUAD))))
			throw new IllegalArgumentException("Not a valid static address: " + ipAddress + ";" + netmask + ";" + gateway);
		this.ipAddress = ipAddress;
		this.netmask = netmask;
		this.gateway = gateway;
	}

	/** Parses the stored form; null if it is missing or malformed. */
	public static NetworkConfiguration fromString(String s)
	{
		if (s == null)
			return null;
		String[] f = s.trim().split(";", -1);
		if (f.length != 4 || !java.util.Arrays.asList(MODES).contains(f[0]))
			return null;
		if ("static".equals(f[0]) && !(f[1].matches(QUAD) && f[2].matches(QUAD) && (f[3].isEmpty() || f[3].matches(QUAD))))
			return null;
		return new NetworkConfiguration(f[0], f[1], f[2], f[3]);
	}

	public String getMode()
	{
		return mode;
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getNetmask()
	{
		return netmask;
	}

	public String getGateway()
	{
		return gateway;
	}

	@Override
	public String toString()
	{
		return mode + ";" + ipAddress + ";" + netmask + ";" + gateway;
	}
}
