/*
 * Lets an operator read and change the lane start and end distances and the detection window of
 * the radar addressed as "PD300-1", using three editable items. The constructor and reset() call
 * getSettings(), which acts only when RadarSource.gunIsConfigurable: it registers the page as a
 * config listener and requests the current values. Replies arrive in sourceConfigCommand(), which
 * fills both the int fields and the items. edit() steps the int fields locally, and action() sends
 * them to the device. When the radar is not configurable, the page shows an error title and a
 * RETURN item instead.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.events.RadarSource;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.util.SourceConfigCommandListener;

/**
 * Page for configuring the radar lane distances and detection window.
 *
 */
public class RadarPage extends CharCellPage implements SourceConfigCommandListener {

    private static final String LOG_ID    = "RadarPage";

	private String currentSensorType;

	private DisplayItem title;
	private DisplayItem exit;
	private DisplayItem laneStart;
	private DisplayItem laneEnd;
	private DisplayItem detectWindow;
	
	/**
	 * Working copies of the device values: they are filled from replies, stepped by edit() and
	 * sent by action(). reset() zeroes the displayed items but leaves these fields as they were.
	 */
	int    laneEndValue;
	int    laneStartValue;
	int    detectWindowValue;
	boolean configurable = false;
	
	public RadarPage(RSTSLTInterface rstUI) {
		this.ui = rstUI;
		
		configurable = getSettings();
		
		//If cannot config add error message
		if(configurable == false) { 
						
			title = addOption("CANNOT CONFIG RADAR",0,true);
		
			exit = addOption("RETURN",PAGE_ACTION,false).setLink(17);
		
		} else { //If configurable update fields in reset()
			
			title = addOption("RADAR CONFIG",0,true);
			
			if(laneStart==null)laneStart = addOption("LANE START(FT)",PAGE_ACTION,false).setEditable(true).setData(0);
			if(laneEnd==null)laneEnd = addOption("LANE END(FT)",PAGE_ACTION,false).setEditable(true).setData(0);
			if(detectWindow==null)detectWindow = addOption("WINDOW(SEC)",PAGE_ACTION,false).setEditable(true).setData(0);
			
		}		
		
	}

	/**
	 * Sends the value of whichever editable item was confirmed and returns the page id. If sending
	 * throws, it logs and returns -1. Any other item just returns the id.
	 */
	@Override
	public int action(DisplayItem action){
		
		if (action == laneStart) {
			try {
				// Both lane items send the same "setLane1" command with the smaller value first,
				// so the pair stays ordered whichever one was edited; for example, start 90 and
				// end 30 send "30:90".
				String arg = String.format("%d:%d",
							   Math.min(laneStartValue, laneEndValue),
							   Math.max(laneStartValue, laneEndValue));
				DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1",
										    "setLane1",
										    arg);
			} catch (Error | Exception e) {
				Log.error("RadarPage", "RadarPage Error setting PD300 near and far values ",e);
				return -1;
			}
		}
	
