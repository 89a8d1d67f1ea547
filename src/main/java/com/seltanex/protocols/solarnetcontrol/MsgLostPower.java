/*
 * Reports that a unit lost or regained power, with a time and voltage, passed to the handler's
 * lostPower method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgLostPower extends SolarNetControlMessage
{
	public static final int ID = 60;
	
	public String unitId;
	public long time;
	public boolean lostPower;
	public double voltage;
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.lostPower(this);
	}
}
