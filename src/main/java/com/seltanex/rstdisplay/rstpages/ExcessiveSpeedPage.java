/*
 * A menu page with two editable numbers, a speed limit and a flash rate, stepped up and down from
 * the keypad; selecting the limit item builds an event schedule from them and sends it through the
 * scheduler protocol. A nested packet handler, registered with the handler's scheduler in the
 * constructor, receives the protocol object used for sending and the packets that come back. While
 * fetchingSettings is true, returned schedules from source "Radar" are kept by sequence name;
 * otherwise they are cancelled. The volatile flags and counters are shared between the page's
 * methods and that handler.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.IOException;

public class ExcessiveSpeedPage extends CharCellPage {

	/**
	 * Set only by the handler's setProtocolHandler; every send and cancel on this page goes
	 * through it.
	 */
	private SchedulerProtocol scheduler = null;
	
	/**
	 * Filled from returned schedules, one field per known sequence name.
	 */
	private volatile EventSchedule normalSchedule = null;
	private volatile EventSchedule flashingSchedule = null;
	private volatile EventSchedule maxFlashingSchedule = null;
	private volatile EventSchedule alternatingSchedule = null;

	private static final String LOG_ID = "Excessive Speed Page";
	/**
	 * Chooses whether returned schedules are stored or cancelled.
	 */
	private volatile boolean fetchingSettings = true;
	private volatile boolean puttingSchedules = false;
	/**
	 * Counts of schedules matched on return and of schedules sent.
	 */
	private volatile int dataReceived = 0;
	private volatile int dataSent = 0;
	
	private volatile boolean overSpeedSent = false;
	private volatile boolean excessiveSpeedSent = false;
	private volatile boolean extremeSpeedSent = false;
	
	
	
	DisplayItem speedLimit, flashRate;
	int speed = 60;
	int flash=100;
	
	public ExcessiveSpeedPage(RSTHandler rstHandler)
	{
		// The handler keeps the scheduler that sendExcessiveSpeedSchedule sends to.
		rstHandler.scheduler.addListener(new MySchedulerPacketHandler());
		addOption("EXCESSIVE SPEED", 1, true);
		
		speedLimit = addOption("LIMIT", 2, false).setData(speed).setEditable(true);
		flashRate = addOption("FLASH RATE", 2, false).setData(flash).setEditable(true);
	}

	@Override
	public int action(DisplayItem action) {
	
		try{
			
			if(action == speedLimit)
			{
				sendExcessiveSpeedSchedule(60);
			}
			if(action == flashRate)
			{
			}
			
			// Runs for any selected item, the limit and flash rate included; getIntData reads the
			// item's stored number.
			System.out.println("Editable Item selected:" + action.getIntData());
			
			return id;
		} catch (Error | Exception e)
		{
			System.out.println("Error with setting flashrate/speed");
			return -1;
		}
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
	
			if(edit == speedLimit)
			{
				// Direction 1 steps down and 0 steps up; by the checks below, 1 stepped down
				// becomes 100 and 99 stepped up becomes 0.
				if(direction==1)
				{
					speed--;
					if(speed<=0)
						speed = 100;
					speedLimit.setData(speed);
				}
				else if (direction == 0)
				{
					speed++;
					if(speed>=100)
						speed=0;
					speedLimit.setData(speed);
				}
				
			}
			if(edit==flashRate)	
			{
				if(direction==1)
				{
					// Wraps the same way as the limit: 1 down gives 100, 99 up gives 0.
					flash--;
					if(flash<=0)
						flash=100;
					flashRate.setData(flash);
				}
				else if(direction == 0)
				{
					flash++;
					if(flash>=100)
						flash = 0;
					flashRate.setData(flash);
				}
			}
			
		// The position returned is the item's own edit index.
		return edit.getEditIndex();
	}

	
	@Override
	public void reset() {
		// Restores the starting values 60 and 100 and shows them on both items.
		speed = 60;
		flash=100;
		speedLimit.setData(speed);
		flashRate.setData(flash);

	}
	

	
	private boolean sendExcessiveSpeedSchedule( int speedLimit )
	{
	    // The third argument is the page's speed plus one and the fourth its flash value, with
	    // sequence "RST_flashing"; e.g. speed 60 and flash 100 give 61 and 100.
	    Schedule s = new EventSchedule(30, "Radar", speed+1, flash, 0, "RST_flashing");

	    try {
			scheduler.send(s);
			
		} catch (IOException ex) {
	    	// A failed send is only logged; the flag and counter below are still updated and true
	    	// is still returned.
	    	Log.error(LOG_ID, "Error sending schedule", ex);
	    }

	    excessiveSpeedSent = true;
	    dataSent++;
	    
		return true;	
	}
	
	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

	    @Override
	    synchronized public void setProtocolHandler(SchedulerProtocol protocol) {
	        // Stores the protocol the page sends and cancels through; synchronized on the handler
	        // instance.
	        scheduler = protocol;
	    }

	    @Override
	    public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) 
	    {	
	        // While settings are being fetched, open schedules are left alone; afterwards each one
	        // reported is cancelled and any failure is only logged.
	        if( !fetchingSettings) 
	        {
	        	try
	        	{
	        		scheduler.cancelSchedule(p.getSchedule());
	        	} catch ( Error | Exception ex)
	        	{
	        		Log.error(LOG_ID,"Cancel schedule failed",ex);
	        	}
	            
	        }
	    }

	    @Override
	    public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {

	    }

	    private void takeCareOfEventPacket( SchedulerTerminatedEventPacket p)
	    {
	        // Only schedules from source "Radar" are looked at; in the fetching branch the
	        // sequence name picks the field that keeps the schedule, and the first match returns.
	        Schedule s = p.getSchedule();
	    
	        if("Radar".equals(s.getSourceID()) )
	        {
	    		
	            String t = s.getScheduledSequence();
	            
	            if(fetchingSettings) 
	            {
		    		if("RST_normal".equals(t)) 
		    		{
		    			// The cast relies on a schedule with one of these names being an
		    			// EventSchedule.
		    			normalSchedule = (EventSchedule)s;
		    			dataReceived++;
		    			return;
		    		}

		    		if("RST_flashing".equals(t))
		    		{
		    			flashingSchedule = (EventSchedule)s;
		    			dataReceived++;
		    			return;
		    		}

		    		if("RST_max_flashing".equals(t))
		    		{
		    			maxFlashingSchedule = (EventSchedule)s;
		    			dataReceived++;
		    			return;
		    		}

		    		if("RST_alternating".equals(t))
		    		{
		    			alternatingSchedule = (EventSchedule)s;
		    			dataReceived++;
		    			return;
		    		}
	            }
	            else 
	            {
	            	try
		            {
		        		// A known name only adds to the count; each Radar schedule reaching this
		        		// branch is cancelled whether or not its name matched.
		        		if("RST_normal".equals(t)||
		        				"RST_flashing".equals(t)||
		        				"RST_max_flashing".equals(t)||
		        				"RST_alternating".equals(t))
		        		{
		            		dataReceived++;
		            	}
		            	scheduler.cancelSchedule(s);
		            } 
		            catch (IOException ex) 
		            {
		            	Log.error(LOG_ID, "Error sending schedule", ex);
		            }

	                return;
	            }

	        }
	         
	    }
	    
	    @Override
	    public void informationPacket(SchedulerInformationPacket p) {
	        // Each packet in the bundle is passed on by type: open events to
	        // unterminatedEventPacket, ended ones to takeCareOfEventPacket.
	        SchedulerPacket[] packets = p.getSchedulerPackets();
			for(int i=0 ; i< packets.length; i++) 
			{
				if(packets[i] instanceof SchedulerUnterminatedEventPacket) 
				{
					unterminatedEventPacket((SchedulerUnterminatedEventPacket)packets[i]);
				}
				
				if(packets[i] instanceof SchedulerTerminatedEventPacket) 
				{
					takeCareOfEventPacket((SchedulerTerminatedEventPacket)packets[i]);
				}
			}
			
			// Once fetching is over, handling a bundle sets puttingSchedules.
			if(!fetchingSettings)
			{
				puttingSchedules=true;
			}	
	    }


	    @Override
	    public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {
	        // An invalid schedule is only logged as a warning.
	        Log.warn(LOG_ID,"RadarSpeedTrailerPane.invalidSchedulePacket()");
	    }

	}
}
