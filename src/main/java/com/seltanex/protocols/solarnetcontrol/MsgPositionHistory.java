package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for (query) or carries a unit's position history.
 */
public class MsgPositionHistory extends SolarNetControlMessage
{
	public boolean query;
	public String unitID;
	/** Positions as GpsPosition.parseInfoDaemonVariable reads them, newest first. */
	public String[] positions;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.positionHistory(this);
	}
}
