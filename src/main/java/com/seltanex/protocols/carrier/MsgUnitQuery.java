package com.seltanex.protocols.carrier;

public class MsgUnitQuery extends CarrierControlMessage
{
	public String requestID;
	/** The batch of results asked for, handed to the handler as they are. */
	public int batchStart, batchEnd;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.unitQuery(this, requestID, batchStart, batchEnd);
	}
}
