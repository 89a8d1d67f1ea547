/*
 * Carries a find-unit request or reply: unit identifiers plus a results array, passed to the
 * handler's findUnit method.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgFindUnit extends SolarNetControlMessage
{
	public static final int ID = 30;
	public String ipAddress;
	public String solarcommID;
	public String factorySerialNumber;
	public String meid;
	public String swVersion;
	public String[] results;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.findUnit(this);
	}
}
