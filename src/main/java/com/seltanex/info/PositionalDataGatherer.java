package com.seltanex.info;

import com.seltanex.util.CircularBuffer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.GpsSatelliteData;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/** This class is responsible for connecting to the GPS daemon over TCP/IP,
 * reading the live NMEA sentence stream, parsing the information, doing some
 * sanity checking, calculations, etc. on the data, and finally passing it along
 * to the UnitDataTransmissionScheduler so it can be sent to the server.
 */
public final class PositionalDataGatherer implements Runnable {

	// the presence of these lock files indicates that we are already reading/writing the file so don't try to write it again
	static final File compassLockFile = InformationDaemon.deviceFile("/var/lock/compass_lock");
	static final File gpsLockFile = InformationDaemon.deviceFile("/var/lock/gps_lock");
	static final File compassFile = InformationDaemon.deviceFile("/tmp/compass_data");
	static final File gpsFile = InformationDaemon.deviceFile("/tmp/gps_data");
	static final File logFile = InformationDaemon.deviceFile("/var/log/raw_gps.log");

    private final static String LOG_ID = "GPS";
    
    protected volatile int PRINT_DEBUG_INFO = calculateDebugLevel();

    /**
     * 2 * 3600 * 10^9 ns = 7.2e12 ns, i.e. two hours; the trailing l makes the product long, and
     * it is compared against System.nanoTime() differences.
     */
    private static final long MIN_TIME_BETWEEN_GPS_RESETS = 2 * 3600 * 1000000000l;; // how long we must wait between attempts at resetting the GPS
    
    private FileOutputStream rawLogStream = null;
    
	CircularBuffer<GpsPosition> positions = new CircularBuffer<GpsPosition>(180);
	GpsPosition[] positionArray = new GpsPosition[8];
	GpsPosition currentPosition = null;
	CircularBuffer<GpsPosition> mediumTermPositions = new CircularBuffer<GpsPosition>(512);
	private String locationDeltaString;
	private double locationDelta = 50;
    private int positionCount = 0;
	
	private volatile int linesReadCount;
    private String lastLine;
    private GpsPosition lastGoodPosition;
    private GpsPosition lastReadPosition;
	
    private GpsPosition[] mediumTermPositionArray = new GpsPosition[1];
    
    private volatile boolean gotGSVData = false; // whether we have seen any GPS info on satellites in the sky
    private volatile boolean gotGSAData = false; // whether we have seen any GPS info on fix type
    private long startedReadingTime = 0; // the first system time when we successully read from the GPS stream, or 0 if we never have connected yet
    
    private boolean fixIs3D = true; // whether we are seeing reliable 3D GPS data or 2D, worse data
    
	private BufferedReader gpsInput;
	private OutputStream gpsOutput;

    private volatile boolean gpsDebug = false;
    
	private static GpsSatelliteData satelliteInfo = new GpsSatelliteData(36);

	/**
	 * Static, so every instance reads and overwrites the same official position.
	 */
	private static GpsPosition officialPosition;;
    public UnitCompassParser compassGatherer;
	private volatile int signPanelCompassData = -1;
	private volatile int signPanelCompassAngle = -1;

    private Socket socket;

    /** Nanosecond time when we last tried to reset the GPS in the hopes of getting good data again */
    private long lastResetGPSTime;

	public PositionalDataGatherer() {
	    try {
            Log.info(LOG_ID, "GPS Positional Gatherer Instantiating");
            lastResetGPSTime = System.nanoTime();
			locationDeltaString = InformationDaemon.getConfiguration("Location Delta");
			// If either parse fails, locationDelta keeps its default of 50 and the compass bearing
			// below is not read either, since both share this try.
			locationDelta = Double.parseDouble(locationDeltaString);
			String compassBearing = InformationDaemon.getConfiguration("CompassBearing");
			// An empty or single-space value means no stored bearing, so signPanelCompassData
			// stays -1.
			if( !( compassBearing.isEmpty() || compassBearing.equals(" ") ) ) {
				double lastTrueBearing = Double.parseDouble(compassBearing);
				if (!Double.isNaN(lastTrueBearing)) {
					signPanelCompassData = (int)lastTrueBearing;
				}
			}
		}
		catch(Exception ex) {
		    Log.error(LOG_ID, "Error gathering existing locational data", ex);
		}
	    
        try {
            compassGatherer = new UnitCompassParser();
            // Failure here leaves the socket fields null; run() then fails on first read and falls
            // into the reconnect path.
            reconnectToGps();
        } catch (Error | Exception e) {
            Log.error(LOG_ID, "Error instantiating compass parser or connecting to GPS", e);
        }
    }

