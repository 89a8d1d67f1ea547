/*
 * Unpacks one light row of four values into fields and adds a short text label for its status
 * code.
 */
package com.seltanex.net.ntcip;

public class LightStatInfoPackage
{
		public int lightIndex;
		public String lightDesc;
		public int lightCurrRead;
		public int lightStat;
		public String lightStatDesc;
		
		public LightStatInfoPackage(Object[] lightStatInfo)
		{
			this.lightIndex = (int) lightStatInfo[0];
			this.lightDesc = lightStatInfo[1].toString();
			this.lightCurrRead = (int) lightStatInfo[2];
			
			this.lightStat = (int) lightStatInfo[3];
			
			// Codes 1 to 3 get labels; any other code gets an empty string rather than null.
			switch (this.lightStat)
			{
				case 1:
					this.lightStatDesc = "other";
					break;
				case 2:
					this.lightStatDesc = "no error";
					break;
				case 3:
					this.lightStatDesc = "fail";
					break;
				default:
					this.lightStatDesc = "";
			}
		}
}
