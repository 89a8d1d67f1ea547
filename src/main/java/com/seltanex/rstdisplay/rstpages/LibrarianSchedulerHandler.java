/*
 * Reads and rewrites the speed-band display settings kept by a local scheduler and librarian, and
 * defines and selects SLT messages. Construction builds two half-white, half-black picture grids.
 * Then setup opens a direct connection manager to the local host and attaches a local librarian
 * and a scheduler protocol, and connect registers the two inner packet handlers.
 * setFieldsFromCurrent requests the schedule list and four RST_ items; the handlers park matching
 * replies in volatile fields and count them in dataReceived, and getValuesFromSchedules folds
 * those into the speed and rate fields. implementFieldValues turns fetchingSettings off and
 * resends sequences built from those fields; the scheduler's reply cancels old Radar schedules and
 * sets puttingSchedules, after which the three band schedules are sent again. One-shot timers
 * bound the waiting, and the SLT methods store mode and beacon settings in the information
 * daemon's configuration and set the scheduler's default sequence.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.IOException;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides methods to retrieve and send Radar Settings to the Librarian and Scheduler. 
 */
public class LibrarianSchedulerHandler
{
	/**
	 * Tag passed to Log.info and Log.error by the SLT methods; the setup and fetch paths print to
	 * standard output instead.
	 */
	private static final String LOG_ID = "LibrarianSchedulerHandler";

	/**
	 * Registered on the librarian and scheduler by connect and removed by disconnect.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	/**
	 * setup passes a separate MySchedulerPacketHandler instance to the SchedulerProtocol
	 * constructor, so this field is not the only scheduler handler in play.
	 */
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

	private SchedulerProtocol scheduler = null;
	private LibrarianProtocol librarian = null;

	/**
	 * Static, so every instance shares one connection manager and secret; each setup call that
	 * gets past its flag check replaces both.
	 */
	private static DirectConnectionManager connectionManager;
	private static byte[] networkSecret = null;
		
	/**
	 * When dataReceived plus dataSent reaches this count in the implementing branch of
	 * getValuesFromSchedules, both counters go back to zero.
	 */
	private static final int IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT = 12;
	
	//Variables to store the old values as ints and floats
	public int normalSpeedMaximum = 0;
	public int normalSpeedMinimum = 0;
	/**
	 * Seconds per stage of RST_normal, taken from the first stage's display time in milliseconds;
	 * 1500 ms reads as 1.5 and implementFieldValues turns it back into 1500.
	 */
	private float normalRefreshRate = 0;
	/**
	 * Top of the flashing band; the extreme band starts one above it, e.g. 60 gives an extreme
	 * schedule from 61 to 999.
	 */
	private int excessiveSpeedMaximum = 0;
	/**
	 * Seconds per stage in the flashing, max-flashing and alternating sequences.
	 */
	private float excessiveFlashRate = 0;
	
	//Booleans to determine what the old values look/act like
	private boolean extremeBlankPanels = false;
	/**
	 * Chooses RST_max_flashing over RST_alternating for the extreme band; it is only ever set to
	 * true, when a fetch finds an RST_max_flashing schedule.
	 */
	private boolean extremeFlashExcessive = false;
	private boolean extremeAlternateFlash = false;
	
	//Boolean to show whether we have sent the schedule
	boolean extremeSpeedSent = false;
	/**
	 * implementFieldValues clears each flag, and its send method sets it even when the send
	 * throws, so the abort task resends only the bands whose send method has not run yet.
	 */
	boolean excessiveSpeedSent = false;
	boolean overSpeedSent = false;
	
	//Used to track the progress of obtaining/(over)writing old values
	private volatile boolean fetchingSettings = true;
	/**
	 * Set by informationPacket after a schedule list arrives while implementing;
	 * getValuesFromSchedules consumes it and sends the three band schedules.
	 */
	private volatile boolean puttingSchedules = false;
	/**
	 * During a fetch, each reply with one of the four schedule titles or the four item titles adds
	 * one. One reply per title gives eight, and the abort task treats seven as enough; a repeated
	 * reply counts again.
	 */
	private volatile int dataReceived = 0;
	/**
	 * Counts the four sequences implementFieldValues sends, one per send attempt whether or not
	 * the send succeeded.
	 */
	private volatile int dataSent = 0;
	
	//Old display values will be stored in these
	private volatile EventSchedule normalSchedule = null;
	/**
	 * Raw replies parked by the packet handlers while fetching; getValuesFromSchedules reads each
	 * one and nulls it, so each reply is applied once.
	 */
	private volatile EventSchedule flashingSchedule = null;
	private volatile EventSchedule maxFlashingSchedule = null;
	private volatile EventSchedule alternatingSchedule = null;
	
	/**
	 * getValuesFromSchedules reads only the normal and flashing sequences; the other two are
	 * stored but do not feed any setting.
	 */
	private volatile Sequence normalSequence = null;
	private volatile Sequence flashingSequence = null;
	private volatile Sequence maxFlashingSequence = null;
	private volatile Sequence alternatingSequence = null;
	
