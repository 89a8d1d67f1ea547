/*
 * Generic reply holding a success flag, a reason and an optional account; invoke passes it to
 * handlePacket.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgResponse extends SolarNetControlMessage
{
	public static final int ID = 1;

	public boolean           success;
	public String            reason;
	public MsgUserAccount    account;

	public MsgResponse()
	{
	}

	public MsgResponse(SolarNetControlMessage msg)
	{
		// The reply is tied to the answered message by copying its id; a null message leaves the
		// correlation id unset.
		if (msg != null)
			setCorrelationId(msg.getMessageId());
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.handlePacket(this);
	}
}
