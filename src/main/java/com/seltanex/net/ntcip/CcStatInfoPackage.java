/*
 * Unpacks one row of eight values, given as an object array in fixed positions, into public
 * fields, and turns the system error code into a short text label.
 */
package com.seltanex.net.ntcip;

public class CcStatInfoPackage 
{
		public int ccIndex;
		public String ccDesc;
		public String ccManufacStat;
		public int ccSysErrStat;
		public String ccSysErrStatDesc;
		public int ccOnStat;
		public int ccTestActiv;
		public String ccTestActivAbort;
		public int ccDeviceType;
		
		public CcStatInfoPackage(Object[] ccStatInfo)
		{
			// Integer positions must hold Integer objects or the cast throws ClassCastException,
			// and a null at any position throws NullPointerException.
			this.ccIndex = (int) ccStatInfo[0];
			this.ccDesc = ccStatInfo[1].toString();
			this.ccManufacStat = ccStatInfo[2].toString();
			
			this.ccSysErrStat = (int) ccStatInfo[3];	
			// Codes 1 to 4 get labels; any other code, such as 5, gets an empty string rather than
			// null.
			switch(this.ccSysErrStat)
			{
				case 1:
					this.ccSysErrStatDesc = "other - not used";
					break;
				case 2:
					this.ccSysErrStatDesc = "no error";
					break;
				case 3:
					this.ccSysErrStatDesc = "fail";
					break;
				case 4:
					this.ccSysErrStatDesc = "not monitored";
					break;
				default:
					this.ccSysErrStatDesc = "";
			}
			
			this.ccOnStat = (int) ccStatInfo[4];
			this.ccTestActiv = (int) ccStatInfo[5];
			this.ccTestActivAbort = ccStatInfo[6].toString();
			this.ccDeviceType = (int) ccStatInfo[7];
		}
}
