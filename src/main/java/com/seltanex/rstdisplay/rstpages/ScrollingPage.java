/*
 * Offers ON and OFF items. Choosing either one only prints a line to standard output, and the page
 * then returns PAGE_DONE.
 */
package com.seltanex.rstdisplay.rstpages;

public class ScrollingPage extends CharCellPage {
	
	DisplayItem scrollOn;
	DisplayItem scrollOff;
	
	public ScrollingPage() {
		super();
		
		addOption("SCROLLING",PAGE_TITLE,true);
		
		scrollOn		= 	addOption("ON",  PAGE_TITLE,false).addAction();
		scrollOff 		= 	addOption("OFF", PAGE_TITLE,false).addAction();
		
	}
	
	
	@Override
	public int action(DisplayItem action) {
		try {
		
				if(action == scrollOn) {
					System.out.println("SCROLLING ON");
				}
				if(action == scrollOff) {
					System.out.println("SCROLLING OFF");
				}
			
		} catch(Error | Exception e) {
			return -1;
		}
		
		return PAGE_DONE;
	}



}
