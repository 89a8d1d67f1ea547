package com.seltanex.info;

import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Computes a compass bearing (0-360 degrees) from accelerometer and magnetometer readings.
 * The accelerometer gives the direction of 'down'. The magnetic vector is projected onto the plane
 * perpendicular to 'down', giving a horizontal north vector; east is the cross product of north and down.
 * The unit's z axis is projected onto the same plane, and atan2 of its components along east and north
 * gives the angle between the unit and magnetic north.
 */

public class UnitCompassParser{
	
    //magnetometer data
    double minX = 32768;
    double maxX = -32768;
    double minY = 32768;
    double maxY = -32768;
    double minZ = 32768;
    double maxZ = -32768;
    double midX = 0.0;
    double midY = 0.0;
    double midZ = 0.0;
    double rangeX = 0.0;
    double rangeY = 0.0;
    double rangeZ = 0.0;
    double averageRange = 0.0;
    double softX = 1.0;
    double softY = 1.0;
    double softZ = 1.0;
    public int calibrationPoints = 0;
    
    double installMidX = 0.0;
    double installMidY = 0.0;
    double installMidZ = 0.0;
    double installSoftX = 1.0;
    double installSoftY = 1.0;
    double installSoftZ = 1.0;
    
    // tilt of the unit in degrees, derived from the angle between the z axis and 'down'
    double foldAngle = 0.0;
    
	ArrayList<Double> installMx = new ArrayList<>();
	ArrayList<Double> installMy = new ArrayList<>();
	ArrayList<Double> installMz = new ArrayList<>();
	
	TripleIRLowPassFilter magLowPassFilter = null;
	TripleIRLowPassFilter accLowPassFilter = null;
	
	private static final String LOG_ID="COMPASS";

    private boolean isInstallCalibrated = false;
    private boolean isCompassCalibrated = false;
    
    public boolean isCalibrating = false;
    protected volatile int PRINT_DEBUG_INFO = calculateDebugLevel();
    public String calibrationOctant = "";
    
	static final File compassCalibration = InformationDaemon.deviceFile("/etc/compass_install_calibration");
	
	// Loads any stored module and install calibration from the configuration.
	public UnitCompassParser(){
		try{
			String installCalibrationFields = InformationDaemon.getConfiguration("CompassInstallCalibration");
			String moduleCalibrationFields = InformationDaemon.getConfiguration("CompassCalibration");
			
			if(!installCalibrationFields.isEmpty()){
				Log.info(LOG_ID, "Determined the compass has already been install calibrated");
				if(installCalibrationFields == null || installCalibrationFields.equals("") || installCalibrationFields.length() == 0){
					Log.info(LOG_ID, "Failed to retrieve existing compass calibration");
				}else{
					String[] installSet = installCalibrationFields.split("_");
					if(installSet.length != 3){
						Log.warn(LOG_ID,"Incorrect number of fields in existing compass calibration");
					}else{
						installMidX = Double.parseDouble(installSet[0]);
						installMidY = Double.parseDouble(installSet[1]);
						installMidZ = Double.parseDouble(installSet[2]);
						isInstallCalibrated = true;
						Log.info(LOG_ID,"Successfully Parsed existing compass install data");
					}				
				}
			}
			
			if(!moduleCalibrationFields.isEmpty()){
				Log.info(LOG_ID, "Determined the compass has already been install calibrated");
				if(moduleCalibrationFields == null || moduleCalibrationFields.equals("") || moduleCalibrationFields.length() == 0){
					Log.info(LOG_ID, "Failed to retrieve existing compass calibration");
				}else{
					String[] calibrationSet = moduleCalibrationFields.split("_");
					if(calibrationSet.length != 6){
						 Log.warn(LOG_ID,"Incorrect number of fields in existing compass calibration");
					}else{
						midX = Double.parseDouble(calibrationSet[0]);
						midY = Double.parseDouble(calibrationSet[1]);
						midZ = Double.parseDouble(calibrationSet[2]);

						softX = Double.parseDouble(calibrationSet[3]);
						softY = Double.parseDouble(calibrationSet[4]);
						softZ  = Double.parseDouble(calibrationSet[5]);
						isCompassCalibrated = true;
						 Log.info(LOG_ID,"Successfully Parsed existing calibration data " + Double.toString(installMidX));
					}
				}
			}
			
			
			// CompassTest "True" clears both flags but keeps whatever values were parsed.
			if(InformationDaemon.getConfiguration("CompassTest").equals("True")){
				isCompassCalibrated = false;
				isInstallCalibrated = false;
			}
		}catch(Error | Exception e){
			Log.warn("Error instantiating compass",e);
		}
		// The filters are created outside the try, so they exist even when reading the
		// configuration throws.
		magLowPassFilter = new TripleIRLowPassFilter();
		accLowPassFilter = new  TripleIRLowPassFilter();
	}
	
