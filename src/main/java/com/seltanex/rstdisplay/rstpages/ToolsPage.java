/*
 * Builds the fixed tools menu: a heading plus five items, each linked to another page number;
 * action ignores the item and returns id.
 */
package com.seltanex.rstdisplay.rstpages;

public class ToolsPage extends CharCellPage
{
  public ToolsPage()
  {
    addOption("TOOLS", 0, true);
    addOption("TEST DISPLAY MODULES", 2, false).setLink(31);
    addOption("PROVISION UNIT", 2, false).setLink(32);
    addOption("TEST ENTIRE PANEL", 2, false).setLink(33);
	  addOption("REBOOT", 2, false).setLink(50);
	  addOption("CONTROLLER RESETS", 2, false).setLink(34);
  }
  
  public int action(DisplayItem action)
  {
    return id;
  }
}