    private void reconnectToGps() throws UnknownHostException, IOException 
    {
        // All three connection fields are replaced together from one socket.
        socket = new Socket("localhost", 61441);
        gpsInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        gpsOutput = socket.getOutputStream();
    }
	
	public void start() {
		new Thread(this).start();
	}
	
	@Override
	public void run() {
    	while(true) { // Sometimes something bad will happen but we want to recover from it when it does.
    		try {
    			// Set once on the first pass only; later passes keep the original connection time
    			// for isGpsUnreachable().
    			if(startedReadingTime == 0) {
    			    // Note what time we connected to the GPS so other parts of the code can know when we are too long without a good lock
    				startedReadingTime = System.currentTimeMillis();
    			}
                String line;
                while ((line = gpsInput.readLine()) != null) {
                    if (line.startsWith("$GPGGA") || line.startsWith("$GNGGA")) { // Read coordinates with height
                    	
                        try {
                            linesReadCount++; // This is used to very coarsely detect whether we're seeing GPS info at all.
                            
                            // Only GGA sentences are counted, and the first 31 of them are dropped
                            // before any position is built.
                            if (linesReadCount < 32) {
                            	continue; // skip the first several bad readings
                            }
                            
                            // The latest fix type seen in a GSA sentence is applied to every
                            // following GGA position.
                            GpsPosition position = new GpsPosition(line, fixIs3D);
                            
                            lastReadPosition = position;
                            lastLine = line;
                            positionCount++;

                            positions.push(position);

                            // (positionCount & 7) == 0 is equivalent to positionCount % 8 == 0
                            if((positionCount & 7) == 0) {
                            	// store() copies the whole buffer, so the array is resized to the
                            	// buffer's current size; the estimate therefore covers up to 180
                            	// stored positions, not just the last 8.
                            	if (positions.size() != positionArray.length) {
                            		positionArray = new GpsPosition[positions.size()];
                            	}
                                positions.store(positionArray);
                                GpsPosition new_position = GpsPosition.estimatePosition(positionArray, 1);
                                if(gpsDebug) {
                                	Log.info(LOG_ID, "Last-8 calculated position: " + new_position);
                                }

                                // A bad estimate falls back to the last good position, or to the
                                // bad estimate itself when no good one exists yet.
                                if(new_position.lockQuality <= 0) { 
                                	// New position is bad.

                                	// Null indicates it's the first reading, last good position is better since we've got it already
                                	if (lastGoodPosition != null) {
                                		// Report the fallback only when it is new: either
                                		// currentPosition is some other object or the last good
                                		// fix has not yet been marked as lock-lost.
                                		if (currentPosition != lastGoodPosition || lastGoodPosition.lockQuality > 0) {
                                			currentPosition = lastGoodPosition;
                                            // Lowering lockQuality on the shared object also makes
                                            // currentPosition read as lock-lost, so the condition
                                            // above turns false and the loss is reported only once
                                            // until a good position arrives.
                                            lastGoodPosition.lockQuality = 0;
                                            notify(lastGoodPosition);
                                		}
                                	} else {
                                		currentPosition = new_position;
                                	}

                                	// Check if we should reset the GPS in an attempt to get it working again now. 
                                    // We don't do this more than once every so many hours.
                                    long cur_time = System.nanoTime();
                                    // Nanosecond difference, so it is unaffected by wall-clock
                                    // changes; the reset byte is sent at most once per two hours,
                                    // and never within the first two hours after construction.
                                    if( cur_time - lastResetGPSTime > MIN_TIME_BETWEEN_GPS_RESETS ) {
                                    	lastResetGPSTime = cur_time;
                                    	try {
                                    		Log.info(LOG_ID, "Sending GPS reset command to attempt to recover.");
                                    		gpsOutput.write(0x9C); // hex equivalent of 156
                                    		gpsOutput.flush();
                                    		Log.info(LOG_ID, "GPS reset command completed. Hopefully we'll get a good position now.");
                                    	} catch (Exception | Error ex) {
                                    		Log.error(LOG_ID, ex);
                                    	}
                                    }
                                } 
                                // Begin processing location data for a good position lock
                                else { 
                                	if(currentPosition != null) {
                                        // A multiple of 64 is also a multiple of 8, so this step
                                        // only ever runs inside the every-8th branch; one
                                        // medium-term sample is pushed per 64 positions.
                                        if((positionCount & 63) == 0) {
                                        	mediumTermPositions.push(new_position);
                                            if (mediumTermPositions.size() != mediumTermPositionArray.length) {
                                            	mediumTermPositionArray = new GpsPosition[mediumTermPositions.size()];
                                            }
                                            mediumTermPositions.store(mediumTermPositionArray);
                                            new_position = GpsPosition.estimatePosition(mediumTermPositionArray, 64);
                                            if(gpsDebug) {
                                            	Log.info(LOG_ID, "Last-64 calculated position: " + new_position);
                                            }
                                        }

                                        if(currentPosition.lockQuality > 0) { // we have good data, so check whether we have moved
                                            double distance = new_position.distance(currentPosition);
                                            // Counts as a move only beyond the configured delta
                                            // plus both uncertainties; e.g. delta 50 with
                                            // uncertainties 10 and 15 needs a distance above 75.
                                            if(distance > locationDelta + new_position.uncertainty + currentPosition.uncertainty) { 
                                            	// We've moved!
                                            	notify(new_position);
                                                currentPosition = new_position;
                                                lastGoodPosition = new_position;

                                                if(gpsDebug) {
                                                    Log.info(LOG_ID, "We appear to have moved:\n" + satelliteInfo + lastLine);
                                                }

                                            } else if((new_position.uncertainty < currentPosition.uncertainty * .70)
                                            		&& (distance < currentPosition.uncertainty)) {
                                            	// We've got a more refined position!
                                            	notify(new_position);
                                                currentPosition = new_position;
                                                lastGoodPosition = currentPosition;
                                                if(gpsDebug) {
                                                	Log.info(LOG_ID, "Refining position: %s", new_position);
                                                }
                                            } else {
                                            	// just drop this position.
                                            }
                                        } else { // currentPosition.lockQuality <= 0
                                            // We've re-aquired a lock. 
                                        	notify(new_position);
                                            currentPosition = new_position;
                                            lastGoodPosition = currentPosition;
                                            if(gpsDebug) {
                                            	Log.info(LOG_ID, "We've re-aquired a lock: %s\n%s%s", new_position, satelliteInfo, lastLine);
                                            }
                                        }
                                    } else { // currentPosition has never been set at all
                                        // First good position: it becomes current and last good,
                                        // and is reported.
                                        currentPosition = new_position;
                                        notify(new_position);
                                        lastGoodPosition = currentPosition;
                                    }
                                }

                            }

                            try { // raw NMEA logging code
                                // The setting is re-read for every GGA line, so switching it off
                                // closes the log stream on the next sentence.
                                if (!"true".equals(InformationDaemon.getConfiguration("Log Raw GPS Data"))) {
                                    if (rawLogStream != null) {
                                        rawLogStream.close();
                                        rawLogStream = null;
                                    }
                                } else { // should record location data
                                    if (rawLogStream == null) {
                                        // Opened in append mode so existing raw log content is
                                        // kept across restarts.
                                        rawLogStream = new FileOutputStream(logFile, true);
                                        FileUtils.fsyncDirectory(logFile);
                                    }

                                    // Each sentence is written trimmed and newline-terminated, one
                                    // per line.
                                    rawLogStream.write((line.trim() + "\n").getBytes("UTF-8"));
                                }
                            } catch (Exception ex) {
                                Log.error(LOG_ID, ex);
                            }

                        } catch (Exception ex) {
                            Log.error(LOG_ID, "Error while processing line: " + line, ex);
                        }

                    } else if (line.startsWith("$GPGSV") || line.startsWith("$GNGSV")) {
                        try {
                        	gotGSVData = true;
                        	if (gpsDebug) {
                                satelliteInfo.updateFromNmeaLine(line);
                            }
                        } catch (Exception ex) {
                            Log.error(LOG_ID, "Error while processing line: " + line);
                        }
                    } else if (line.startsWith("$GPGSA") || line.startsWith("$GNGSA")) {
                        // we only check whether the fix is 3D before allowing any further processing
                        gotGSAData = true; // we got some GPS info indicating we're up and running
                        int str_pos = 0;
                        int i = 0;
                        try {
                            for (i = 0; i < 2; i++) {
                                str_pos = line.indexOf(',', str_pos) + 1;
                            }
                            // After two commas the cursor sits on the fix-type field, e.g.
                            // "$GPGSA,A,3,..." yields '3'. With no commas indexOf gives -1, the
                            // cursor lands on '$', and the fix is treated as not 3D.
                            fixIs3D = '3' == line.charAt(str_pos);
                        } catch (Exception ex) {
                            Log.error(LOG_ID, "Error while processing line |" + line + "|:", ex);
                        }
                    }

                    // re-read the configured location delta
                    if( ( positionCount & 7 ) == 0 ) { 
                        String lds = InformationDaemon.getConfiguration("Location Delta");
                        // Only re-parse the location delta when the configured value has changed
			    	    if(lds != locationDeltaString) {
			    		    try { // Catching here allows the code to recover and keep working in the event the admin made a mistake
			    			    locationDeltaString = lds;
			    			    locationDelta = Double.parseDouble(lds);
			    		    }
			    		    catch(Exception ex) {
			    			    Log.error(LOG_ID, ex);
			    		    }
			    	    }
                    }
                }
                
                throw new IOException("GPS stream ended");
    		} catch (Exception | Error ex) {
    			Log.warn(LOG_ID, ex);
     	 		// Pauses half a second before retrying so repeated failures do not spin the
     	 		// thread.
     	 		Utilities.sleep(500);
				// Keep trying to connect
     	 		if (socket == null || gpsInput == null || gpsOutput == null || !socket.isConnected() || ex instanceof IOException) {
     	 			try {
     	 				if (socket != null) {
     	 					try {
         	 					socket.close();
     	 					} catch (Exception | Error ex2) { 
     	 					    // If this causes an error, log it and press on to trying to reconnect to GPS.
     	 					    Log.warn(LOG_ID, "Problem encountered doing emergency socket close: ", ex2);
     	 					}
     	 				}
        	 			reconnectToGps();
	 				} catch (Exception | Error ex3) {
                        Log.warn(LOG_ID, "Unable to re-connect to the GPS source: ", ex3);
	 				}
     	 		}
     	 	}
    	}
    }
	
