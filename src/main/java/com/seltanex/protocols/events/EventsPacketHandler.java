package com.seltanex.protocols.events;

/** Handles packets of the events protocol, through which data sources report to their listeners. */
public interface EventsPacketHandler
{
	void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket packet);
}