	public boolean isCalibrated(){
		return isCompassCalibrated && isInstallCalibrated;
	}
	
	public boolean isInstallCalibrated(){
		return isInstallCalibrated;
	}
	
	public boolean isCompassCalibrated(){
		return isCompassCalibrated;
	}
	
	// Computes the module calibration from the min/max of each axis and stores it in the configuration.
	public boolean computeCallibration(double[] packetData){
		if(packetData.length != 6)
			return false;
		
		minX = packetData[0];
		maxX = packetData[1]; 
		minY =  packetData[2]; 
		maxY = packetData[3]; 
		minZ = packetData[4]; 
		maxZ = packetData[5]; 
		midX = (((maxX + minX) / 2));
		midY = (((maxY + minY) / 2));
		midZ =(((maxZ + minZ) / 2));
		rangeX = maxX - minX;
		rangeY = maxY - minY;
		rangeZ = maxZ - minZ;
		averageRange = (rangeX + rangeY + rangeZ) / 3; 

		// Each soft factor scales its axis toward the average range, then halves it. Example:
		// ranges 600, 400, 200 give an average of 400 and soft factors of about 0.333, 0.5 and
		// 1.0. A zero range makes the factor infinite.
		softX = (averageRange / rangeX) / 2;
		softY = (averageRange / rangeY) / 2;
		softZ = (averageRange / rangeZ) / 2;
		if(PRINT_DEBUG_INFO > 1){
			Log.info(LOG_ID,"Compass Calibration Fields");
			Log.info(LOG_ID,"Mid X Y Z: " + Double.toString(midX) + "  " + Double.toString(midY) + "  " + Double.toString(midZ));
			Log.info(LOG_ID,"Range X Y Z: " + Double.toString(rangeX) + "  " +Double.toString(rangeY) + "  " + Double.toString(rangeZ));
			Log.info(LOG_ID,"Soft X Y Z: " + Double.toString(softX) + "  " +Double.toString(softY) + "  " + Double.toString(softZ));

		}
		// The trailing "_" joins mids and softs into the six fields the constructor expects.
		String mids =Double.toString(midX) + "_" + Double.toString(midY) + "_" + Double.toString(midZ) + "_";
		String softs = Double.toString(softX) + "_" + Double.toString(softY) + "_" + Double.toString(softZ);
		
		try {
			// The flag is set before the write, so it stays true if setConfiguration throws.
			isCompassCalibrated = true;
			InformationDaemon.setConfiguration("CompassCalibration",mids + softs);			
			return true;
		} catch (IOException e) {
			Log.error(LOG_ID, "Error with Compass Calibration Packet", e);
			return false;
		}

	}
	
