/*
 * Message with ID 41 wrapping one ExecutionRecord, passed to the handler's executionRecord;
 * toString prints "[null]" when no record is set.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.its.ExecutionRecord;

public class MsgExecutionRecord extends SolarNetControlMessage
{
	public static final int ID = 41;
	
	public ExecutionRecord executionRecord;
	
    public void invoke(SolarNetControlPacketHandler h) { h.executionRecord(this); }
    
    public String toString() { return executionRecord != null ? executionRecord.toString() : "[null]"; }
	
}
