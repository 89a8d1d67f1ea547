package com.seltanex.protocols.carrier;

public class CarrierChannelInUse extends CarrierControlMessage
{
	/** The data channel this is about (see CarrierControlProtocol.registerChannel). */
	public int channelID;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.channelInUse(this);
	}
}
