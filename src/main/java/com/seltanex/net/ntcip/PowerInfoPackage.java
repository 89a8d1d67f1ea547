package com.seltanex.net.ntcip;

public class PowerInfoPackage
{
		public int powerIndex;
		public String powerDesc;
		public String powerManufacStat;
		public int powerStat;
		public String powerStatDesc;
		public int powerVoltStat;
		public int powerStatType;
		
		/**
		 * One row of the power status table: index, description, manufacturer-defined status,
		 * status, voltage and type. Elements 0, 3, 4 and 5 must be Integer, 1 and 2 non-null.
		 */
		public PowerInfoPackage(Object[] powerTableInfo)
		{
			this.powerIndex = (int) powerTableInfo[0];
			this.powerDesc = powerTableInfo[1].toString();
			this.powerManufacStat = powerTableInfo[2].toString();
			
			this.powerStat = (int) powerTableInfo[3];
			// Codes outside 1 to 5 give an empty description.
			switch(this.powerStat)
			{
				case 1:
					this.powerStatDesc = "other";
					break;
				case 2:
					this.powerStatDesc = "no error";
					break;
				case 3:
					this.powerStatDesc = "power fail";
					break;
				case 4:
					this.powerStatDesc = "voltage out of spec";
					break;
				case 5:
					this.powerStatDesc = "current out of spec";
					break;
				default:
					this.powerStatDesc = "";
			}
			
			this.powerVoltStat = (int) powerTableInfo[4];
			this.powerStatType = (int) powerTableInfo[5];
		}
}
