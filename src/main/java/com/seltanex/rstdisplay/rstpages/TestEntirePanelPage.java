/*
 * Runs a repeating test-pattern cycle on every display driver once a sign type and a baudrate have
 * been picked on two selection pages. reset reads those picks from ui's selection pages and adds
 * or removes the RUN TEST item, and action starts or stops the test through that item. Starting
 * sets each driver's test mode, records the target bitrate, then starts a daemon TestThread and a
 * Swing timer. Each timer tick notifies the thread's lock, and the thread then runs one pass of
 * testSign. Stopping or dispose interrupts the thread, stops the timer and takes the drivers out
 * of test mode.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class TestEntirePanelPage extends CharCellPage implements ActionListener
{
	private static final String LOG_ID = "TestEntirePanelPage";

	/**
	 * True from a started test until its stop or dispose. It decides whether confirm starts or
	 * stops, and it makes reset return early after clearing gotType and gotBaud.
	 */
	private boolean testing = false;

	private DisplayItem title;
	public DisplayItem panelType;   //will link to an integer
	public DisplayItem panelBaudrate;  //will link to an integer
	public DisplayItem confirm;

	/**
	 * Pass counter for testSign: modulo 4 it picks the pattern, modulo 8 it times bitrate resends,
	 * and it goes back to 0 when the bitrate changes.
	 */
	private int pattern = 0;
	private TestThread testThread;
	
	/**
	 * Filled by reset from the selection pages; both flags must be true for RUN TEST to exist and
	 * for a test to start.
	 */
	boolean gotType = false;
	String signType = "";
	boolean gotBaud = false;
	String baudrate = "";
	int testBaud;

	private final Timer refreshTimer;
	
	public TestEntirePanelPage(RSTSLTInterface ui)
	{
		// Ticks every 1000 ms unless action lengthens the delay from the first driver's draw time.
		refreshTimer = new Timer(1000, this);
		this.ui = ui;
		
		title = addOption("TEST ENTIRE PANEL", 1, true);
		
		// These link numbers match what action returns for the two items.
		panelType = addOption("SELECT TYPE", 2, false).setLink(35);
		panelBaudrate = addOption("SELECT BAUDRATE", 2, false).setLink(36);
		
		// Picks up any selection already made on the two selection pages.
		reset();
	}

	public int action(DisplayItem action) {
		try
		{
			if (action == panelType) {
				return 35; 
			} else if (action == panelBaudrate) {
		  	return 36;
		  	} else if (action == confirm && !testing) {
					// If either pick is missing, a confirm press falls through and returns id.
					if (gotType && gotBaud) {
						Log.info(LOG_ID,"Start test action:"+signType+"  rate:"+baudrate);
						testing = true;
						Log.info(LOG_ID, "Keep Awake True");
						RSTSLTInterface.keepAwake(true);
						RSTSLTInterface.inProgress("STARTING TEST");
						// Each matched type label sets one mode on every driver, e.g. 12X16 gives
						// mode 3 and AUTO gives 255; an unmatched label changes no mode.
						if (signType == "6X9 V1") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(0);
						}
						String loading = "." ;
						if (signType == "6X9 V2") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(1);
						}
						if (signType == "8X10") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(2);
						}
						if (signType == "12X16") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(3);
						}
						if (signType == "24X32") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(4);
						}
						if (signType == "AUTO") {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers)
								driver.setTestMode(255);
						}
						// An unmatched label leaves testBitrate at its previous value.
						if (baudrate == "9600(DEFAULT)") {
							testBitrate = 9600;
						}
						if (baudrate == "19200") {
							testBitrate = 19200;
						}
						if (baudrate == "38400") {
							testBitrate = 38400;
						}
						if (baudrate == "57600") {
							testBitrate = 57600;
						}
						if (baudrate == "115200") {
							testBitrate = 115200;
						}
						if (baudrate == "230400") {
							testBitrate = 230400;
						}
						
						setActionResponse("TEST STARTED");
						confirm.setText("STOP");
						title.setText("RUNNING TEST...");
						
						// A new thread is made on every start, and it blocks in wait until
						// notified.
						testThread = new TestThread();
						testThread.setDaemon(true);
						testThread.start();
						// The thread reads this flag only after it wakes from wait, so setting it
						// after start() still reaches its first pass.
						testThread.setTestMode = signType == "AUTO";
						// Asks for a first pass at once; refreshTimer drives the later passes.
						synchronized(testThread.lock)
						{
							testThread.lock.notifyAll();
						}
						
						// Example: a draw time of 800 ms gives a 1300 ms tick, while 600 ms or
						// less keeps the current delay.
						int drawTime = DisplayController.dc.displayDrivers[0].getDrawTime();
						if (drawTime > 600)	// If there's enough time...
						{
							refreshTimer.setDelay((drawTime + 500)); // Give 500ms just to be sure.
						}
						refreshTimer.start();
					 
						return id;
				}
			} else if (action == confirm && testing) {
				
					// The timer is stopped first so no more notifies arrive; the interrupt makes
					// the thread's wait throw, which ends run.
					refreshTimer.stop();
					testThread.interrupt();
          title.setText("TEST ENTIRE PANEL");
					confirm.setText(""); 
					testing = false;
					RSTSLTInterface.inProgress("STOPPING TEST");
					Log.info(LOG_ID, "Keep Awake False");
					RSTSLTInterface.keepAwake(false);
					setActionResponse("TEST STOPPING");
					// Drivers are cleared with setTestMode(-1) and then setTestMode(false), the
					// same order dispose uses.
					for(DisplayDriver driver : DisplayController.dc.displayDrivers)
						driver.setTestMode(-1);
					for(int i = 0; i < DisplayController.dc.displayDrivers.length; i++) {
					  DisplayController.dc.displayDrivers[i].setTestMode(false);
					} //turn test mode off
					// 50 is the same number ToolsPage links REBOOT to.
					return 50; 			
			}
		}
		catch (Error | Exception e)
		{
			// Any failure, Errors included, is logged and returns -1.
			Log.error(LOG_ID, "Exception starting panel test: ", e);
			return -1;
		}
		return id;
	}

  public void reset()
  {
		Log.info(LOG_ID,"In reset(), testing:" + testing);
  	
  	// The flags are cleared before the testing check, so a reset during a test leaves both false.
  	gotType = false;
	gotBaud = false;
  	
    if (testing) return;
    
    Log.info(LOG_ID, "Keep Awake False");
    RSTSLTInterface.keepAwake(false);
    
    // If both pages are null, the item texts and confirm stay as they were.
    if(ui.selectPanelBaudratePage == null && ui.selectPanelTypePage == null)
    {
      Log.info(LOG_ID,"In reset() pages are null?");
      return;
    }
    
  	// A pick is taken only when its page exists and its value is not the "" literal.
  	if(ui.selectPanelTypePage != null && ui.selectPanelTypePage.signType != "") {
	  	gotType = true;
	  	signType = ui.selectPanelTypePage.signType;
	  	panelType.setText(signType);
  	}
  	if(ui.selectPanelBaudratePage != null && ui.selectPanelBaudratePage.baudrate != "") {
	  	gotBaud = true;
	  	baudrate = ui.selectPanelBaudratePage.baudrate;
	  	panelBaudrate.setText(baudrate);
	  	System.out.println("Got baud");
  	}
    
    // RUN TEST is added once and then reused; if either pick is missing it is removed and nulled,
    // so action cannot match it.
    if (gotType && gotBaud) {
      if (confirm == null) confirm = addOption("RUN TEST", 2, false).addAction();
      confirm.setText("RUN TEST");  
    }
    else if (confirm != null) {
      removeOption(confirm);
      confirm = null; 
    }
  }

	/**
	 * Stores the page position fields, then repeats the stop path's driver shutdown only if a test
	 * is running. The timer stop and keepAwake(false) run in every case.
	 */
	public void dispose(int start, int index, int line)
	{
		pageStart = start;
		pageIndex = index;
		pageLine = line;
		
		if (testing)
		{
			if (testThread != null)
				testThread.interrupt();
			for(DisplayDriver driver : DisplayController.dc.displayDrivers)
				driver.setTestMode(-1);
			for(int i = 0; i < DisplayController.dc.displayDrivers.length; i++)
				DisplayController.dc.displayDrivers[i].setTestMode(false); //turn test mode off
		}
		
		if(confirm != null)
			confirm.setText("");
		testing = false;
		title.setText("TEST ENTIRE PANEL");
		
		refreshTimer.stop();
		Log.info(LOG_ID, "Keep Awake False");
		RSTSLTInterface.keepAwake(false);
	}
	
	/**
	 * Successive passes cycle the module patterns 2, 3, 4, 3.
	 */
	private static final int[] patterns = new int[] { 2, 3, 4, 3 };

	private final void testSign()
	{
		// Example: when pattern is 5, 5 % 4 = 1 selects pattern 3.
		int p = patterns[pattern % 4];
		/*
		 * Do each sign in the panel.
		 */
		for(DisplayDriver driver : DisplayController.dc.displayDrivers)
		{					
			/*
			 * If the requested bitrate changed, tell the sign
			 * to switch; otherwise resend a non-default bitrate
			 * every eighth pattern.
			 */
			if (currentlyTestingBitrate != testBitrate) {
				// The field is updated inside the loop, so later drivers in the same pass take the
				// else branch. Because pattern has just been set to 0, they resend the bitrate
				// there when it is not the default.
				currentlyTestingBitrate = testBitrate;
				driver.testAtBitrate(testBitrate);
				pattern = 0;
			} else if (currentlyTestingBitrate != DEFAULT_BITRATE && pattern % 8 == 0) {
				driver.testAtBitrate(currentlyTestingBitrate);
			}
			
			driver.testModules(p);
		}

		pattern++;
	}
	
	private static final int DEFAULT_BITRATE = 9600;	
	/**
	 * Written by action and read by TestThread inside testSign.
	 */
	private volatile int testBitrate = DEFAULT_BITRATE;
	private int currentlyTestingBitrate = DEFAULT_BITRATE;
	
	private final class TestThread extends Thread
	{
		/**
		 * Monitor shared with action and actionPerformed, which call notifyAll on it.
		 */
		private final Object lock = new Object();
		private volatile boolean setTestMode = false;
		
		public void run()
		{
			// The loop ends when the thread is interrupted. Each pass waits for one notify, and an exception is printed
			// before the loop goes on.
			while (true)
			{
				try
				{
					synchronized(lock)
					{
						lock.wait();
					}
					
					// For AUTO runs, the first pass replaces the mode action set: 255 if the
					// controller flag is set, otherwise 1.
					if (setTestMode)
					{
						setTestMode = false;
						if(DisplayController.dc.haveSomeIdeaWhatSignPanelWereConnectedTo) {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers) {					
								Log.info(LOG_ID, "setting test mode: going with our idea of what we're connected to.");
								driver.setTestMode(255);
							}
						} else {
							for(DisplayDriver driver : DisplayController.dc.displayDrivers) {					
							  Log.info(LOG_ID, "setting test mode: no idea what we're connected to.");
								driver.setTestMode(1);
							}
						}
					}
					
					
					testSign();
				}
				catch (InterruptedException ie)
				{
					return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if (source == refreshTimer)	// Test pattern refresh
		{
			// testThread is assigned before the timer is started, so it is non-null here.
			synchronized(testThread.lock)
			{
				testThread.lock.notifyAll(); // before the thread can continue, it waits until the timer expires.
			}
		}
	}

}
