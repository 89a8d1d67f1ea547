/*
 * Unpacks one lamp row of eight values into fields, including the four pixel-map edges, and adds a
 * short text label for its status code.
 */
package com.seltanex.net.ntcip;

public class LampStatInfoPackage
{
		public int lampIndex;
		public String lampDesc;
		public String lampManufacStat;
		public int lampStat;
		public String lampStatDesc;
		public int lampPixMapTop;
		public int lampPixMapLeft;
		public int lampPixMapBottom;
		public int lampPixMapRight;
		
		public LampStatInfoPackage(Object[] lampTableInfo)
		{
			this.lampIndex = (int) lampTableInfo[0];
			this.lampDesc = lampTableInfo[1].toString();
			this.lampManufacStat = lampTableInfo[2].toString();
			this.lampStat = (int) lampTableInfo[3];
			
			// Only codes 2 to 4 get labels here, so code 1 falls to the empty-string default along
			// with any unknown code.
			switch (this.lampStat)
			{
				case 2:
					this.lampStatDesc = "no error";
					break;
				case 3:
					this.lampStatDesc = "stuck off";
					break;
				case 4: 
					this.lampStatDesc = "stuck on";
					break;
				default:
					this.lampStatDesc = "";
			}
			
			this.lampPixMapTop = (int) lampTableInfo[4];
			this.lampPixMapLeft = (int) lampTableInfo[5];
			this.lampPixMapBottom = (int) lampTableInfo[6];
			this.lampPixMapRight = (int) lampTableInfo[7];
			
		}
}
