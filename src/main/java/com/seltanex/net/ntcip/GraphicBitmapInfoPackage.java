/*
 * Copies a three-element array into an index, a block number and the block's bitmap as text.
 */
package com.seltanex.net.ntcip;

public class GraphicBitmapInfoPackage
{
		public int graphicBitmapIndex;
		public int graphicBlockNum;
		public String graphicBlockBitmap;
		
		public GraphicBitmapInfoPackage(Object[] graphicsBitmapTableInfo)
		{
			this.graphicBitmapIndex = (int) graphicsBitmapTableInfo[0];
			this.graphicBlockNum = (int) graphicsBitmapTableInfo[1];
			this.graphicBlockBitmap = graphicsBitmapTableInfo[2].toString();
		}
}