	// note that this is the 0-360 degree compass bearing, used for easier monitoring and understandability
	public double calculateBearing(double ax, double ay, double az, double mx, double my, double mz){

		double bearing = 0;
		try {
			double [] accelerometerData = {ax,ay,az};
			double [] magnetometerData = {mx,my,mz};
			
			// apply an IIR low pass filter to the data
			double [] updatedMag = magLowPassFilter.update(magnetometerData);
			double [] updatedAcc = accLowPassFilter.update(accelerometerData);
			
			// set the magnetometer components to the filtered value
			 mx = updatedMag[0];
			 my = updatedMag[1];
			 mz = updatedMag[2];
			
			// set the accelerometer components to the filtered value
			 ax = updatedAcc[0];
			 ay = updatedAcc[1];
			 az = updatedAcc[2];
			 
			// Apply the module calibration to the magnetic readings before they are converted to direction vectors;
			// the install calibration is not applied here
			mx = softX * (mx - midX);
			my = softY * (my - midY);
			mz = softZ * (mz - midZ);

			// swap the accelerometer x and y axes
			double tempay = ay;
			ay = ax;
			ax = -tempay;

			double [] verticalAxis = unit(ax,ay,az);										// vector pointing "down"
			double [] magneticAxis = unit(mx,my,mz); 		// vector pointing to magnetic north
			double [] zAxis = {0,0,1};
			
			// This local hides the field, so getFoldAngle is not updated here. Example: 'down'
			// along z gives acos(1) = 0 and a fold of 90; 'down' perpendicular to z gives 0.
			double foldAngle = 90 - 180*(Math.acos(dot(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2])))/Math.PI;
			
			// If the magnetic vector is parallel to 'down', the projection has zero length and
			// unit() returns NaN components without throwing.
			double [] northGround = project(
					magneticAxis[0],
					magneticAxis[1],
					magneticAxis[2],
					
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);
			
			
			double [] eastGround = cross(
					northGround[0],
					northGround[1],
					northGround[2],
					
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);

			// z axis of the unit projected onto the ground plane
			double [] zGround = project(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2]);

			// components of the projected z axis along north and east
			double a = dot(northGround[0],northGround[1],northGround[2],zGround[0],zGround[1],zGround[2]); 
			double b = dot(eastGround[0],eastGround[1],eastGround[2],zGround[0],zGround[1],zGround[2]);
			
			// atan2 returns -180..180 degrees; the shift below maps this to [0, 360), so -90
			// becomes 270.
			bearing = 180 * Math.atan2(b,a) / Math.PI;
			
			if (bearing < 0) {
				bearing = bearing + 360;
			}
			
			if(PRINT_DEBUG_INFO > 1){
				Log.info(LOG_ID,"Compass Debug: Did we get a fold angle? " + Double.toString(foldAngle));
				Log.info(LOG_ID,"Compass Debug: Am I applying calibration? " + Double.toString(softX) + "  " + Double.toString(midX));
			}
			
