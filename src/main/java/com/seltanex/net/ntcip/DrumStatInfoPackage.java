/*
 * Unpacks one drum row of four values, given in fixed array positions, into fields, and adds a
 * short text label for its status code.
 */
package com.seltanex.net.ntcip;

public class DrumStatInfoPackage {
	public int drumTableIndex;
	public String drumDesc;
	public String drumManufacStat;
	public int drumStat;
	public String drumStatDesc;
	
	public DrumStatInfoPackage(Object[] drumTableInfo)
	{
		this.drumTableIndex = (int) drumTableInfo[0];
		this.drumDesc = drumTableInfo[1].toString();
		this.drumManufacStat = drumTableInfo[2].toString();
		
		this.drumStat = (int) drumTableInfo[3];
		
		// Codes 1 to 6 get labels; any other code gets an empty string rather than null.
		switch(this.drumStat)
		{
			case 1:
				this.drumStatDesc = "other";
				break;
			case 2:
				this.drumStatDesc = "no error";
				break;
			case 3:
				this.drumStatDesc = "interlock error";
				break;
			case 4:
				this.drumStatDesc = "stuck error";
				break;
			case 5:
				this.drumStatDesc = "position error";
				break;
			case 6:
				this.drumStatDesc = "position unknown error";
				break;
			default:
				this.drumStatDesc = "";
		}
	}
}
