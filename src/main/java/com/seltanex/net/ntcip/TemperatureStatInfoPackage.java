package com.seltanex.net.ntcip;

public class TemperatureStatInfoPackage
{
		public int temperatureTableIndex;
		public String temperatureDescription;
		public int temperatureCurrRead;
		public int temperatureHighWarn;
		public int temperatureLowWarn;
		public int temperatureHighCrit;
		public int temperatureLowCrit;
		public int temperatureStatus;
		public String temperatureStatusDesc;
		
		/**
		 * One row of the temperature sensor table: index, description, current reading, high and
		 * low warning, high and low critical, status. All Integer except element 1 (non-null).
		 */
		public TemperatureStatInfoPackage(Object[] temperatureTableInfo)
		{
			this.temperatureTableIndex = (int) temperatureTableInfo[0];
			this.temperatureDescription = temperatureTableInfo[1].toString();
			this.temperatureCurrRead = (int) temperatureTableInfo[2];
			this.temperatureHighWarn = (int) temperatureTableInfo[3];
			this.temperatureLowWarn = (int) temperatureTableInfo[4];
			this.temperatureHighCrit = (int) temperatureTableInfo[5];
			this.temperatureLowCrit = (int) temperatureTableInfo[6];
			
			this.temperatureStatus = (int) temperatureTableInfo[7];
			// Codes outside 1 to 3 give an empty description.
			switch(this.temperatureStatus)
			{
				case 1:
					this.temperatureStatusDesc = "other";
					break;
				case 2:
					this.temperatureStatusDesc = "no error";
					break;
				case 3:
					this.temperatureStatusDesc = "fail";
					break;
				default:
					this.temperatureStatusDesc = "";
			}
		}
}
