package com.seltanex.protocols.carrier;

import java.util.TimeZone;

/**
 * What a Command Center reports about itself and the machine it runs on.
 */
public class MsgClientDetails extends CarrierControlMessage
{
	String os, osVersion, osArchitecture;
	String jreName, jreVersion, jreVMName, jreVMVersion;
	String launcherVersion;
	String commandCenterMode, commandCenterVersion;
	String user, userOrganization;
	String userTimezone, userLanguage, userCountry;

	/** Fills in the machine's details from the system properties. */
	public void load()
	{
		os = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		osArchitecture = System.getProperty("os.arch");
		jreName = System.getProperty("java.runtime.name");
		jreVersion = System.getProperty("java.runtime.version");
		jreVMName = System.getProperty("java.vm.name");
		jreVMVersion = System.getProperty("java.vm.version");
		launcherVersion = System.getProperty("launcher.version");
		userTimezone = TimeZone.getDefault().getID();
		userLanguage = System.getProperty("user.language");
		userCountry = System.getProperty("user.country");
	}

	public String getOs() { return os; }
	public String getOsVersion() { return osVersion; }
	public String getOsArchitecture() { return osArchitecture; }
	public String getJreName() { return jreName; }
	public String getJreVersion() { return jreVersion; }
	public String getJreVMName() { return jreVMName; }
	public String getJreVMVersion() { return jreVMVersion; }
	public String getLauncherVersion() { return launcherVersion; }
	public String getCommandCenterMode() { return commandCenterMode; }
	public String getCommandCenterVersion() { return commandCenterVersion; }
	public String getUser() { return user; }
	public String getUserOrganization() { return userOrganization; }
	public String getUserTimezone() { return userTimezone; }
	public String getUserLanguage() { return userLanguage; }
	public String getUserCountry() { return userCountry; }

	public void setCommandCenterMode(String mode) { commandCenterMode = mode; }
	public void setCommandCenterVersion(String version) { commandCenterVersion = version; }
	public void setUser(String user) { this.user = user; }
	public void setUserOrganization(String organization) { userOrganization = organization; }

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.postClientDetails(this);
	}
}
