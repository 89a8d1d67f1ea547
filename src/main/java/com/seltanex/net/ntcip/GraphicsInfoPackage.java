/*
 * Unpacks one graphic row of ten list values, in fixed positions, into public fields.
 */
package com.seltanex.net.ntcip;

import java.util.ArrayList;

public class GraphicsInfoPackage
{
		public int graphicIndex;
		public int graphicNum;
		public String graphicName;
		public int graphicHeight;
		public int graphicWidth;
		public int graphicType;
		public int graphicId;
		public int graphicTransEnable;
		public String graphicTransColor;
		public int graphicStatus;
		
		public GraphicsInfoPackage(ArrayList<Object> graphicTableInfo)
		{
			this.graphicIndex = (int) graphicTableInfo.get(0);
			this.graphicNum = (int) graphicTableInfo.get(1);
			
			// Positions 2 and 8 are read as text through toString. Every other position is cast
			// and must hold an Integer, or a ClassCastException is thrown.
			this.graphicName = graphicTableInfo.get(2).toString();
			
			this.graphicHeight = (int) graphicTableInfo.get(3);
			this.graphicWidth = (int) graphicTableInfo.get(4);
			this.graphicType = (int) graphicTableInfo.get(5);
			this.graphicId = (int) graphicTableInfo.get(6);
			this.graphicTransEnable = (int) graphicTableInfo.get(7);
			this.graphicTransColor = graphicTableInfo.get(8).toString();
			this.graphicStatus = (int) graphicTableInfo.get(9);
		}
}