		if (action == laneEnd) {
			try {
				String arg = String.format("%d:%d",
							   Math.min(laneStartValue, laneEndValue),
							   Math.max(laneStartValue, laneEndValue));
				DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1",
						"setLane1",
						arg);
			} catch (Error | Exception e) {
				Log.error("RadarPage", "RadarPage Error setting PD300 near and far values ",e);
				return -1;
			}
		}
	
		if (action == detectWindow) {
			try {
				DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1",
										    "setDetectionWindow",
										    Integer.toString(detectWindowValue));
			} catch (Error | Exception e) {
				Log.error("RadarPage", "RadarPage Error setting PD300 detection window", e);
				return -1;
			}
		}

		return id;
	}


	/**
	 * Steps the matching value by one (the window by five) and wraps at the ends: lane start runs
	 * 0..600, lane end 0..120 and the window 0..600. Nothing is sent to the device until action().
	 */
	@Override
	public int edit(DisplayItem edit, int direction) {


		if(edit == laneStart) {
			if(direction == PREV) {
				
				laneStartValue--;
				if(laneStartValue<0)laneStartValue = 600;
				edit.setData(laneStartValue);
				
			} else if(direction == NEXT) {
				
				laneStartValue++;
				if(laneStartValue>600) laneStartValue = 0;
				edit.setData(laneStartValue);
					
			}
		}
		
		if(edit == laneEnd) {
			if(direction == PREV ) {
				
				laneEndValue--;
				if(laneEndValue<0)laneEndValue = 120;
				edit.setData(laneEndValue);
				
			} else if(direction == NEXT) {
				
				laneEndValue++;
				if(laneEndValue>120) laneEndValue = 0;
				edit.setData(laneEndValue);
					
			}
		}
		
		if(edit == detectWindow) {
			if(direction == PREV ) {
				
				// Wrapping happens only after leaving the range: from 0, PREV gives 600, and from
				// 600, NEXT gives 605 and then 0. A device value such as 7 keeps its offset,
				// stepping to 12.
				detectWindowValue-=5;
				if(detectWindowValue < 0)detectWindowValue = 600;
				edit.setData(detectWindowValue);
				
			} else if(direction == NEXT) {
				
				detectWindowValue+=5;
				if(detectWindowValue > 600) detectWindowValue = 0;
				edit.setData(detectWindowValue);
					
			}
		}
		
		return edit.getEditIndex();
	}

	/**
	 * Re-runs getSettings(), which registers the listener and sends the requests again. It then
	 * either restores the three items at 0, creating any that a non-configurable construction
	 * skipped, or switches to the error layout.
	 */
	@Override
	public void reset() {
		
		if(getSettings()) {
			
			title.setText("RADAR CONFIG");
					
			if(laneStart==null) {
				laneStart = addOption("LANE START(FT)",PAGE_ACTION,false).setEditable(true).setData(0);
			} else {
				laneStart.setText("LANE START(FT)");
				laneStart.setEditable(true);
				laneStart.setData(0);
			}
			
			if(laneEnd==null) {
				laneEnd = addOption("LANE END(FT)",PAGE_ACTION,false).setEditable(true).setData(0);
			} else {
				laneEnd.setText("LANE END(FT)");
				laneEnd.setEditable(true);
				laneEnd.setData(0);				
			}
			
			if(detectWindow==null) {
				detectWindow = addOption("WINDOW(SEC)",PAGE_ACTION,false).setEditable(true).setData(0);
			} else {
				detectWindow.setText("WINDOW(SEC)");
				detectWindow.setEditable(true);
				detectWindow.setData(0);
			}
			
		} else {
			
			if(exit==null)exit = addOption("RETURN",PAGE_ACTION,false).setLink(17);
			if(title!=null)title.setText("CANNOT CONFIG RADAR");
			
		}
		
	}

	/**
	 * Requests the radar lane start and end and detection window.
	 * Returns whether the radar is configurable.
	 */
	private boolean  getSettings() {
			// The listener is added before the get requests go out. The answers come back through
			// sourceConfigCommand(), not through this method's return value.
			if (RadarSource.gunIsConfigurable) {
				currentSensorType = InformationDaemon.getConfiguration("AUX Sensor").toUpperCase();
				DisplayController.dc.sourceDaemon.addConfigCommandListener("PD300-1",
											   this);
				DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1",
										    "getLane1",
										    "");
				DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1",
										    "getDetectionWindow",
										    "");
				return true;
			}
			return false;
	}

		

	
	   /**
     * This is a PD300-specific method for dealing with the config parameters
     * for the lane distances and the detection window.
     */
	
    @SuppressWarnings("unused")
	@Override
    public void sourceConfigCommand(String id, String conf, String arg) {

        // Handles a get reply and a set confirmation the same way, updating both the int field and
        // its item.
        if ("PD300-1".equals(id)) {
            if ("setLane1".equals(conf) || "getLane1".equals(conf)) {
								try {
									// A lane reply is split on commas and needs at least two
									// parts; for example, "10,80" gives start 10 and end 80. A
									// shorter reply changes nothing. A non-numeric part is only
									// logged, possibly after the start value was already taken.
									String[] parts = arg.split(",");
									if (parts.length > 1) {
											laneStartValue = Integer
													.valueOf(parts[0]);
											laneStart.setData(laneStartValue).setEditable(true);
											laneEndValue = Integer
													.valueOf(parts[1]);
											laneEnd.setData(laneEndValue).setEditable(true);
									}
								} catch (Exception | Error e) {
		                        	Log.error(LOG_ID, "RadarPage error getting lane distances"+ id + ":" + conf + ":" + arg + " ", e);
								}
            }
            // The window reply is a single integer; if parsing fails, the error is logged and the
            // previous value is kept.
            if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
								try {
									detectWindowValue = Integer.valueOf(arg);
									detectWindow.setData(detectWindowValue).setEditable(true);
								} catch (Exception | Error e) {
		                        	Log.error(LOG_ID, "RadarPage error getting detection window"+ id + ":" + conf + ":" + arg + " ", e);
								}
            }
        }
    }
    
    
    
}
