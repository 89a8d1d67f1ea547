/*
 * Holds sensor data for one id, with hours and status strings; query defaults to false, and invoke
 * passes it to foreignSensorData.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

public class MsgForeignSensorData extends SolarNetControlMessage
{
	public static final int ID = 40;

	public boolean query = false;

	public String	id;
	public double	hours;
	public ArrayList<String> statuses;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.foreignSensorData(this);
	}

}
