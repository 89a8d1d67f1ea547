/*
 * Lists the panel types, including AUTO, as action items. Choosing one stores its name in
 * signType, posts "SET TYPE <name>" and returns 33. If an exception occurs, signType is cleared
 * and -1 is returned.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Creates the pages responsible for selecting the panel type connected to RST
 *
 */
public class SelectPanelTypePage extends CharCellPage {
    private static final String LOG_ID = "SelectPanelTypePage";
    public String signType = "";

    DisplayItem typeAuto;
    DisplayItem type6x9v1;
    DisplayItem type6x9v2;
    DisplayItem type8x10;
    DisplayItem type12x16;
    DisplayItem type24x32;


    public SelectPanelTypePage(RSTSLTInterface ui) {
	super();
	// Times menu construction and logs the elapsed milliseconds.
	long startTime = System.currentTimeMillis();
	Log.info(LOG_ID,"MADE IT TO THE PANEL TYPE PAGE");
	this.ui = ui;

	addOption("SELECT PANEL TYPE",PAGE_TITLE,true);

	typeAuto		= addOption("AUTO",         PAGE_ACTION,false).addAction();
	type6x9v1  		= addOption("6X9 V1", 		PAGE_ACTION,false).addAction();
	type6x9v2		= addOption("6X9 V2", 		PAGE_ACTION,false).addAction();
	type8x10 	   	= addOption("8X10",   		PAGE_ACTION,false).addAction();
	type12x16    	= addOption("12X16",  		PAGE_ACTION,false).addAction();
	type24x32		= addOption("24X32",  		PAGE_ACTION,false).addAction();

	long endTime = System.currentTimeMillis();

	Log.info(LOG_ID, "Panel type page took : " + (endTime - startTime));

    }


    @Override
    public int action(DisplayItem action){
	try {

	    // Each item maps to the same name as its label. An item matching none leaves signType at
	    // the previous choice, or empty on a new page, and still posts the response and returns
	    // 33.
	    if(action == type6x9v1){
		signType = "6X9 V1";
	    }
	    if(action == type6x9v2) {
		signType = "6X9 V2";
	    }
	    if(action == type8x10) {
		signType = "8X10";
	    }
	    if(action == type12x16) {
		signType = "12X16";
	    }
	    if(action == type24x32) {
		signType = "24X32";
	    }
	    if(action == typeAuto) {
		signType = "AUTO";
	    }

	    setActionResponse("SET TYPE "+signType);
	    return 33;

	} catch (Error | Exception e) {
	    System.out.println("Error with selecting sign type");
	    signType = "";
	    return -1;
	}
    }


}