	/**
	 * Label of the last RST_ item that the librarian handler matched while fetching.
	 */
	String mode = "";
	
	/**
	 * setup checks this flag, so once a setup has succeeded, later activate calls do not reopen
	 * the connection; connected does the same for listener registration.
	 */
	private boolean setup = false;
	private boolean connected = false;


	TimerTask noSchedulesTask;
	TimerTask abortSchedulesTask;
	/**
	 * Timer.cancel leaves a timer unable to take new tasks, so noSchedule and abortSchedule build
	 * a new Timer each time they arm one; these initial timers are only cancelled.
	 */
	Timer noSchedulesTimer = new Timer("noSchedulesTimer");
	Timer abortSchedulesTimer = new Timer("noSchedulesTimer");
	/**
	 * Milliseconds (8 s) before the no-schedules task stops both waits; abortDelay is the 1 s wait
	 * before the abort task runs.
	 */
	int noScheduleDelay = 8000;
	int abortDelay = 1000;
	private int abortCount=0;

	/**
	 * Each flag is set by its define method after the sequence is sent and cleared by the matching
	 * flash method.
	 */
	boolean setNormalMessage=false;
	boolean setWorkzoneMessage=false;
	boolean setActiveWorkzoneMessage=false;
	
	/**
	 * Mode codes that getMode returns from the "SLT Mode" configuration; SLT_INACTIVE pairs with
	 * the stored value "workzone".
	 */
	public final static int SLT_NORMAL = 1;
	public final static int SLT_BLANK = 0;
	public final static int SLT_ACTIVE = 2;
	public final static int SLT_INACTIVE = 3;
	
	/**
	 * Starts at -1, which matches none of the SLT codes.
	 */
	private int sltMode = -1;
	
	/**
	 * Two grids of the same size built by initAlternatingRectangles; each is the other with its
	 * halves swapped, and RST_alternating shows them in turn.
	 */
	PictureElement panel1[][];
	PictureElement panel2[][];
		
	/**
	 * Constructor for the LibrarianSchedulerHandler. This will call setup, connect, and setFields from current on it's 
	 * creation.
	 */
	public LibrarianSchedulerHandler(int width, int height)
	{
		// verifyValues runs right after the fetch requests go out, and the fields it prints change
		// only when getValuesFromSchedules runs, so the printout shows whatever they held before
		// this fetch.
		System.out.println("LibrarianSchedulerHandler Created");
		
		//alternate rects
		initAlternatingRectangles(width, height);
				
		//Prep the timer and such
		activate();
		
		//Print the current values
		verifyValues();
	}
	
	public void activate()
	{
		// If setup fails, nothing is registered or requested; a later activate retries setup,
		// skips listeners already added, and clears the parked replies before requesting again.
		System.out.println("LibrarianSchedulerHandler activate()");
				
		//set up Protocol
		if (!setup())
			return;
		//connect Protocol
		connect();
		//Send a request for the current settings
		setFieldsFromCurrent();
	}