			return bearing;
		}catch(Error | Exception e) {
			Log.error(LOG_ID,"Compass bearing parse failure",e);
			return 0;
		}
	}
	
	// note that this is the 0-360 degree compass bearing, used for easier monitoring and understandability
	public double calculateBearingNoFilter(double ax, double ay, double az, double mx, double my, double mz){
			double tempay = ay;
			ay = ax;
			ax = -tempay;

			double [] verticalAxis = unit(ax,ay,az);										// vector pointing "down"
			double [] magneticAxis = unit(mx,my,mz); 		// vector pointing to magnetic north
			double [] zAxis = {0,0,1};
			
			double foldAngle = 90 - 180*(Math.acos(dot(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2])))/Math.PI;
			
			double [] northGround = project(
					magneticAxis[0],
					magneticAxis[1],
					magneticAxis[2],
					
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);
			
			
			double [] eastGround = cross(
					northGround[0],
					northGround[1],
					northGround[2],
					
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);

			// z axis of the unit projected onto the ground plane
			double [] zGround = project(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2]);

			// components of the projected z axis along north and east
			double a = dot(northGround[0],northGround[1],northGround[2],zGround[0],zGround[1],zGround[2]); 
			double b = dot(eastGround[0],eastGround[1],eastGround[2],zGround[0],zGround[1],zGround[2]);
			
			double result = 180 * Math.atan2(b,a) / Math.PI;
			
			if (result < 0) {
				result = result + 360;
			}
			
			return result;
	}
	
	
	// Same as calculateBearing, but also applies the install calibration and records the fold angle
	public double calculateBearingFullFilter(double ax, double ay, double az, double mx, double my, double mz){

			double [] accelerometerData = {ax,ay,az};
			double [] magnetometerData = {mx,my,mz};
			if(PRINT_DEBUG_INFO > 3){
				Log.info(LOG_ID,"Compass MX: "  +Double.toString(mx) + " Compass MY: " + Double.toString(my) + " Compass MZ: " +Double.toString(mz));
			}

			double [] updatedMag = magLowPassFilter.update(magnetometerData);
			double [] updatedAcc = accLowPassFilter.update(accelerometerData);

			mx = updatedMag[0];
			my = updatedMag[1];
			mz = updatedMag[2];

			ax = updatedAcc[0];
			ay = updatedAcc[1];
			az = updatedAcc[2];

			mx = softX * (mx - midX);
			my = softY * (my - midY);
			mz = softZ * (mz - midZ);
			if(PRINT_DEBUG_INFO > 3){
				String values = Double.toString(mx) + "   " +  Double.toString(my) + "   " +Double.toString(mz) ;
				Log.info(LOG_ID,"Did I apply compass calibration? " + values);
			}
			mx = installSoftX * (mx - installMidX);
			my = installSoftY * (my - installMidY);
			mz = installSoftZ * (mz - installMidZ);
			if(PRINT_DEBUG_INFO > 3){
				String values = Double.toString(mx) + "   " +  Double.toString(my) + "   " +Double.toString(mz) ;
				Log.info(LOG_ID,"Did I apply install calibration? " + values);
			}
			
			double tempay = ay;
			ay = ax;
			ax = -tempay;

			double [] verticalAxis = unit(ax,ay, az);										// vector pointing "down"
			double [] magneticAxis = unit(mx,my,mz); 		// vector pointing to magnetic north
			double [] zAxis = {0,0,1};
			
			// Assigns the field, which is what getFoldAngle reports.
			foldAngle = 90 - 180*(Math.acos(dot(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2])))/Math.PI;
			
			double [] northGround = project(
					magneticAxis[0],
					magneticAxis[1],
					magneticAxis[2],
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);
			
			double [] eastGround = cross(
					northGround[0],
					northGround[1],
					northGround[2],
					verticalAxis[0],
					verticalAxis[1],
					verticalAxis[2]);

			// z axis of the unit projected onto the ground plane
			double [] zGround = project(zAxis[0],zAxis[1],zAxis[2],verticalAxis[0],verticalAxis[1],verticalAxis[2]);

			// components of the projected z axis along north and east
			double a = dot(northGround[0],northGround[1],northGround[2],zGround[0],zGround[1],zGround[2]); 
			double b = dot(eastGround[0],eastGround[1],eastGround[2],zGround[0],zGround[1],zGround[2]);
			
			double bearing = 180 * Math.atan2(b,a) / Math.PI;
			
			if (bearing < 0) {
				bearing = bearing + 360;
			}
			
			return bearing;

	}
	
	public String bearingToOctant(double bearing) {
		String[] directions = {"N","NE","E","SE","S","SW","W","NW"};
		if (bearing < 0) {
			bearing+=360;
		}
		// Adding 22.5 centres each 45-degree sector on its direction. Example: 350 gives 372 % 360
		// = 12, octant 0, "N"; 30 gives 52, octant 1, "NE".
		int newBearing = (int)(bearing + 22.5) % 360;
		int octant = newBearing / 45;
		if (octant <= 7) {
			return directions[octant];
		} 
		else {
			return "Error";
		}
	}

	public int getFoldAngle(){
		// Truncates toward zero, so 89.9 reports 89.
		return (int)foldAngle;
	}
	
	// Collects a module-calibrated install sample; after 30 samples the install calibration is finalized.
	public boolean calculateInstall(double ax,double ay,double az,double mx, double my, double mz){
		Log.warn(LOG_ID, "Calculating Install, current calibration points: " + calibrationPoints);
		boolean installing = true;
		// The counter and the sample lists are cleared once the install is finalized, so each
		// calibration run gathers its own 30 samples.
		calibrationPoints ++;

		if(PRINT_DEBUG_INFO>3){
			Log.info(LOG_ID, "Calculate Install original MX: " + Double.toString(mx));
		}
		
        // Samples are stored after module calibration, in the same frame as the install mids
        // applied in calculateBearingFullFilter.
        mx = softX * (mx - midX);
        my = softY * (my - midY);
        mz = softZ * (mz - midZ);
        if(PRINT_DEBUG_INFO>3){
		Log.info(LOG_ID, "Calculate Install calibrated MX: " + Double.toString(mx));
        }
        installMx.add(mx);
		installMy.add(my);
		installMz.add(mz);
		if(calibrationPoints >= 30){
			installing = finalizeInstall();
		}

		return installing;
	}
	
	// Starts install calibration with the unit facing the given octant
    public void startCalibrating(String octant) {
        isCalibrating = true;
        calibrationOctant = octant;
    }
    public void stopCalibrating() {
        isCalibrating = false;
     }

	// Averages the collected samples, offset by the expected field for the starting octant, and stores the result.
	public boolean finalizeInstall(){
		double startBearing = 0;
		// default is 0 / north
	   switch(calibrationOctant){
	   case "N":
		   startBearing = 0;
		   break;
	   case "NE":
		   startBearing = 45;
		   break;
	   case "E":
		   startBearing = 90;
		   break;
	   case "SE":
		   startBearing = 135;
		   break;
	   case "S":
		   startBearing = 180;
		   break;
	   case "SW":
		   startBearing = 225;
		   break;
	   case "W":
		   startBearing = 270;
		   break;
	   case "NW":
		   startBearing = 315;
		   break;
	   default:
		   startBearing = 0;
		   Log.info(LOG_ID,"Did not recieve valid calibration octant, assuming North");
	   }
	   
		Log.info(LOG_ID, "Finalizing Calibrating Compass at a bearing of " + Double.toString(startBearing));
		if(installMx.size() == 0 || installMx.size() == 0 || installMx.size() == 0){
			Log.warn(LOG_ID,"Entered finalize install without any data");
			calibrationPoints = 0;
			return false;
		}
		double bearing =  Math.toRadians(startBearing);
		  // The offsets depend on the starting bearing. At N, yOff = 0 and zOff = -675; at E, yOff
		  // = 675 and zOff is about 0.
		  double yOff = (675*Math.sin(bearing));
		  double zOff = -(675*Math.cos(bearing));
			
			
		double xTotal = 0;
		double yTotal = 0;
		double zTotal = 0;
		
		// If the three lists differ in size, the totals stay zero and the mids reduce to the
		// offsets alone.
		if((installMx.size() == installMy.size()) && (installMx.size() == installMz.size())){
			Log.info(LOG_ID, "Made it to finalize install");
			for(int i = 0; i < installMx.size(); i++){
				xTotal += (double)(installMx.get(i));
				yTotal += (double)(installMy.get(i));
				zTotal += (double)(installMz.get(i));
			}	
		}
		
		installMidX = (xTotal/installMx.size());
		installMidY = (yTotal/installMy.size()) + yOff;
		installMidZ = (zTotal/installMz.size()) + zOff;
		calibrationPoints = 0;
		installMx.clear();
		installMy.clear();
		installMz.clear();

		String calibrateInstall =Double.toString(installMidX) + 
				"_" + Double.toString(installMidY) +
				"_" +  Double.toString(installMidZ);
		Log.info(LOG_ID,"Calibrate Install Completed: " + calibrateInstall );
		
		isCalibrating = false;
		try {
			// The flag is set before the write and cleared again only if setConfiguration throws.
			// A file write failure below does not affect it.
			isInstallCalibrated = true;
			InformationDaemon.setConfiguration("CompassInstallCalibration", 
					Double.toString(installMidX) + "_" + Double.toString(installMidY) + "_" +Double.toString(installMidZ));
		} catch (IOException e) {
			isInstallCalibrated = false;
			Log.error(LOG_ID, "Failed to finalize compass install calibration");
		}
		try{
			FileOutputStream out = new FileOutputStream(compassCalibration);
			out.write(calibrateInstall.getBytes());
			out.close();
		}catch(Error | Exception e){
			Log.info(LOG_ID,"Failed to write compass install calibration to file");
		}
		
		return isCalibrating;
	}
	
	public double[] getInstallCalibration(){
		// Same order as the module calibration fields: three mids, then three soft factors.
		double[] installCal = {installMidX,installMidY,installMidZ,installSoftX,installSoftY,installSoftZ};
		return installCal;
	}
	
	public double[] cross(double x, double y, double z, double xx, double yy, double zz){
		// The array holds the cross product of the two vectors.
		double [] dotProduct = new double[3];
		dotProduct[0] = (y * zz) - (z * yy);
		dotProduct[1] = (z * xx) - (x * zz);
		dotProduct[2] = (x * yy) - (y * xx);
		return dotProduct;
	}
	
	/**
	 * A zero vector divides 0 by 0 and yields NaN components.
	 */
	public double[] unit(double x, double y, double z) {
		
		double [] unitVector = new double[3];
		
		double mag = magnitude(x,y,z);
		unitVector[0] = x / mag;
		unitVector[1] = y / mag;
		unitVector[2] = z / mag;	
		return unitVector;
	}
	
	
	private double[] project(
			
			double x,
			double y,
			double z,
			
			double upX,
			double upY,
			double upZ)
{
		double result[] = new double[3];
		// Assumes (upX, upY, upZ) is already unit length; otherwise the removed component is
		// scaled wrongly.
		double dotResult =  dot(x, y, z, upX, upY, upZ);
		 // remove the up component. now it's perpendicular to up
		 result[0] = x - (upX * dotResult);
		 result[1] = y - (upY * dotResult);
		 result[2] = z - (upZ * dotResult);
	
		// now make it unit length
		return unit(result[0], result[1], result[2]);
}

	private double dot(double x, double y, double z, double xx, double yy, double zz) {
		
		return x * xx + y *  yy + z *  zz;
	}




	//  length of vector [x,y,z]
	private double magnitude(double x, double y, double z){
		

		double magnitude = Math.sqrt( x*x + y*y + z*z);
		
		return magnitude;
	}
	
	// First order IIR low pass filter over three channels.
		public class TripleIRLowPassFilter
		{
			   public double t = 10.0;
				
			   double fraction = -0.1;
			   
			// compute b for a 1st order IIR
			public double b = 1.0 - Math.pow(Math.E, fraction);

			public double y0 = 0.0;
			public double y1 = 0.0;
			public double y2 = 0.0;
			
			public TripleIRLowPassFilter()
			{
				
			}
			
			public double[] update(double[] reading)
			{
				// A reading shorter than three elements throws inside the try. The state already
				// updated is kept, and zeros are returned.
				try{
					y0 = y0 + (b * (reading[0]-y0));
					y1 = y1 + (b * (reading[1]-y1));
					y2 = y2 + (b * (reading[2]-y2));
					
					double [] result = {y0, y1,y2};

					// Return the last filtered value as our current estimate
					return result;
				}catch(Exception | Error e){
					Log.info(LOG_ID, "Failed update math");
				}
				double[] error = {0.0,0.0,0.0};
				return error;
			}
		}
		
		private int calculateDebugLevel() {
			// Empty maps to 0, "true" to 1, and a number to itself; anything else maps to 0.
			// Levels above 1 log bearing details, and levels above 3 log raw and calibrated
			// values.
			String content = FileUtils.slurpFirstLine(InformationDaemon.deviceFile("/etc/sign_comm_debug")).trim();
			if("".equals(content)) return 0;
			if("true".equals(content)) return 1;
			try {
				return Integer.parseInt(content);
			} catch (Exception | Error ex) {}
			return 0;
		}
		// Converts a raw magnetometer value to microtesla for a range of +-400 and a resolution of 32767
		public double convertMicrotesla(double raw){
			final double range = 400.0;
			final double resolution = 32767;
			return (range * raw) / resolution;
		}
}
