package com.seltanex.trafficservice;

/**
 * A traffic service provider offered by the server: its id, the name shown for it, and the class
 * that gives it a user interface in Command Center.
 */
public class TrafficServiceClientInfo
{
	public String providerId;
	public String description;
	/** Fully qualified name of the provider's TrafficServiceProvider class. */
	public String uiProviderClass;
}
