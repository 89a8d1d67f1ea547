/*
 * Lists six baud rates as action items. When one is chosen, it stores the rate in baudrate, posts
 * "SET RATE <rate>" as the action response and returns 33.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Responsible for creating the pages used to select different baudrates.
 * Choices include: 9600, 19200, 38400, 57600, 115200, and 230400
 * Note: 9600 is DEFAULT
 */
public class SelectPanelBaudratePage extends CharCellPage {

	public static final String baudDefault = "9600(DEFAULT)";
	public static final String baud19200 = "19200";
	public static final String baud38400 = "38400";
	public static final String baud57600 = "57600";
	public static final String baud115200 = "115200";
	public static final String baud230400 = "230400";
	
	public String baudrate = "";
	
	public SelectPanelBaudratePage(RSTSLTInterface ui) {
		super();
		this.ui = ui;
		
		addOption("SELECT PANEL BAUDRATE",PAGE_TITLE,true);
		
		addOption(baudDefault,PAGE_ACTION,false).addAction().isStart();
		addOption(baud19200,PAGE_ACTION,false).addAction();
		addOption(baud38400,PAGE_ACTION,false).addAction();
		addOption(baud57600,PAGE_ACTION,false).addAction();
		addOption(baud115200,PAGE_ACTION,false).addAction();
		addOption(baud230400,PAGE_ACTION,false).addAction();
		
	}
	
	
	@Override
	public int action(DisplayItem action) {
		
		// The rate comes from the chosen item's text, so the labels double as values. Only the
		// default label needs mapping; for example, "9600(DEFAULT)" becomes "9600".
		baudrate = action.getText();
		
		if(baudrate.equals(""+baudDefault)) {
			baudrate = "9600";
		}
		setActionResponse("SET RATE "+baudrate);
		return 33;

		
	}

}
