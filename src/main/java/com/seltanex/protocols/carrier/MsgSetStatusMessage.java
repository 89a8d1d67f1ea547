package com.seltanex.protocols.carrier;

import com.seltanex.solarnet.StatusMessage;

/**
 * Sets (or, with an expiration date in the past, clears) the status message shown to every Command Center.
 */
public class MsgSetStatusMessage extends CarrierControlMessage
{
	public StatusMessage message;

	public MsgSetStatusMessage(StatusMessage message)
	{
		this.message = message;
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.statusMessage(this);
	}
}
