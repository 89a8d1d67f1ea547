/*
 * Message with ID 59 and no fields of its own; invoke passes it to the handler's
 * executionRecordsMonitoring.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgExecutionRecordsMonitoring extends SolarNetControlMessage
{
	public static final int ID = 59;

    public void invoke(SolarNetControlPacketHandler h) { h.executionRecordsMonitoring(this); }
	
}
