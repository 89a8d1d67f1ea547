/*
 * Shows the current year as an editable value that steps by one per edit. The action reads the
 * item's value, prints the time before and after setting that year on a Calendar, and returns 8,
 * the page SettingsPage links as DATE & TIME. reset reloads the current year.
 */
package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

public class SetYearPage extends CharCellPage {

	int year = 0;
	DisplayItem editYear;
	
	public SetYearPage() {
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		year = c.get(Calendar.YEAR);
		
		addOption("YEAR", 1, true);
		editYear = addOption("VALUE", 2, false).setEditable(true).setData(year);
	}
	@Override
	public int action(DisplayItem action) {
		// This local shadows the field and takes the year from the item's data.
		int year = action.getIntData();
		
		System.out.println("User set year at: " + year);
		
		Calendar c = Calendar.getInstance();
		System.out.println(c.getTime());
		
		c.set(Calendar.YEAR, year);
		
		System.out.println(c.getTime());
		
		return 8;
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		// Direction 1 lowers the year and direction 0 raises it, with no bounds.
		if (direction == 1) {
			year--;
			editYear.setData(year);
			System.out.println("Year edited down:" + year);
		}
		
		else if (direction == 0) {
			year++;
			editYear.setData(year);
			System.out.println("Year edited up:" + year);
		}
		return edit.getEditIndex();
	}
	
	@Override
	public void reset(){
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		year = c.get(Calendar.YEAR);
		editYear.setData(year);
	}

}
