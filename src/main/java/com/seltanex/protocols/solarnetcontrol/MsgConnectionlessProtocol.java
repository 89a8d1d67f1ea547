package com.seltanex.protocols.solarnetcontrol;

/**
 * Moves a unit to the connectionless protocol on the given network.
 */
public class MsgConnectionlessProtocol extends SolarNetControlMessage
{
	public String unitID;
	public String networkID;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.connectionlessProtocol(this);
	}
}
