package com.seltanex.protocols.carrier;

public class MsgRevisionNotes extends CarrierControlMessage
{
	/** true asks for the notes; setNotes stores version and notes; acknowledgeNotes records that they were read. */
	public boolean query;
	public boolean setNotes;
	public boolean acknowledgeNotes;
	public String version;
	public String notes;

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.revisionNotes(this);
	}
}
