package com.seltanex.net.ntcip;

public class PixFailInfoPackage
{
		public int pixFailDetectType;
		public int pixFailIndex;
		public int pixXLoc;
		public int pixYLoc;
		public int pixFailStat;
		public String pixFailStatDesc;
		
		/**
		 * One row of the pixel failure table: detection type, index, x, y and status, all Integer.
		 */
		public PixFailInfoPackage(Object[] pixFailTableInfo)
		{
			this.pixFailDetectType = (int) pixFailTableInfo[0];
			this.pixFailIndex = (int) pixFailTableInfo[1];
			this.pixXLoc = (int) pixFailTableInfo[2];
			this.pixYLoc = (int) pixFailTableInfo[3];
			this.pixFailStat = (int) pixFailTableInfo[4];
			
			// The status is a bit map; each set bit adds its failure in brackets, so 3 gives
			// "[stuck off][stuck on]" and 0 an empty description.
			String[] bits = {"stuck off", "stuck on", "color error", "electrical error", "mechanical error"};
			StringBuilder temp = new StringBuilder();
			for (int j = 0; j < bits.length; j++)
			{
				if ((this.pixFailStat & (1 << j)) != 0)
				{
					temp.append("[").append(bits[j]).append("]");
				}
			}
			this.pixFailStatDesc = temp.toString();
		}
}
