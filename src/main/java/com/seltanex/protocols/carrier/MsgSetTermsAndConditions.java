package com.seltanex.protocols.carrier;

public class MsgSetTermsAndConditions extends CarrierControlMessage
{
	/** true asks for the current terms; false with terms sets them, false with agree records agreement. */
	public boolean query;
	public boolean agree;
	public boolean smartzone;
	public String terms;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.termsAndConditions(this);
	}
}
