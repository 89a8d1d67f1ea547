/*
 * Runs a test on one display module at a time. The user steps a module number with wrap-around,
 * and every 2 seconds a Swing timer tests that module on all drivers. It then shows how many pixel
 * failure reports fall inside the module. reset reads the module layout, puts every driver into
 * test mode, registers a protocol listener once per instance and starts the timer. dispose stops
 * the timer and takes the drivers out of test mode.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class TestDisplayModulesPage extends CharCellPage implements ActionListener
{
     Timer   refreshTimer;
     int     modulesPerRow = 0;
     int     rowCount = 0;
     /**
      * Starts empty so testModule can loop before any report arrives. The listener replaces the
      * whole array.
      */
     PixelFailureReportPacket.Report[] reports = new PixelFailureReportPacket.Report[0];
     DisplayDriverProtocol displayDriver = null;
     
     private static final String LOG_ID = "TestDisplayModulesPage";
    DisplayItem moduleEdit;
    DisplayItem results;
    
    int minModule = 1;
    /**
     * Recomputed in reset from the driver layout.
     */
    int maxModule = modulesPerRow * rowCount;
    
    /**
     * Zero-based index, one less than the number shown in the editor. It is written by edit and
     * reset and read by the timer callback.
     */
    volatile int module = 0;
    /**
     * -1 differs from any real count, so the next test always sends a notification.
     */
    int currentFailedPixels = -1;
    

	public TestDisplayModulesPage()
    {
		RSTSLTInterface.inProgress("STARTING TEST");
		keepState=true;
		
		// Created here, but it runs only between reset and dispose.
		refreshTimer = new Timer(2000, this);
    	Log.info(LOG_ID,"Max Modules:" + maxModule + "  minimum: " + minModule + "  maxModule: " + maxModule);
        addOption("TESTING MODULES", 1, true);
       
        moduleEdit=addOption("MODULE", 2, false)
                		.setEditable(true)
                		.setData(minModule)
                		.setConfirmEdit(false);
        results=addOption("", 2, false);
        // Called before moduleEdit.isStart so that the layout, the module number and the timer are
        // ready.
        reset();
        moduleEdit.isStart();
	}
    
    @Override
    public int action(DisplayItem action)
    {
    	Log.info(LOG_ID, "Beginning display module test");
    	return id;
    }
    
    
    @Override
    public int edit(DisplayItem edit, int direction)
    {
    	
    	int curModule = edit.getIntData();
    	// Direction 0 counts up and 1 counts down, wrapping at both ends. For example, with 4
    	// modules per row and 2 rows, going up from 8 gives 1 with module 0, and going down from 1
    	// gives 8 with module 7. Any other direction keeps the number but still clears the result.
    	if (direction == 0)
        {
    		curModule = curModule+1;
    		if (curModule <= maxModule)
            {
    			edit.setData(curModule);
    			module = curModule-1;
    		}
            else
            {
    			curModule = minModule;
    			edit.setData(curModule);
    			module = curModule-1;
    		} 		
    	}
        else if (direction == 1)
        {
    		curModule = curModule-1;
    		if (curModule >= minModule)
            {
    			edit.setData(curModule);
    			module = curModule-1;
    		}
            else
            {
    			curModule = maxModule;
    			edit.setData(curModule);
    			module = curModule-1;
    		} 		
    	}
    	
    	results.setText("");
        // The next timer tick will then notify, even if the count is unchanged.
        currentFailedPixels = -1;
    	return 10;
    	
    }
    
    private void testModule(int module)
    {
    	// Prevents a division by zero in the row calculation below when the layout is unknown.
    	if(modulesPerRow == 0)
        {
    		results.setText("ERROR OCCURRED");
    		return;
    	}
    	
    	// For example, with 4 modules per row, module 6 gives row 1 and column 2.
    	int row = module / modulesPerRow;
    	int column = module-(modulesPerRow*row);
    	
    	Log.info(LOG_ID, "Determined we are testing at row: " + row + " column:" + column);
    	
    	for(DisplayDriver driver: DisplayController.dc.displayDrivers)
        {    
        	driver.testModule(column, row);
        } 
    	

    	int failedCount=0;
    	DisplayDriver driver = DisplayController.dc.displayDrivers[0];
    	// Counts only the reports whose point maps to this module index on the first driver.
    	for(PixelFailureReportPacket.Report r : reports)
    	{
    	    System.out.println("Testing module we got some bad packets possible" );
    	    if(driver.translatePointToModule(r.x, r.y) == module)
    	    {
      	        failedCount++;
    	    }
    	}
    	
    	// The count is shown only when the first driver reports that failure data is available;
    	// otherwise 0 is shown.
    	if (driver.pixelFailureDataAvailable)
        {
    		        Log.info(LOG_ID,"We have pixel failure data available " + failedCount);
                results.setText("BAD PIXELS: " + Integer.toString(failedCount));
        }
        else
        {
    		results.setText("BAD PIXELS: 0");
        }
    	
        // Notifies only when the count changes. For example, going from 0 to 2 notifies, and
        // staying at 2 on later ticks does not.
        if (failedCount != currentFailedPixels)
        {
            currentFailedPixels = failedCount;
            RSTSLTInterface.getTestInstance().dataNotify(id);
        }
    }
    
    @Override
    public void reset()
    {
    	Log.info(LOG_ID, "Reset called on test module page");
    	RSTSLTInterface.inProgress("STARTING TEST");
    	RSTSLTInterface.keepAwake(true);
        currentFailedPixels = -1;
    	
    	// The layout is read from the first driver only and used for every module calculation.
    	modulesPerRow = DisplayController.dc.displayDrivers[0].getModulesPerRow();
    	rowCount = DisplayController.dc.displayDrivers[0].getRowCount();
    	maxModule = modulesPerRow * rowCount;
    	
    	for(DisplayDriver driver: DisplayController.dc.displayDrivers)
    	{
    		driver.setTestMode(true);
    	}
    	Log.info(LOG_ID, "Got modules per row: " + modulesPerRow + "  row count: " + rowCount);
    	// Runs once per instance, so repeated resets do not add more clients or listeners.
    	if(displayDriver == null){
			LocalDisplayDriverProtocol lddp;
			displayDriver = lddp = new LocalDisplayDriverProtocol(true);
            DisplayController.dc.displayDrivers[0].addLocalClient(lddp);
			displayDriver.addListener( new MyDisplayDriverHandler() );
			
			try
            {
				displayDriver.requestPixelFailureReport(false);	
			}
            catch (Exception ex)
            {
				Log.error( LOG_ID, "Error with display driver failure report");
			}
    	}
    	module = 0;
    	moduleEdit.setData(minModule);
    	results.setText("");
    	refreshTimer.start();
    }
    
    @Override
    public void dispose(int start, int index, int line)
    {
    	RSTSLTInterface.inProgress("EXITING TEST");
    	// Stores the position passed in by the caller before the test is shut down.
    	this.pageStart = start;
        this.pageIndex = index;
        this.pageLine = line;
        RSTSLTInterface.keepAwake(false);
    	refreshTimer.stop();
     
    	for (int i = 0; i<DisplayController.dc.displayDrivers.length; i++)
    	{
    		DisplayController.dc.displayDrivers[i].setTestMode(false);
    	}
    }
    
    
	private final class MyDisplayDriverHandler extends PacketHandler{
		@Override
		public void pixelFailureReportPacket(PixelFailureReportPacket packet)
		{
            // Keeps the packet's report array as it is, so each test counts against the latest
            // report.
            reports = packet.reports;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ev){
		Object source = ev.getSource();
		// Events from other sources are ignored.
		if(source == refreshTimer){
			testModule(module);
		}
	}
}
