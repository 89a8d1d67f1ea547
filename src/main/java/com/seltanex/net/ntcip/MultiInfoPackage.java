/*
 * Holds an index, a code and a text value, set directly from the constructor's three arguments.
 */
package com.seltanex.net.ntcip;

public class MultiInfoPackage
{
		public int multiIndex;
		public int codeMulti;
		public String currValueMulti;
		
		public MultiInfoPackage(int multiIndex, int codeMulti, String currValueMulti)
		{
			this.multiIndex = multiIndex;
			this.codeMulti = codeMulti;
			this.currValueMulti = currValueMulti;
		}
}