	/** This method determines whether we are starting really late and have seen no GPS data at all after an unreasonable amount of time. */
    public boolean isGpsUnreachable() 
    {
        // Reports unreachable only after a connection was made, more than 90000 ms (90 s) have
        // passed, and no GSV, GSA or GGA sentence has been seen.
        return !gotGSVData && !gotGSAData && linesReadCount == 0 // due to conditions in the loop we should only read sentences that start with $GP or $GN
        		&& startedReadingTime > 0 // only if we were ever able to connect at all
        		&& (System.currentTimeMillis() - startedReadingTime) > 90000; // and only if it's been an unresonably long time since starting
    }
    
    /** This code manually re-creates the checksum bytes defined in the NMEA spec and compares our calculated
     *  sum with what is actually in the transmitted string.
     */
    private boolean validNmeaLine(String line) {
		try {
			if(line.length() < 4) {
	    		return false;
	    	}
			
			int stop = line.lastIndexOf('*');
	    	
			// The NMEA checksum is the XOR of every character between the leading '$' and the '*'.
			// Without a '*', stop is -1, the loop is skipped and parsing the whole line as hex
			// fails, giving false.
			int c = (int) line.charAt(1);
			for (int i = 2; i < stop; i++) {
			    c ^= (int) line.charAt(i);
			}
	    	
	    	int correct = Integer.parseInt(line.substring(stop + 1), 16);
	    	
	    	return c == correct;
	    	
		} catch(Exception ex) {
			return false;
		}
    }