	/**
	 * This method cancels the pending abort timer and, unless cancel is set, schedules a new one
	 * that gives up waiting for the current schedules.
	 * @param cancel - true to only cancel the timer
	 */
	public void abortSchedule(boolean cancel)
	{
		// A fresh task is built on every call, even when cancel is true and the task is never
		// scheduled.
		abortSchedulesTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				// Fetching: applies whatever replies have arrived; once seven or more are counted
				// it calls abortSchedule(true), which cancels this timer.
				if(fetchingSettings)
				{
					System.out.println("LibrarianSchedulerHandler abortSchedulesTimer went off for fetching the settings "+dataReceived);
					getValuesFromSchedules();
					
					if (dataReceived >= 7)
					{
						abortSchedule(true);
					}
				}
				else
				{
					// Implementing: sends any band whose flag is still false, then forces
					// dataReceived to 3 and sets puttingSchedules so the getValuesFromSchedules
					// call below takes its sending branch.
					System.out.println("LibrarianSchedulerHandler abortSchedulesTimer went off for implementing the settings");
					
					if (!overSpeedSent)
						sendOverSpeedSchedule(normalSpeedMinimum, normalSpeedMaximum);
					if (!excessiveSpeedSent)
						sendExcessiveSpeedSchedule();
					if (!extremeSpeedSent)
						sendExtremeSpeedSchedule();
					
					dataReceived = 3;
					// Cancelling from inside the running task lets this run finish, and the
					// timer's thread stops afterwards.
					abortSchedulesTimer.cancel();
					puttingSchedules = true;
					getValuesFromSchedules();
		
				}
			}
		};

		// The old timer is cancelled before a new one replaces it, so at most one abort task is
		// pending at a time.
		abortSchedulesTimer.cancel();
		if (!cancel)
		{
			abortSchedulesTimer = new Timer("abortSchedulesTimer");
			abortSchedulesTimer.schedule(abortSchedulesTask,abortDelay);
		}
	}
	
	/**
	 * This method cancels the pending no-schedules timer and, unless cancel is set, starts a new one
	 * that stops the waiting for schedules when it goes off.
	 * @param cancel - true to only cancel the timer
	 */
	public void noSchedule(boolean cancel)
	{
		// When it fires, it stops everything that waits: its own timer, any pending abort task,
		// and, through noSchedule(true), the no-schedules timer again, so no timer is left armed.
		noSchedulesTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				{
					System.out.println("LibrarianSchedulerHandler noSchedulesTimer went off");
					noSchedulesTimer.cancel();
					abortCount = 0;
					abortSchedule(true);
					noSchedule(true);
				}
			}
		};

		noSchedulesTimer.cancel();
		//Create a new object since timers only run once than must be replaced
		if (!cancel)
		{
			System.out.println("LibrarianSchedulerHandler noSchedulesTimer started");
			noSchedulesTimer = new Timer("noSchedulesTimer");
			noSchedulesTimer.schedule(noSchedulesTask,noScheduleDelay);
		}
	}
	
	/**
	 * This method prepares the ConnectionManager, Scheduler, and Librarian. All 3 are necessary to send and receive Schedules and Sequences.
	 * @return true if the setup was successful
	 */
	private boolean setup()
	{
		// After a success this block is skipped; after a failure the flag stays false, so the next
		// activate runs the whole setup again.
		if (!setup)
		{
			System.out.println("LibrarianSchedulerHandler setup()");
			try
			{
				//Create a new direct connection manager to communicate with local scheduler and librarian.
				networkSecret = DisplayController.dc.networkSecret;
				connectionManager = new DirectConnectionManager("127.0.0.1",0,networkSecret,false);
				connectionManager.connect(null);

				
				//Grab the local librarian
				LocalLibrarianProtocol llp;
				// The local librarian is registered as a client of the display controller's
				// librarian server; it is not reached through the connection manager.
				librarian = llp = new LocalLibrarianProtocol(null, true);
				DisplayController.dc.librarianServer.addLocalClient(llp);

				
				//Grab the local scheduler
				this.scheduler = new SchedulerProtocol(connectionManager, networkSecret, false, true, false, new MySchedulerPacketHandler());
				
				// Retries getConnection(40701) until it returns a connection and treats a
				// SocketException like a null result, with no pause or retry limit. This call
				// therefore returns only once a connection is obtained or another kind of
				// exception escapes to the catch below.
				ConnectionManagerConnection c = null;
				while (c == null)
				{
					try 
					{
						c = connectionManager.getConnection(40701);
					} 
					catch (SocketException ex) 
					{
						c = null;
					}
				}
				scheduler.connect(c);
				scheduler.start();
				
				System.out.println("LibrarianSchedulerHandler Scheduler started");
				setup = true;
			}
			catch(Error|Exception e)
			{
				System.out.println("LibrarianSchedulerHandler Setup() Failure");
				setup = false;
				e.printStackTrace();
				return setup;
			}		
		}
		return setup;
	}
	

	/**
	 * activate calls this only after setup succeeded; before that, scheduler or librarian may
	 * still be null.
	 */
	private boolean connect()
	{
		System.out.println("LibrarianSchedulerHandler connect()");
		
		if (!connected)
		{
			scheduler.addListener(schedulerPacketHandler);
			librarian.addListener(librarianPacketHandler);
			connected = true;
		}
		return connected;

	}
	@SuppressWarnings("unused")
	private boolean disconnect()
	{
		// Undoes connect and returns the new state, which is false after the listeners are
		// removed.
		System.out.println("LibrarianSchedulerHandler disconnect()");
		if (connected)
		{
			scheduler.removeListener(schedulerPacketHandler);
			librarian.removeListener(librarianPacketHandler);
			connected = false;
		}
		return connected;

	}
	
	private void initAlternatingRectangles(
			int width,
			int height)
	{
		// Each row splits at width/2. With width 5, breakIndex is 2, so columns 0-1 form the left
		// part and 2-4 the right; an odd width makes the right part one column wider.
		int breakIndex = width / 2;
		
		panel1 = new PictureElement[height][width];
		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < breakIndex; j++)
				panel1[i][j] = GrayscalePictureElement.WHITE;

			for (int j = breakIndex; j < width; j++)
				panel1[i][j] = GrayscalePictureElement.BLACK;
		}

		panel2 = new PictureElement[height][width];
		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < breakIndex; j++)
				panel2[i][j] = GrayscalePictureElement.BLACK;

			for (int j = breakIndex; j < width; j++)
				panel2[i][j] = GrayscalePictureElement.WHITE;
		}
	}
	/**
	 * fetchingSettings selects the job. While fetching, it folds the parked replies into the
	 * setting fields. While implementing, it sends the band schedules once puttingSchedules is set
	 * and resets the progress counters once they reach the step count.
	 */
	public void getValuesFromSchedules()
	{
		System.out.println("LibrarianSchedulerHandler getValuesFromSchedules()");

		if (fetchingSettings)
		{
			//Sets the proper values (Sent in from MySchedulePacketHandler)
			if (normalSchedule != null)
			{
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() normal schedule is not null");
				System.out.println("LibrarianSchedulerHandler normal schedule min:"+normalSchedule.minimum);
				System.out.println("LibrarianSchedulerHandler normal schedule max:"+normalSchedule.maximum);
				normalSpeedMaximum = normalSchedule.maximum;
				normalSpeedMinimum = normalSchedule.minimum;
				normalSchedule = null;
			}
			if (normalSequence != null)
			{
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() normalSequence is not null");
				// Uses only the first stage's display time and assumes the sequence has at least
				// one stage; e.g. 2000 ms gives 2.0 seconds.
				normalRefreshRate = (float) (normalSequence.getStages()[0].getDisplayTime() / 1000.0);
				System.out.println("LibrarianSchedulerHandler normal sequence max:"+normalRefreshRate);
				normalSequence = null;
			}
			if (flashingSchedule != null)
			{
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() flashingSchedule is not null  excessiveSpeedMaximum:"+flashingSchedule.maximum);
				excessiveSpeedMaximum = flashingSchedule.maximum;
				flashingSchedule = null;
			}
			if (maxFlashingSchedule != null)
			{
				// Only the presence of these two schedules is used, not their speeds; their flags
				// are set to true here and nothing here sets them back to false.
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() maxFlashingSchedule is not null");
				maxFlashingSchedule = null;
				//If this isn't null it should be true
				extremeFlashExcessive = true;
			}
			if (alternatingSchedule != null)
			{
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() alternatingSchedule is not null");
				alternatingSchedule = null;
				extremeAlternateFlash = true;
			}
			if (flashingSequence != null)
			{
				excessiveFlashRate = (float) (flashingSequence.getStages()[0].getDisplayTime() / 1000.0);
				System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() flashingSequence is not null   excessiveFlashRate:"+excessiveFlashRate);
				flashingSequence = null;
			}
		}
		else
		{
			if (puttingSchedules)
			{
				// puttingSchedules is cleared first, so a second call does not resend until the
				// next schedule list reply sets it again.
				puttingSchedules = false;
				dataReceived = 3;
				sendOverSpeedSchedule(normalSpeedMinimum, normalSpeedMaximum);
				sendExcessiveSpeedSchedule();
				sendExtremeSpeedSchedule();
			}
			// Example: after implementFieldValues, dataSent is 4 and the forced dataReceived of 3
			// makes 7, so the reset needs five more Radar schedules counted by the scheduler
			// handler.
			if (dataReceived + dataSent >= IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT)
			{
				dataReceived = 0;
				dataSent = 0;
			}
		}
	}
	
	/**
	 * This is the method called when this is initialized to retrieve the current fields.
	 */
	private void setFieldsFromCurrent()
	{
		// Clears the parked replies and the counter before requesting, so only replies to this
		// round are counted. The two request groups fail independently, and the no-schedules timer
		// is armed even if both fail.
		System.out.println("LibrarianSchedulerHandler requestFields()");
		
		//reset the public objects to hold the data
		dataReceived = 0;
		normalSchedule = null;
		flashingSchedule = null;
		maxFlashingSchedule = null;
		alternatingSchedule = null;
		
		normalSequence = null;
		flashingSequence = null;
		maxFlashingSequence = null;
		alternatingSequence = null;
		
		fetchingSettings = true;
		//request schedules
		try {
			System.out.println("LibrarianSchedulerHandler requestFields() requestScheduleList()");
			scheduler.requestScheduleList();
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler Unable to determine the current settings because we could not communicate with the scheduler: "+ex);
			ex.printStackTrace();
		}
		
		//request sequences
		try {
			System.out.println("LibrarianSchedulerHandler requestFields() librarian.requestItem()");
			// Replies with these titles are counted by itemInsertionPacket or, for a missing item,
			// by noSuchSequencePacket.
			librarian.requestItem("RST_normal");
			librarian.requestItem("RST_flashing");
			librarian.requestItem("RST_max_flashing");
			librarian.requestItem("RST_alternating");
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler Unable to determine the current settings because we could not communicate with the librarian: "+ex);
			ex.printStackTrace();
		}
		
		// Stop waiting for schedules after a delay
		noSchedule(false);
		
	}
	
	/**
	 * This method sends an over speed schedule to the scheduler.
	 * @param speedMin - The minimum for the over speed schedule.
	 * @param speedMax - The maximum for the over speed schedule.
	 */
	public void sendOverSpeedSchedule(int speedMin, int speedMax)
	{
		// Covers speedMin to speedMax with RST_normal. The excessive band starts at
		// normalSpeedMaximum+1, so the bands are contiguous only when speedMax equals that field.
		Schedule s = new EventSchedule(30, "Radar", speedMin, speedMax, 0, "RST_normal");
		
		try {
			scheduler.send(s);
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler sendOverSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
			ex.printStackTrace();
		}
		// The flag is set after the catch, so the schedule is marked as sent even if the send
		// threw.
		overSpeedSent = true;
	}
	
	/**
	 * This method sends the excessive speed schedule to the scheduler and marks it as sent.
	 */
	private void sendExcessiveSpeedSchedule()
	{
		// Example: a normal maximum of 45 and an excessive maximum of 60 give an RST_flashing
		// schedule from 46 to 60.
		Schedule s = new EventSchedule(30, "Radar", normalSpeedMaximum+1, excessiveSpeedMaximum, 0, "RST_flashing");
		
		try {
			scheduler.send(s);
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler sendExcessiveSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
			ex.printStackTrace();
		}
		excessiveSpeedSent = true;
	}

	/**
	 * This method sends the extreme speed schedule to the scheduler and marks it as sent.
	 */
	private void sendExtremeSpeedSchedule()
	{
		String seq;
		if (extremeFlashExcessive)
		{
			// maximum flashing speed
			seq = "RST_max_flashing";
		}
		else
		{
			// alternating rectangles
			seq="RST_alternating";
		}
		
		// The band runs from one above excessiveSpeedMaximum up to 999, e.g. 61 to 999 for a
		// maximum of 60.
		Schedule s = new EventSchedule(30, "Radar", excessiveSpeedMaximum+1, 999, 0, seq);
		try {
			scheduler.send(s);
			
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler sendExtremeSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
			ex.printStackTrace();
		}
		extremeSpeedSent = true;

	}
	
	/**
	 * This method prints the current values.
	 */
	private void verifyValues()
	{
		// Prints only the five numeric settings; the extreme flags are not shown.
		System.out.println("LibrarianSchedulerHandler verifyValues()");
		
		System.out.println("normalSpeedMaximum "+normalSpeedMaximum);
		System.out.println("normalSpeedMinimum "+normalSpeedMinimum);
		System.out.println("normalRefreshRate "+normalRefreshRate);
		System.out.println("excessiveSpeedMaximum "+excessiveSpeedMaximum);
		System.out.println("excessiveFlashRate "+excessiveFlashRate);
	}
		
	/**
	 * Creates schedules and sequences from the new values and sends them to the Librarian and Scheduler
	 */
	private void implementFieldValues()
	{
		// Turning fetchingSettings off changes how the handlers treat later replies: Radar
		// schedules are counted and cancelled, unterminated events are cancelled, and librarian
		// items are ignored.
		dataReceived = 0;
		dataSent = 0;
		fetchingSettings = false;
		overSpeedSent = false;
		excessiveSpeedSent = false;
		extremeSpeedSent = false;

		SequenceBuffer buf = new SequenceBuffer("RST Default");
		// A one-stage blank message is sent as RST Default and made the scheduler default before
		// the RST_ sequences are rebuilt.
		buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
		try {
			librarian.sendItem(buf);
		} catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler Unable to load radar speed tailer message");
			ex.printStackTrace();
		}
		
		try {
			scheduler.setDefaultSequence("RST Default");
			// The schedule list reply arrives through informationPacket, which cancels the
			// existing Radar schedules and then sets puttingSchedules.
			scheduler.requestScheduleList();
		}
		catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler");
			ex.printStackTrace();
		}

		// Stop waiting for schedules after a delay
		noSchedule(false);

		
		//This is how long the message will be displayed (For Normal speed)
		int displayTime = (int) (normalRefreshRate * 1000);
		//This is how long extreme speeds will flash for.
		int flashTime = (int) (excessiveFlashRate * 1000);
		//This is the speed shown when flashing the maximum
		int topSpeed = excessiveSpeedMaximum;
		
		String s = "";
	
		//Create the sequence
		buf = new SequenceBuffer("RST_normal");
		buf.addStage(new Message(new DynamicString("<Radar>"), s, displayTime), displayTime, 0);
	
		try {
			//This just sends the buf
			librarian.sendItem(buf);
		} catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler RST_normal Unable to load radar speed tailer message");
			ex.printStackTrace();
		}
		dataSent ++;
		
		// Two stages of flashTime each, the value and then a blank, so one flash cycle lasts twice
		// flashTime; 500 ms gives a 1 s cycle.
		buf = new SequenceBuffer("RST_flashing");
		buf.addStage(new Message(new DynamicString("<Radar>"), s, flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), s, flashTime), flashTime, 0);
		try {
			librarian.sendItem(buf);
		} catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler RST_flashing Unable to load radar speed trailer message:");
			ex.printStackTrace();
		}
		dataSent ++;

		buf = new SequenceBuffer("RST_max_flashing");
		// Shows excessiveSpeedMaximum as fixed text instead of the <Radar> string and blinks with
		// the same timing as RST_flashing.
		buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), s, flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), s, flashTime), flashTime, 0);
		try {
			librarian.sendItem(buf);
		} catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler RST_max_flashing Unable to load radar speed trailer message:");
			ex.printStackTrace();
		}
		dataSent ++;

		buf = new SequenceBuffer("RST_alternating");
		// Alternates the two half-panel grids. Each is held for flashTime and followed by a 100 ms
		// blank, so a cycle lasts twice flashTime plus 200 ms.
		buf.addStage(new Message(new Image(panel1,1,1,TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), s, 100), 100, 0);
		buf.addStage(new Message(new Image(panel2,1,1,TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), s, 100), 100, 0);
		try {
			librarian.sendItem(buf);
		} catch (IOException ex) {
			System.out.println("LibrarianSchedulerHandler RST_alternating Unable to load radar speed trailer message:");
			ex.printStackTrace();
		}

		// dataSent ends at 4 here whether or not the sends succeeded.
		dataSent ++;

		//Check the current settings to be sure they got applied;
		//the schedules are only sent once puttingSchedules is set true.
		getValuesFromSchedules();
	}

	
	public void testValues()
	{
	}
	
	/**
	 * Stores the speed in the configuration, then sends a two-second SLT Normal sequence whose
	 * text is padded to two characters: 5 becomes " 5" and 45 stays "45". setNormalMessage is set
	 * only if every earlier step succeeded; any Exception or Error is logged instead.
	 */
	public void defineNormalMessage(int normalSpeed, boolean flashNormal)
	{
		try
		{
			int speed = normalSpeed;
			
			Log.info(LOG_ID, "normal speed is %d", speed);
			
			InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));
	
			SequenceBuffer b = new SequenceBuffer();
			b.addStage(new Message(new StaticString(speed<10?" "+speed:Integer.toString(speed))), 2000, 0);
			b.setTitle("SLT Normal");
			if(flashNormal)
				b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });
			
			librarian.sendItem(b);
			
			setNormalMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Same steps as defineNormalMessage, using the SLT Workzone title, its configuration key and
	 * setWorkzoneMessage.
	 */
	public void defineWorkzoneMessage(int workzoneSpeed, boolean flashWorkzone)
	{
		try
		{
			int speed = workzoneSpeed;
			
			Log.info(LOG_ID, "workzone speed is %d", speed);
			
			InformationDaemon.setConfiguration("SLT Workzone Speed", Integer.toString(speed));
	
			SequenceBuffer b = new SequenceBuffer();
			b.addStage(new Message(new StaticString(speed<10?" "+speed:Integer.toString(speed))), 2000, 0);
			b.setTitle("SLT Workzone");
			if(flashWorkzone)
				b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });
			
			librarian.sendItem(b);
			
			setWorkzoneMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Same steps as defineNormalMessage, using the SLT Active Workzone title, its configuration
	 * key and setActiveWorkzoneMessage.
	 */
	public void defineActiveWorkzoneMessage(int activeWorkzoneSpeed, boolean flashActive)
	{
		try
		{
			int speed = activeWorkzoneSpeed;
			
			Log.info(LOG_ID, "active workzone speed is %d", speed);
			
			InformationDaemon.setConfiguration("SLT Active Workzone Speed", Integer.toString(speed));
	
			SequenceBuffer b = new SequenceBuffer();
			b.addStage(new Message(new StaticString(speed<10?" "+speed:Integer.toString(speed))), 2000, 0);
			b.setTitle("SLT Active Workzone");
			if(flashActive)
				b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });
			librarian.sendItem(b);

			setActiveWorkzoneMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Only stores the setting; unlike the other flash methods, it has no message flag to clear.
	 */
	public void flashBlank(boolean flashBlank)
	{
		try
		{
			DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when blank to %b", flashBlank);
			InformationDaemon.setConfiguration("SLT Flash Blank", flashBlank ? "on" : "off");

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Stores the setting and clears setNormalMessage, which defineNormalMessage sets again after
	 * it sends a new sequence.
	 */
	public void flashNormal(boolean flashNormal)
	{
		try
		{
			DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when normal to %b", flashNormal);
			InformationDaemon.setConfiguration("SLT Flash Normal", flashNormal ? "on" : "off");
			setNormalMessage = false;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	public void flashWorkzone(boolean flashWorkzone)
	{
		try
		{
			DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when inactive workzone to %b", flashWorkzone);
			InformationDaemon.setConfiguration("SLT Flash Inactive", flashWorkzone ? "on" : "off");
			setWorkzoneMessage = false;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	public void flashActive(boolean flashActive)
	{
		try
		{
			DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when active workzone to %b", flashActive);
			InformationDaemon.setConfiguration("SLT Flash Active", flashActive ? "on" : "off");
			setActiveWorkzoneMessage = false;

		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Set by the mode methods only after setDefaultSequence returns; a failure leaves it
	 * unchanged.
	 */
	boolean selectedMessage = false;
	
	/**
	 * The mode is written before the default sequence is switched, so if setDefaultSequence
	 * throws, the stored mode and the scheduler can disagree.
	 */
	public void blank()
	{
		try
		{
			InformationDaemon.setConfiguration("SLT Mode", "blank");
			DiskLog.log("SpeedLimitTrailerPane: switching to blank mode");
			scheduler.setDefaultSequence("_blank");
			selectedMessage = true;
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		} 
	}
	
	/**
	 * Each mode method stores the SLT Mode value that getMode reads back and makes the matching
	 * SLT sequence the scheduler default. On failure, this method and the two below log a fixed
	 * message and not the exception.
	 */
	public void normal()
	{
		try
		{
			InformationDaemon.setConfiguration("SLT Mode", "normal");
			DiskLog.log("SpeedLimitTrailerPane: switching to normal mode");
			scheduler.setDefaultSequence("SLT Normal");
			selectedMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.info(LOG_ID, "Unable to set speed to normal.");
		} 
	}

	/**
	 * Stores "workzone", which getMode maps to SLT_INACTIVE.
	 */
	public void inactiveWorkzone()
	{
		try
		{
			InformationDaemon.setConfiguration("SLT Mode", "workzone");
			DiskLog.log("SpeedLimitTrailerPane: switching to workzone mode");
			scheduler.setDefaultSequence("SLT Workzone");
			selectedMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.info(LOG_ID, "Unable to set speed to workzone.");
		} 
	}

	public void activeWorkzone()
	{
		try
		{
			InformationDaemon.setConfiguration("SLT Mode", "active");
			DiskLog.log("SpeedLimitTrailerPane: switching to active workzone mode");
			scheduler.setDefaultSequence("SLT Active Workzone");
			selectedMessage = true;

		}
		catch(Exception | Error ex)
		{
			Log.info(LOG_ID, "Unable to set speed to active workzone.");
		} 
	}
	
	/**
	 * Turns on the Flashing Beacons setting without changing SLT Mode or the default sequence.
	 */
	public void beaconsOnly()
	{
		try
		{
			InformationDaemon.setConfiguration("Flashing Beacons", "on");
			Log.info(LOG_ID, "Set Flashing Beacons to %b", "on");
		}
		catch(Exception | Error ex)
		{
			Log.info(LOG_ID, "Unable to set speed to active workzone.");
		} 
	}

	
	/**
	 * The local mode shadows the field of the same name, which stays untouched. Any value other
	 * than the three listed, including a missing one, reads as SLT_NORMAL.
	 */
	public int getMode()
	{
		String mode = InformationDaemon.getConfiguration("SLT Mode");
		Log.info(LOG_ID, "setFieldsFromCurrent: SLT Mode is: %s", mode);
		if ("blank".equals(mode))
			return SLT_BLANK;
		else if ("active".equals(mode))
			return SLT_ACTIVE;
		else if ("workzone".equals(mode))
			return SLT_INACTIVE;
		else
			return SLT_NORMAL;
	}

	/**
	 * Maps a mode code to its beacon key and returns true only for the exact string "on"; a
	 * missing setting or an unknown code such as -1 gives false.
	 */
	public boolean getModeBeacons(int mode)
	{
		if(mode == SLT_BLANK)
		{
			return "on".equals(InformationDaemon.getConfiguration("SLT Flash Blank"));
		}
		else if(mode == SLT_ACTIVE)
		{
			return "on".equals(InformationDaemon.getConfiguration("SLT Flash Active"));
		}
		else if(mode == SLT_INACTIVE)
		{
			return "on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive"));
		}
		else if(mode == SLT_NORMAL)
		{
			return "on".equals(InformationDaemon.getConfiguration("SLT Flash Normal"));
		}
		else
		{
			System.out.println("LibrarianSchedulerHandler getModeBeacons invalid mode");
			return false;
		}

	}

	
	
	/**
	 * This class is used to handle SchedulerPackets.
	 *
	 */
	private class MySchedulerPacketHandler extends SchedulerPacketHandler
	{

		/**
		 * Replaces the outer scheduler field with the protocol this handler is attached to, so
		 * later sends go through that protocol.
		 */
		@Override
		public synchronized void setProtocolHandler(SchedulerProtocol p)
		{
			scheduler = p;
		}
		
		/**
		 * The method is used to cancel Schedules. 
		 */
		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			if(!fetchingSettings)
			{
				try {
					scheduler.cancelSchedule(p.getSchedule());
				} catch (IOException ex) {
					System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler: "+ex);
					return;
				}
			}
		}
		
		/**
		 * Terminated events are handled through informationPacket.
		 */
		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
		}
		
		/**
		 * Only Radar schedules are considered. While fetching, each known RST_ title is parked in
		 * its field and counted; a repeated title replaces the earlier schedule and counts again.
		 */
		private void takeCareOfEventPacket(SchedulerTerminatedEventPacket p)
		{
			
			Schedule s = p.getSchedule();
			System.out.println("LibrarianSchedulerHandler takeCareOfEventPacket() "+s.getSourceID()+"   "+fetchingSettings);

			if("Radar".equals(s.getSourceID()))
			{
				String t = s.getScheduledSequence();

				if(fetchingSettings)
				{
					//if we are fetching we want to use the schedules to help figure out what our options were
					if ("RST_normal".equals(t))
					{
						normalSchedule = (EventSchedule)s;
						System.out.println("LibrarianSchedulerHandler RST_normal schedule found, min:"+normalSchedule.minimum+"  max:"+normalSchedule.maximum);
						dataReceived++;
					}
					else if ("RST_flashing".equals(t))
					{
						flashingSchedule = (EventSchedule)s;
						System.out.println("LibrarianSchedulerHandler RST_flashing schedule found, max:"+flashingSchedule.maximum);
						dataReceived++;
					}
					else if ("RST_max_flashing".equals(t))
					{
						maxFlashingSchedule = (EventSchedule)s;
						System.out.println("LibrarianSchedulerHandler RST_max_flashing schedule found, max:"+maxFlashingSchedule.maximum);
						dataReceived++;
					}
					else if ("RST_alternating".equals(t))
					{
						alternatingSchedule = (EventSchedule)s;
						dataReceived++;
					}
				}
				else
				{
					//if we are in implement mode we are figuring out if we need to continue to implement the fields. We dont yet have the sequences.
					try
					{
						// Only the four known titles are counted, but every Radar schedule is
						// cancelled, including ones for other sequences.
						if ("RST_normal".equals(t)
								|| "RST_flashing".equals(t)
								|| "RST_max_flashing".equals(t)
								|| "RST_alternating".equals(t))
								dataReceived++;

						scheduler.cancelSchedule(s);
						
						
					} 
					catch (IOException ex) {
						System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler");
						ex.printStackTrace();
					}
				}
				
			}
		}

		/**
		 * This method will grab the schedules and assigns the values to something else
		 */
		@Override
		public void informationPacket(SchedulerInformationPacket p)
		{
			// Dispatches each listed packet by type; terminated events reach takeCareOfEventPacket
			// only through this loop, because terminatedEventPacket does nothing.
			System.out.println("LibrarianSchedulerHandler informationPacket()"+p.getSchedulerPackets().length);

			SchedulerPacket packets[] = p.getSchedulerPackets();
			
			for(int i = 0; i < packets.length; i++)
			{
				if(packets[i] instanceof SchedulerUnterminatedEventPacket)
					unterminatedEventPacket((SchedulerUnterminatedEventPacket)packets[i]);
				
				if(packets[i] instanceof SchedulerTerminatedEventPacket)
					takeCareOfEventPacket((SchedulerTerminatedEventPacket)packets[i]);
			}
			
			// Set after the loop, so all cancellations for this list are requested before
			// getValuesFromSchedules sends the new band schedules.
			if(!fetchingSettings)
			{
				puttingSchedules = true;
			}
		}

		@Override
		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
		{
			// Only logged; the counters and flags are left alone.
			System.out.println("LibrarianSchedulerHandler invalidSchedulePacket()");
		}

	}

	
	
	/**
	 * This class is used to handle Librarian Packets
	 *
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		
		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			// Replaces the outer librarian field with the protocol this handler is attached to.
			librarian = p;
		}
		
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			System.out.println("LibrarianSchedulerHandler itemInsertionPacket() "+fetchingSettings);
			
			// Ignored outside a fetch; only the four RST_ titles are parked and counted, and other
			// items change nothing.
			if (fetchingSettings)
			{
				//Increment the counter if we retrieved good information.
				boolean good = false;

				Sequence s = p.getItem();
				String title = s.getTitle();
				System.out.println("LibrarianSchedulerHandler Title: "+title);

				if ("RST_normal".equals(title))
				{
					System.out.println("LibrarianSchedulerHandler retrieved RST_normal insertion packet");
					mode = "RST NORMAL";
					good = true;
					normalSequence = s;
				}
				else if ("RST_flashing".equals(title))
				{
					System.out.println("LibrarianSchedulerHandler retrieved RST_flashing insertion packet");
					mode = "RST FLASHING";
					good = true;
					flashingSequence = s;
				}
				else if ("RST_max_flashing".equals(title))
				{
					System.out.println("LibrarianSchedulerHandler retrieved RST_max_flashing insertion packet");
					mode = "RST MAX FLASH";
					maxFlashingSequence = s;
					good = true;
				}				
				else if ("RST_alternating".equals(title))
				{
					System.out.println("LibrarianSchedulerHandler retrieved RST_Alternating insertion packet");
					mode = "RST ALTERNATE";
					alternatingSequence = s;
					good = true;
				}	
				// Synchronizes on this handler, so increments from here and from
				// noSuchSequencePacket do not interleave with each other.
				if(good)
					synchronized(this)
					{
						dataReceived++;
						System.out.println("LibrarianSchedulerHandler Data recieved..."+title);
					}
			}
			
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			System.out.println("LibrarianSchedulerHandler noSuchSequencePacket()");
			String title = p.getSequenceName();
			System.out.println("=============="+title+"==============");
			// Only the four requested RST_ titles count, and they count in both phases because
			// fetchingSettings is not checked here.
			if ("RST_normal".equals(title) ||
					"RST_flashing".equals(title) ||
					"RST_max_flashing".equals(title) ||
					"RST_alternating".equals(title))	
				synchronized(this)
				{
					//a missing item still counts as received
					dataReceived++;
				}

		}
		
	}


}
