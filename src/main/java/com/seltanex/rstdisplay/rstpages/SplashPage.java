/*
 * Builds a status splash page with a title line that also shows the battery, plus MODE, STATUS and
 * DISPLAY lines, all linking to the same target page. getStatusInfo works out the three status
 * strings from the display controller, the first display driver, the battery checks and the
 * configuration values. It writes them into the items and picks the link target. The constructor
 * and reset call it directly. refreshStatusInfo reruns it on a background thread at most once
 * every 30 seconds across all instances, and asks the UI to redraw only when some text changed.
 * The failed pixel count comes from a listener that is registered the first time getStatusInfo
 * runs.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.BatterySource;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.security.AuthCredential;

public class SplashPage extends CharCellPage
{
    private static final String LOG_ID = "SplashPage";

    
    /**
     * Last values worked out by getStatusInfo, which copies them into modeItem, statusItem and
     * displayItem.
     */
    private String mode = "";
    private String status = "";
    private String display = ""; 
    private RSTHandler rstHandler;
    
    DisplayItem title;
    DisplayItem modeItem;
    DisplayItem statusItem;
    DisplayItem displayItem;
    
    boolean requireLogin = false;
    /**
     * Link target shared by all four items and kept in step with them by every code path that
     * changes it.
     */
    int pageLink;	

	public SplashPage(RSTSLTInterface rstui)
    {
		// Page 65 is chosen when login is required, otherwise page 1; a radar speed trailer or
		// speed limit trailer then overrides both with 37. getStatusInfo at the end of the
		// constructor recomputes the links and lets the login requirement win.
		if (AuthCredential.requireLogin())
		{
			requireLogin = true;
			pageLink = 65;
		}
		else
		{
			requireLogin = false;
			pageLink = 1;
		}
		
		if (DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() || DisplayController.isSpeedLimitTrailer())
        {
			pageLink = 37;
		}
		
		name = "SplashPage";

		// The title gets no link here; its first link is set by getStatusInfo.
		title = addOption("SOLAR TECH", 0, false).setDisplayBattery();
		modeItem = addOption("MODE", 0, false).setLink(pageLink);
		statusItem = addOption("STATUS", 0, false).setLink(pageLink);
		displayItem = addOption("DISPLAY", 0, false).setLink(pageLink);
		
		ui = rstui;
		// rstHandler must be set before getStatusInfo runs, because getRSTMode reads it on radar
		// speed trailers.
		this.rstHandler = ui.getRSTHandler();

		getStatusInfo();
	}
	
	@Override
    public int action(DisplayItem action)
    {
        // Returns the page's own id without acting on the item.
        return id;
    }

	@Override
    public void reset()
    {
        getStatusInfo();

        // Runs after getStatusInfo, so its choice replaces the one made there. A logged-in session
        // without auto-logout, or no login requirement, links to 1 or, on a trailer, to 37. Every
        // other case links to 65.
        if ((!ui.autoLogout && ui.isLoggedIn) || (!AuthCredential.requireLogin()))
        {
			if (!DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() && !DisplayController.isSpeedLimitTrailer())
			{
				pageLink = 1;
				title.setLink(pageLink);
				modeItem.setLink(pageLink);
				statusItem.setLink(pageLink);
				displayItem.setLink(pageLink);
			}
			else
			{
				pageLink = 37;
				title.setLink(pageLink);
				modeItem.setLink(pageLink);
				statusItem.setLink(pageLink);
				displayItem.setLink(pageLink);
			}
        }
		else
		{
				pageLink = 65;
				title.setLink(pageLink);
				modeItem.setLink(pageLink);
				statusItem.setLink(pageLink);
				displayItem.setLink(pageLink);
		}
    }
    
    // Time of the last refresh started by refreshStatusInfo, shared by all instances
    private static long lastStatusRefreshTime = 0;
    
    public void refreshStatusInfo()
    {
        long now = System.currentTimeMillis();
        // For example, after a refresh at time t, a call at t+20000 ms does nothing and a call at
        // t+30001 ms starts a thread. The timestamp is stored before the thread starts, so calls
        // inside the window cannot start a second one.
        if (now - lastStatusRefreshTime > 30000)
        {
            lastStatusRefreshTime = now;
            
            new Thread(new Runnable()
            {
                @Override
                public void run()
                { 
                    // Null data is read as an empty string so that the comparisons after
                    // getStatusInfo can call equals safely.
                    String lastModeValue = modeItem.getData();
                    if (lastModeValue == null)
                        lastModeValue = "";
                    String lastStatusValue = statusItem.getData();
                    if (lastStatusValue == null)
                        lastStatusValue = "";
                    String lastDisplayValue = displayItem.getData();
                    if (lastDisplayValue == null)
                        lastDisplayValue = "";
                    getStatusInfo();
                    // pageUpdate(false) is called only when at least one of the three texts
                    // differs from the snapshot taken before the refresh.
                    if (!lastModeValue.equals(modeItem.getData())
                            || !lastStatusValue.equals(statusItem.getData())
                            || !lastDisplayValue.equals(displayItem.getData()))
                    {
                        ui.pageUpdate(false);
                    }
                }
            }).start();
        }
    }
  
    /**
     * Synchronized so that the background refresh thread and direct calls cannot interleave their
     * writes to the shared fields and items.
     */
    private synchronized void getStatusInfo()
    {
        try
        {
            // failedPixelCount holds whatever the listener last stored. It stays 0 until a report
            // has been handled, so the display shows NORMAL until then.
            listenForFailedPixelCount();
            mode = "";
            status = "GOOD";
            if (failedPixelCount == 0)
            {
                display = "NORMAL";
            } else
            {
                // For example, a count of 4 gives "4 FAILED PX", unless a later status branch
                // replaces the text.
                display = "" + failedPixelCount + " FAILED PX";
            }

            // The speed limit trailer check comes first, so a board that passes both checks is
            // treated as SLT.
            boolean SLT = false;
            if (DisplayController.isSpeedLimitTrailer())
            {
                SLT = true;    // we are an SLT board
                mode = "SLT";
            } 
            else if (DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer())
            {
                mode = getRSTMode();
                SLT = false;
            } 
            else
            {
                mode = "SIGN";

            }

            if (SLT)
			{
                String sltMode = InformationDaemon.getConfiguration("SLT Mode");

                // Maps the SLT Mode setting. For example, "blank" with SLT Flash Blank set to "on"
                // gives "SLT BLANK BEAC". A missing or unrecognised value gives "SLT NORMAL".
                if ("blank".equals(sltMode))
                {
                    mode = "SLT BLANK";
                    if ("on".equals(InformationDaemon.getConfiguration("SLT Flash Blank")))
                    {
                        mode += " BEAC";
                    }
                } else if ("active".equals(sltMode))
                {
                    mode = "SLT ACTIVE";
                } else if ("workzone".equals(sltMode))
                {
                    mode = "SLT INACTIVE";
                } else
                {
                    mode = "SLT NORMAL";
                }
            }

            // Only the first matching condition applies, so earlier checks have priority. A sign
            // that is off and has an override sequence shows BLANK; without one it shows OFF. Weak
            // batteries without adaptive blanking change only the status and keep the display text
            // from the pixel count.
            if (!DisplayController.workingPerfectly())
            {
                status = "ERROR";
                display = "NO DATA";
            } else if (DisplayDriver.getVoltageEmergency())
            {
                status = "LOW VOLT";
                display = "OFF";
            } else if (DisplayController.dc.displayDrivers[0].getSignOff() && DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null)
            {
                status = "BLANK";
                display = "BLANK";
            } else if (DisplayController.dc.displayDrivers[0].getSignOff())
            {
                display = "OFF";
                status = "OFF";
            } else if ("active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")))
            {
                display = "NTCIP";
                status = "NTCIP";
            } else if (DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null)  //OVERRIDE CASE 
            {
                status = "OVERRIDE";
                if (failedPixelCount == 0)
                {
                    display = "OVERRIDE";
                } else
                {
                    display = "" + failedPixelCount + " FAILED PX";
                }
            } else if (!BatterySource.batteriesAreInOKShape())  //if battery voltage is bad
            {  
                display = "LOW BAT";
                status = "LOW BAT";
            } else if (!BatterySource.batteriesAreInGoodShape()) //battery is weak but not yet bad 
            {
                if ("true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged")))
                {
                    display = "ADAPTIVE BLANK";
                    status = "ADAPTIVE BLANK";
                } else
                {
                    status = "WEAK BAT";
                }
            }
                
                
            // Any exception thrown before these calls leaves the items showing their previous
            // text.
            modeItem.setData(mode);
            statusItem.setData(status);
            displayItem.setData(display);        
            
            // Unlike reset, this ignores the login state and sends every login-required case to
            // page 65.
            if (AuthCredential.requireLogin())
            {
                requireLogin = true;
                pageLink = 65;
                title.setLink(pageLink);
                modeItem.setLink(pageLink);
                statusItem.setLink(pageLink);
                displayItem.setLink(pageLink);
            } 
            else
            {
                requireLogin = false;
                if (!DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() && !DisplayController.isSpeedLimitTrailer())
                {
                    pageLink = 1;
                    title.setLink(pageLink);
                    modeItem.setLink(pageLink);
                    statusItem.setLink(pageLink);
                    displayItem.setLink(pageLink);
                }
                else
                {
                    pageLink = 37;
                    title.setLink(pageLink);
                    modeItem.setLink(pageLink);
                    statusItem.setLink(pageLink);
                    displayItem.setLink(pageLink);
                }
            }  
        }
        catch (Error | Exception e)
        {
            // Error is caught as well, so any failure is only logged.
            Log.error(LOG_ID, "Error setting informative splash page values:", e);
        }
    }
    
	/**
	 * Maps rstHandler.getMode(): 1, 2 and 3 get their own labels, and any other value gives "RST
	 * N/A".
	 */
	public String getRSTMode()
	{
		int speedMode = rstHandler.getMode();
		
		if (speedMode == 1)
		{
			return "RST ALT FLASH";
		} 
		else if (speedMode == 2)
		{
			return "RST FLASH MAX";
		}
		else if (speedMode == 3) 
		{
			return "RST BLANK";
		}
		else // not applicable
		{
			return "RST N/A";
		}	
	}
	
	/**
	 * Created on the first call to listenForFailedPixelCount and kept for the life of this page
	 * instance.
	 */
	private DisplayDriverProtocol displayDriverProtocol = null;
    private int failedPixelCount = 0;
    
    private
    void listenForFailedPixelCount()
    {
        // Runs once per instance. It attaches a local protocol client to the first display driver,
        // registers a listener and requests a report. Later calls skip this block, so the request
        // is not sent again even if it failed.
        if (displayDriverProtocol == null)
        {
            LocalDisplayDriverProtocol lddp;
            displayDriverProtocol = lddp = new LocalDisplayDriverProtocol(true);
            DisplayController.dc.displayDrivers[0].addLocalClient(lddp);
            displayDriverProtocol.addListener(new PacketHandler() {
                @Override
                public void pixelFailureReportPacket(PixelFailureReportPacket packet)
                {
                    // The count is the number of report entries, and 0 when the array is null. For
                    // example, 5 reports give 5.
                    int fpc = 0;
                    if (packet.reports != null)
                    {
                        fpc = packet.reports.length;
                    }

                    failedPixelCount = fpc;
                }
            });

            try
            {
                displayDriverProtocol.requestPixelFailureReport(false);
            } 
            catch (Exception ex)
            {
                Log.error(LOG_ID, "Error with display driver failure report");
            }            
        }
    }    
	
}