    /** This code issues notifications to the server that the position data for this unit is different
     *  than what the server previously thought, so the server is updated with more correct information. */
	private void notify(GpsPosition position) {
        try {
            // With no earlier official position the move is reported as 1000000, so the first
            // report always looks like a large move.
            double distance_moved = 1000000d;
            if(officialPosition != null) {
                distance_moved = officialPosition.distance(position);
            }
            UnitDataTransmissionScheduler.queueDataForSending(new UnitPositionDatum(position, distance_moved));
            
            if(gpsDebug) {
                Log.info(LOG_ID, "Set current position to: " + position);
            }
            
            // Updated only after queueing succeeds; if queueing throws, the next distance is still
            // measured from the previous official position.
            officialPosition = position;
        } catch(Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
	}
	
	/* code just for testing server side set compass for no compass on client side */
	public void setCompassData(int reading) {

		if (reading < 0) {
			signPanelCompassData = 361; // TODO - get rid of this magic number
		} else {
			// Readings are scaled down by 100, e.g. 27050 becomes 270.
			signPanelCompassData = reading / 100;
		}
		
			
	}
	
	/* Accepts raw data from compass packets,  then calulates what the bearing is of the sign*/
	public void compassRawAxisData( double ax, double ay, double az, double mx, double my, double mz) {
		
		if (compassGatherer.isCalibrating) {
			// Calibration continues while calculateInstall returns true; the first false ends it
			// and later packets compute a bearing.
			compassGatherer.isCalibrating = compassGatherer.calculateInstall( ax, ay, az, mx, my, mz );
		}
		else {
			double bearing = (double) compassGatherer.calculateBearingFullFilter(ax, ay, az, mx, my, mz);
			
			// Levels above 1 also log the unfiltered and compass-only bearings for comparison.
			if (PRINT_DEBUG_INFO > 1) {
				double bearingNoFilter = (double) compassGatherer.calculateBearingNoFilter(ax, ay, az, mx, my, mz);
				double bearingNormalFilter = (double) compassGatherer.calculateBearing(ax, ay, az, mx, my, mz);
				Log.info(LOG_ID, "Bearings Calculated, No Calibration: " + 
												Double.toString(bearingNoFilter) + 
												" Full Calibration: " + 
												Double.toString(bearing) +
												" Compass Only Calibration: " +
												Double.toString(bearingNormalFilter) );
				Log.info(LOG_ID, "OCTANTS: NO FILTER: " + 
												bearingToOctant( (int) bearingNoFilter) + 
												" FULL FILTER: " + 
												bearingToOctant( (int) bearing) +
												" COMPASS ONLY FILTER: " +
												bearingToOctant( (int) bearingNormalFilter ) );
				
				
			}
			signPanelCompassData = (int)bearing;
			signPanelCompassAngle = compassGatherer.getFoldAngle();
			Log.info(LOG_ID, "Compass Axis Data Packet Received, Bearing: " + 
							bearingToOctant( signPanelCompassData ) + "  Fold Angle: " +
							Integer.toString( signPanelCompassAngle ) 
							);
		}
	}
	
	/* Accepts raw data from compass calibration packets, then calculates the calibration matrix and offet for the compass to run */
	public void compassRawCalibrationData ( double[] packetData ) {
		compassGatherer.computeCallibration( packetData );
	}
	
	/* Provides String representation for compass bearing, given bearing it retrieves the closest octant direction and 
	 * returns the string representation of that octant eg. N or SE
	 */
	public String bearingToOctant (int bearing) {
		String [] directions = { "N" , "NE" , "E" , "SE" , "S" , "SW", "W" , "NW" };
		
		int newBearing;
		int octant;
		
		// A single 360 is added, so a bearing of -10 is handled as 350.
		if (bearing < 0 ) {
			bearing = bearing + 360;
		}
		
		// The cast binds before the modulo. E.g. 350 becomes 372, 372 % 360 = 12, octant 0, "N";
		// 30 becomes 52, octant 1, "NE".
		newBearing = (int) (bearing + 22.5) % 360;
		
		octant = (  (int) (newBearing / 45) );	// 45 is the octant interval in degrees, eg 360/8
		
		if ( octant <= 7 ) {
			return directions[octant];
		}
		
		return "Error";	// if they see this there is something horrablly wrong	
	}

	/** Returns what the latest compass data says our bearing is rounded to the nearest octant.  
	 * This method returns the string form of that bearing e.g. Octant N, Octant SW etc
	 * @return the string representation of the orientation of the compass
	 */
	public String getLatestCompassOctant() {
		Log.info(LOG_ID, "Request for Octant received, returning this bearing: " + Integer.toString( signPanelCompassData )  );
		
		// -1 means no reading at all and gives "N/A" whether or not the compass is calibrated; any
		// other value needs calibration before an octant is returned.
		if ( !compassGatherer.isCalibrated() || signPanelCompassData == -1) {
			if ( signPanelCompassData == -1 ) {
				return "N/A";
			}
			
			return "Calibration Required";
		}
		return bearingToOctant( signPanelCompassData );
	}
	
	/** Returns what the latest compass data says the panels are folded to.
	 * This method returns the string form of that fold angle. e.g. 90, 'N/A'
	 * @return the string representation of the fold angle
	 */
	public String getLatestCompassFoldAngle() {
		Log.info(LOG_ID, "Request for fold angle received, returning : " + Integer.toString( signPanelCompassAngle )  );
		
		if ( signPanelCompassAngle == -1) {
			return "N/A";
		}
		return Integer.toString( signPanelCompassAngle );
	}
	
	// TODO: Calling this method is wrong because it waits on file access.
	public String readCompassData() {
        // A held reading is answered from memory without touching the files.
        if (signPanelCompassData != -1)
            return getLatestCompassOctant();
		FileInputStream in = null;
		boolean locked = false;
		try {
			// createNewFile is atomic, so only a caller that creates the lock reads the file;
			// otherwise an empty string is returned.
			locked = compassLockFile.createNewFile();
			if(locked) {
				in = new FileInputStream(compassFile);
				int len = (int)compassFile.length(); // TODO- breaks if the file is larger than a signed java 'int' can hold
				byte[] contents = new byte[len];
				int count = 0;
				int ret = 0;
				while(count < len && ret != -1) {
					ret = in.read(contents, count, len - count);
					count += ret;
				}
				
				return new String(contents, "US-ASCII");
			}
			return "";
		} catch (Exception ex) {
			if(locked) {
				compassLockFile.delete();
			}
			return "";

		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(locked) {
				compassLockFile.delete();
			}
		}
	}

	/** This gets the official position of the unit, which is the position that the server
	 * currently thinks the unit is in.
	 */
	public GpsPosition getOfficialPosition() {
		return officialPosition;
	}
	
	/** This generates a string containing information for the items historically
	 * put into the top of the info display.
	 */
	@Deprecated
	public static String readGpsData() {
		if(officialPosition != null) {
			return officialPosition.toOldInfoVariableFormat();
		} else {
			// Returned when no official position exists yet.
			return "90000001, 180000001, 0"; 
		}
	}

	public int getLinesReadCount() {
		return linesReadCount;
	}

	public int getPositionsCount() {
		return positionCount;
	}

	public String getLastLine() {
		return lastLine + " => " + lastReadPosition;
	}

	public GpsSatelliteData getSatelliteSignalInfo() {
        return satelliteInfo;
    }

    /**
     * An empty first line gives 0, "true" gives 1, an integer gives itself, and anything else
     * gives 0.
     */
    private int calculateDebugLevel()
    {
        String content = FileUtils.slurpFirstLine(InformationDaemon.deviceFile("/etc/sign_comm_debug")).trim();
        if("".equals(content)) {
            return 0;
        } else if("true".equals(content)) {
            return 1; 
        } 
        
        try {
            return Integer.parseInt(content);
        } catch (Exception | Error ex) {
            return 0;
        }
    }

    public void setGpsDebug(boolean on) {
        gpsDebug = on;
    }
    
}
