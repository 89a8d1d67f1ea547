package com.seltanex.solarnet;

/**
 * A report about one SolarTrak unit from the asset logistics interchange: which unit it is, how it
 * is reached, and where its icon and history pages are.
 */
public class InterchangeMessage
{
	public String serial;
	public String address;
	public String solartrak_name;
	public String solartrak_icon_url;
	public String solartrak_history_url;
	/** The Command Center organization the unit belongs to, by name. */
	public String command_center_organization;
}
