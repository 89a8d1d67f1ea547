/*
 * A page with no options; every action returns this page's own id.
 */
package com.seltanex.rstdisplay.rstpages;

public class RSTConfigPage extends CharCellPage
{
	@Override
	public int action(DisplayItem action)
	{
		return id;
	}
}
