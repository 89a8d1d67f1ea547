/*
 * Holds an organization's settings, either as a query or as values to apply. It covers upgrade and
 * password automation, up to two gateway host and port pairs plus a host list, a connection
 * timeout, contact info, API key fields and display flags. invoke passes it to
 * organizationSettings, and toString builds a one-line summary.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ContactInfo;
import com.seltanex.util.Utilities;

public class MsgOrganizationSettings extends SolarNetControlMessage
{
	public static final int                ID = 27;
	
	/**
	 * Selects the "query" or "set: " prefix in toString.
	 */
	public boolean query;
	
	public boolean                         automaticUpgrades;
	public boolean                         automaticPasswords;
	public boolean                         canChangeArrowboardPatterns;

	public boolean                         useGateway;
	public String                          gatewayHost;
	public int                             gatewayPort;
	public byte[]                          gatewayKey;
	public String                          gatewayHost2;
	public int                             gatewayPort2;
	public String[]                        gatewayHosts;
	/**
	 * Defaults to -1; toString appends "s", so an unset value prints as "-1s".
	 */
	public int                             timeout = -1;
	
	public ContactInfo                     contactInfo;
	public String                          apiKey = "";
	/**
	 * Starts false, and toString prints it next to apiKey.
	 */
	public boolean                         apiKeyValid = false;
	public String                          apiUserName;

	public boolean                         compassOrientationFlip = false;
	
	public boolean						   authorizedForSmartzone = false;
	public boolean                         smartzoneEnabled;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.organizationSettings(this);
	}

	@Override
	public String toString()
	{
		// Each boolean becomes a phrase, and the gateway key goes through Utilities.arrayToString.
		// gatewayHosts, contactInfo, apiUserName and canChangeArrowboardPatterns are left out of
		// the summary.
		return "{" + (query ? "query" : "set: ") +
			   (automaticUpgrades ? "automatic upgrades" : "no automatic upgrades") + ", " +
			   (automaticPasswords ? "automatic passwords" : "no automatic passwords") + ", " +
			   (useGateway ? "use VPN gateway" : "no VPN gateway") + " (" +
			   gatewayHost + ":" + gatewayPort + ", " + 
			   gatewayHost2 + ":" + gatewayPort2 + ", " + 
			   timeout + "s, " + Utilities.arrayToString(gatewayKey) +
			   " apiKey " + apiKey + 
			   " apiKeyValid " + apiKeyValid + ") " +
			   (authorizedForSmartzone ? "authorized for SmartZone" : "not authorized for SmartZone") + ", " +
			   (smartzoneEnabled ? "SmartZone enabled" : "SmartZone disabled") + ", " +
			   (compassOrientationFlip ? "flip compass heading" : "true compass heading") + "}";
	}
}
