/*
 * A menu page that links to the radar, compass and modem pages and toggles two settings through
 * InformationDaemon configuration. The first is a tuning fork test, which sets a configuration
 * flag, keeps the unit awake and blanks each display briefly. It then starts a Timer that repeats
 * the blank-and-restore cycle every two seconds until the test is stopped through action or
 * dispose runs. The second is the GPS communication warning flag.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.Timer;
import java.util.TimerTask;

public class RadarAndSensorPage extends CharCellPage {
	private static final String LOG_ID = "RadarAndSensorPage";
	/**
	 * startTimer replaces this with a new Timer on each start, and stopTimer cancels it and sets
	 * it to null.
	 */
	Timer reblankTimer = new Timer("reblankTimer");
	/**
	 * Records whether the test is running; action uses it to choose between stopping and starting
	 * the test.
	 */
	boolean timerOn = false;
	int compassCorrection = 90;
	TimerTask reblankTask;
	int pd300LaneStart = 0;
	int pd300LaneEnd = 0;
	int pd300DetectWindow = 0;
	DisplayItem tuningForkMode;
	DisplayItem compass;
	DisplayItem GPS;
	boolean gpsCommWarning;

	public RadarAndSensorPage() {
		addOption("RADAR AND SENSOR", 1, true);
		addOption("RADAR UNITS", 2, false).setLink(44);
		addOption("RADAR CONFIG", 2, false).setLink(63);
		tuningForkMode = addOption("TUNING FORK TEST", 2, false).addAction();

		String currentSensorType = InformationDaemon.getConfiguration("AUX Sensor");
		// The compass link is only added when the AUX Sensor setting is not this script path;
		// otherwise compass stays null.
		if (!"/usr/bin/run_hr-pd300.sh".equals(currentSensorType)) {
			compass = addOption("COMPASS CONFIG", 2, false).setLink(67);
		}
		addOption("GPS COMM WARNING", 2, false);
		// The label offers the opposite of the current setting, DISABLE when the warning is on; it
		// is set only here.
		if ("true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error"))) {
			gpsCommWarning = true;
			GPS = addOption("DISABLE", 3, false).addAction();
		} else {
			gpsCommWarning = false;
			GPS = addOption("ENABLE", 3, false).addAction();
		}

		addOption("DIGI MODEM", 2, false).setLink(79);
	}

	@Override
	public int action(DisplayItem action) {
		if (action == tuningForkMode) {
			try {
				if (timerOn) {
					RSTSLTInterface.keepAwake(false);
					setActionResponse("FORK TEST STOPPED");
					InformationDaemon.setConfiguration("Tuning Fork Test Mode", "false");
					stopTimer();
				} else {
					RSTSLTInterface.keepAwake(true);
					setActionResponse("FORK TEST STARTED");
					tuningForkMode.setText("STOP TEST");
					RSTSLTInterface.inProgress("TESTING...");
					InformationDaemon.setConfiguration("Tuning Fork Test Mode", "true");
					// Each driver is off for 500 ms on the calling thread, so with three drivers
					// the call blocks for about 1.5 seconds; interrupted sleeps are ignored.
					for (DisplayDriver d : DisplayController.dc.displayDrivers) {
						d.setSignOn(false);
					    try {
                            Thread.sleep(500);
                        } catch (Exception ex)
					    {
                        }
                        d.setSignOn(true);
					}
					startTimer();
				}
			} catch (Error | Exception e) {
				Log.error(LOG_ID, "RadarAndSensorPage Error with tuning fork test ", e);
				return -1;
			}
		}

		if (action == GPS) {
			try {
				// The local flag is flipped first and then written as the string "true" or
				// "false".
				gpsCommWarning = !gpsCommWarning;
				InformationDaemon.setConfiguration("Display No GPS Communication Error", gpsCommWarning ? "true" : "false");
			} catch (Error | Exception e) {
				Log.error(LOG_ID, "RadarAndSensorPage Error setting GPS Comm Error Display settings", e);
			}
		}
		return id;
	}

	public void startTimer() {
		// The timerOn guard makes a second call do nothing while the test is running.
		if(!timerOn) {
			reblankTask = new TimerTask() {
				@Override
				public void run() {
					for (DisplayDriver d : DisplayController.dc.displayDrivers) {
				        d.setSignOn(false);
					    try {
                            Thread.sleep(500);
                        } catch (Exception ex)
					    {
                        }
                        d.setSignOn(true);
					}

				}
			};

			// blank and re-enable every display every 2 seconds
			reblankTimer = new Timer("noSchedulesTimer");
			// The first cycle runs 2000 ms after start, then every 2000 ms, on the Timer's own
			// thread.
			reblankTimer.scheduleAtFixedRate(reblankTask, 2000, 2000);
			timerOn = true;
		}
	}

	public void stopTimer() {
		if(timerOn) {
			// A cancelled Timer cannot be scheduled again, which is why startTimer always creates
			// a new one.
			reblankTimer.cancel();
			reblankTimer = null;
			timerOn = false;
		}
	}

	@Override
	public void dispose(int start, int index, int line) {
		pageStart = start;
		pageIndex = index;
		pageLine = line;
		// The test flag and keepAwake are cleared on every dispose, even when no test is running,
		// before the timer is stopped.
		try {
			InformationDaemon.setConfiguration("Tuning Fork Test Mode", "false");
			RSTSLTInterface.keepAwake(false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to stop tuning fork test", e);
		}

		stopTimer();
	}

}
