package com.seltanex.protocols.carrier;

public class MsgLibraryChanged extends CarrierControlMessage
{
	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.libraryChanged(this);
	}
}
