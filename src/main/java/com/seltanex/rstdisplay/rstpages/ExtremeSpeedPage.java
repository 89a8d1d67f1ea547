/*
 * A menu page with three actions for extreme speed: blank the display, alternate the flash, or
 * flash all panels. The last two store a sequence name and send a schedule with fixed values and
 * that name through the scheduler protocol. The nested packet handler, registered in the
 * constructor, supplies that protocol and the packets that come back. While fetchingSettings is
 * true it keeps returned "Radar" schedules by sequence name; otherwise it cancels them.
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

public class ExtremeSpeedPage extends CharCellPage {

	/**
	 * Set only through the handler's setProtocolHandler; sends and cancels use it.
	 */
	private SchedulerProtocol scheduler = null;
	
	private volatile EventSchedule normalSchedule = null;
	private volatile EventSchedule flashingSchedule = null;
	private volatile EventSchedule maxFlashingSchedule = null;
	private volatile EventSchedule alternatingSchedule = null;

	private static final String LOG_ID = "Extreme Speed Page";
	/**
	 * Chooses whether returned schedules are stored or cancelled.
	 */
	private volatile boolean fetchingSettings = true;
	private volatile boolean puttingSchedules = false;
	private volatile int dataReceived = 0;
	private volatile int dataSent = 0;
	
	private volatile boolean overSpeedSent = false;
	private volatile boolean excessiveSpeedSent = false;
	private volatile boolean extremeSpeedSent = false;
	
	/**
	 * The last chosen sequence name, kept between calls to action.
	 */
	private String sequence;
	
	DisplayItem blankDisplay, alternateFlash, flashAll;
	
	public ExtremeSpeedPage(RSTHandler rstHandler)
	{
		// The handler keeps the scheduler that sendExtremeSpeedSchedule sends to.
		rstHandler.scheduler.addListener(new MySchedulerPacketHandler());
		addOption("EXTREME SPEED", 1, true);
		
		blankDisplay = addOption("BLANK DISPLAY", 2, false).addAction();
		alternateFlash = addOption("ALTERNATING FLASH", 2, false).addAction();
		flashAll = addOption("FLASH ALL PANELS", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
	
		try{

			if(action == blankDisplay)
			{
				// Blank display returns 55 at once and sends nothing; the other two actions return
				// 1 after sending.
				return 55;
			
			}
			if(action == alternateFlash)
			{
				sequence="RST_alternating";
			}
			if(action == flashAll)
			{
				sequence ="RST_max_flashing";
			}
					
			// Sends whatever sequence name is stored at this point.
			sendExtremeSpeedSchedule(sequence);
			
			return 1;
		} catch (Error | Exception e)
		{
			System.out.println("Error with display blank/unblank operation");
			return -1;
		}
	}

	
	private boolean sendExtremeSpeedSchedule(String seq)
	{
		// The arguments other than the sequence are fixed values.
		Schedule s = new EventSchedule(30, "Radar", 31,999,0, seq);
		
		 try {
				scheduler.send(s);
				
			} catch (IOException ex) {
		    	// The failure is logged without the exception; the flag and counter below are
		    	// still updated.
		    	Log.error(LOG_ID, "Error spending schedule");
		    }

		extremeSpeedSent = true;
		dataSent++;
		return true;
	}
	
	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

	    @Override
	    synchronized public void setProtocolHandler(SchedulerProtocol protocol) {
	        scheduler = protocol;
	    }

	    @Override
	    public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) 
	    {	
	        // Open schedules are cancelled only once fetching is over; a failed cancel is only
	        // logged.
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
	        Schedule s = p.getSchedule();
	    
	        // Schedules from other sources are ignored; for "Radar" ones the sequence name picks
	        // the stored field while fetching, and the first match returns.
	        if("Radar".equals(s.getSourceID()) )
	        {
	    		
	            String t = s.getScheduledSequence();
	            
	            if(fetchingSettings) 
	            {
		    		if("RST_normal".equals(t)) 
		    		{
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
		        		// Outside fetching, a known name only raises the count and the schedule is
		        		// cancelled either way.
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
	        // Open events go to unterminatedEventPacket and ended ones to takeCareOfEventPacket,
	        // one packet at a time.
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
			
			// puttingSchedules is set after a bundle only once fetching is over.
			if(!fetchingSettings)
			{
				puttingSchedules=true;
			}	
	    }


	    @Override
	    public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {
	        Log.warn(LOG_ID,"RadarSpeedTrailerPane.invalidSchedulePacket()");
	    }

	}
}
