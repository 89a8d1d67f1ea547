/*
 * Holds one message's nine values, set either from separate arguments or from a nine-element array
 * in the same order.
 */
package com.seltanex.net.ntcip;

public class MsgInfoPackage {
	public int msgMemType;
	public int msgNum;
	public String msgMultiString;
	public String msgOwner;
	public int msgCrc;
	public int msgBeacon;
	public int msgPixelSvc;
	public int msgRunTimePrio;
	public int msgStatus;
	
	public MsgInfoPackage(int msgMemType, int msgNum, String msgMultiString, String msgOwner, int msgCrc, int msgBeacon, int msgPixelSvc, int msgRunTimePrio, int msgStatus)
	{
		this.msgMemType = msgMemType;
		this.msgNum = msgNum;
		this.msgMultiString = msgMultiString;
		this.msgOwner = msgOwner;
		this.msgCrc = msgCrc;
		this.msgBeacon = msgBeacon;
		this.msgPixelSvc = msgPixelSvc;
		this.msgRunTimePrio = msgRunTimePrio;
		this.msgStatus = msgStatus;
	}
	
	public MsgInfoPackage (Object[] o)
	{
		// Each numeric position is parsed from its text rather than cast, so an element may be an
		// Integer or a numeric string such as "42". Non-numeric text throws NumberFormatException.
		this.msgMemType = Integer.parseInt(o[0].toString());
		this.msgNum = Integer.parseInt(o[1].toString());
		this.msgMultiString = o[2].toString();
		this.msgOwner = o[3].toString();
		this.msgCrc = Integer.parseInt(o[4].toString());
		this.msgBeacon = Integer.parseInt(o[5].toString());
		this.msgPixelSvc = Integer.parseInt(o[6].toString());
		this.msgRunTimePrio = Integer.parseInt(o[7].toString());
		this.msgStatus = Integer.parseInt(o[8].toString());
	}
}
