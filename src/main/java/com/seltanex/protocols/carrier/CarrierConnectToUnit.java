package com.seltanex.protocols.carrier;

public class CarrierConnectToUnit extends CarrierControlMessage
{
	/** The data channel this is about (see CarrierControlProtocol.registerChannel). */
	public int channelID;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.connectToUnit(this);
	}
}
