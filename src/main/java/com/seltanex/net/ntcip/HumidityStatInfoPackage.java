/*
 * Unpacks one humidity row of four values into fields and adds a short text label for its status
 * code.
 */
package com.seltanex.net.ntcip;

public class HumidityStatInfoPackage
{
		public int humidityIndex;
		public String humidityDesc;
		public int humidityCurrRead;
		public int humidityStat;
		public String humidityStatDesc;
		
		public HumidityStatInfoPackage(Object[] humidityTableInfo)
		{
			this.humidityIndex = (int) humidityTableInfo[0];
			this.humidityDesc = humidityTableInfo[1].toString();
			this.humidityCurrRead = (int) humidityTableInfo[2];
			
			this.humidityStat = (int) humidityTableInfo[3];
			// Codes 1 to 3 get labels; any other code gets an empty string rather than null.
			switch(this.humidityStat)
			{
				case 1:
					this.humidityStatDesc = "other";
					break;
				case 2:
					this.humidityStatDesc = "no error";
					break;
				case 3: 
					this.humidityStatDesc = "fail";
					break;
				default:
					this.humidityStatDesc = "";
			}
		}
}
