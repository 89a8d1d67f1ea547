/*
 * Drives outputs for sign power, sign reset, the snow dumper and flashing beacons in one of two
 * modes, fixed by the static initializer. When a gpios map file exists, each named output is
 * written as an ASCII '1' or '0' to its own file. Otherwise all outputs are packed into one byte
 * that activate writes to /dev/digital_output0 on every change. In map mode, setting the beacons
 * also forwards the state to a remote modem through a shared DigiRadioModem, which is created on
 * first use and whose IDs are reloaded when the ID file changes. applyFlashingBeaconsSetting turns
 * configuration text into a beacon state.
 */
package com.seltanex.display;

import com.seltanex.controlconsole.RadarConfigPane;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class DigitalOutputPins
{
	/**
	 * true once either mode is set up; false only when opening /dev/digital_output0 throws.
	 */
	public static boolean useDOP;

	private static final String GPIO_SIGN_POWER0 = "sign_power0";
	private static final String GPIO_SIGN_POWER1 = "sign_power1";
	private static final String GPIO_SIGN_RESET0 = "sign_reset0";
	private static final String GPIO_SIGN_RESET1 = "sign_reset1";
	private static final String GPIO_SNOW_DUMPER = "snow_dumper";
	private static final String GPIO_FLASHING_BEACONS = "flashing_beacons";


	private static final byte VALUE_ON = (byte)'1';
	private static final byte VALUE_OFF = (byte)'0';


    private static final String LOG_ID = "DIGITAL_OUTPUT";

	/**
	 * Byte-mode masks: power uses bits 4 and 5 (set when power is off), reset bits 0 and 1,
	 * beacons bit 6 and the snow dumper bit 7.
	 */
	private static int [] signPower = new int[]{0,0};
	private static int [] signReset = new int[]{0,0};
	private static int snowDumper = 0;
	private static int flashingBeacons = 0;

	private static java.io.FileOutputStream out;
	private static byte [] buffer;
	private static java.lang.Object writeLock;
	
	private static File MAP_FILE;
	private static HashMap<String, File> gpioMap = null;
    

	// --------------------------------------------------------------------
	// Digi Modem Digital IO:
	// --------------------------------------------------------------------
	
	private static volatile long digiModemConfigLastModifiedTime = 0;
	
	private static volatile byte[][][] digiModemDOCommands = new byte[0][][];
	
	private static DigiRadioModem digiModems;
	private static final Object digiModemLock = new Object();
	
	private static final byte[] DIGI_DO_OPEN_HEADER = new byte[] {  0x7e, 0x00, 0x10, 0x17, 0x04 };
	
	@SuppressWarnings("unused")
	private static final byte[] DIGI_DO_OPEN_FOOTER = new byte[] { (byte)0xff, (byte)0xfe, 0x02, 0x50, 0x37, 0x05, (byte)0xc5 };
	
	private static final byte[] DIGI_DO_CLOSED_HEADER = new byte[] {  0x7e, 0x00, 0x10, 0x17, 0x04 };
	
	@SuppressWarnings("unused")
	private static final byte[] DIGI_DO_CLOSED_FOOTER = new byte[] { (byte)0xff, (byte)0xfe, 0x02, 0x50, 0x37, 0x04, (byte)0xc6 };
	

	static
	{
		if( DisplayController.isRstSltBoard() )
		{
    		MAP_FILE = InformationDaemon.deviceFile("/etc/gpios-rstslt");
    		
    		if( !MAP_FILE.exists() )
    		{
    			Log.error(LOG_ID, "We are an RSTSLT board but could not find file " + MAP_FILE.getAbsolutePath());
    		}
		}
		else
		{
			MAP_FILE = InformationDaemon.deviceFile("/etc/gpios");
		}
		
		try
		{
			if( MAP_FILE.exists() )
			{
	    		try(BufferedReader in = new BufferedReader(new FileReader(MAP_FILE)))
	    		{
	    			gpioMap = new HashMap<String,File>();
	    			
	    			String line;
	    			
	    			while( (line = in.readLine()) != null )
	    			{
	    				line = line.trim();
	    				
	    				String[] parts = line.split("\\s*:\\s*");
	    				
	    				if( parts.length >= 2 )
	    				{
	    					File value;
	    					
	    					try
	    					{
	    						// The second field is either a pin number, mapped to its sysfs
	    						// value file, or otherwise used as a path itself. For example,
	    						// "snow_dumper : 17" maps to /sys/class/gpio/gpio17/value through
	    						// deviceFile.
	    						int pin = Integer.parseInt(parts[1]);
	    						
	    						value = InformationDaemon.deviceFile(String.format("/sys/class/gpio/gpio%d/value", pin));
	    					}
	    					catch (NumberFormatException e)
	    					{
	    						value = InformationDaemon.deviceFile(parts[1]);
	    					}
	    					
	    					gpioMap.put(parts[0], value);
	    				}
	    			}
	    			
	    		} catch (Exception ex)
	    		{
	    			Log.error(LOG_ID, ex);
	    		}
	    		
	    		// Set even when parsing threw. gpioMap then holds the lines read so far, or stays
	    		// null if the file could not be opened.
	    		useDOP = true;
			}
			else
			{
				out = new java.io.FileOutputStream(InformationDaemon.deviceFile("/dev/digital_output0"));
				buffer = new byte[1];
				writeLock = new java.lang.Object();
				useDOP = true;
			}
		} catch(IOException e)
		{
			// out and writeLock stay null here, so activate returns at its null check without
			// writing.
			useDOP = false;
		}
    }
	
    private static void setGPIOState( String key, boolean on )
    {
    	if( gpioMap == null )
    	{
    		throw new IllegalStateException("GPIO map must not be null!");
    	}
    	
    	// A key missing from the map skips the local write, but the beacon forwarding below still
    	// runs.
    	File controlFile = gpioMap.get(key);
    	
    	if( controlFile != null )
    	{
    		// The file is reopened on each call, so exactly one byte is written per change.
    		try(FileOutputStream out = new FileOutputStream(controlFile))
    		{
    			if( on )
    			{
    				out.write( VALUE_ON );
    			}
    			else
    			{
    				out.write( VALUE_OFF );
    			}
    			
    			out.flush();
    			
    		} catch (Exception | Error ex)
    		{
    			Log.error(LOG_ID, ex);
    		}
    	
    		DigitalPinLogger.log(key, controlFile.toString(), (byte) 1, on);
    	}

    	// Only map mode reaches this, because setFlashingBeacons calls activate instead in byte
    	// mode.
    	if( "flashing_beacons".equals(key) && RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists() )
    	{
    		setRemoteDigitalOutputPins( on );
    		
    		DigitalPinLogger.log(key, RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.toString(), (byte) 1, on);
    	}
    }

    private static void setRemoteDigitalOutputPins( boolean on )
    {
    	if( !RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists() )
    	{
    		return;
    	}
    	
    	Log.warn(LOG_ID, "setRemoteDigitalOutputPins(%s)", (on ? "on" : "off"));
    	
    	DigiRadioModem digi = null;
    	
    	// The lock guards only creation of the shared modem. Its constructor catches connection
    	// failures, so a modem object is usually created, and start is called once, on the first
    	// beacon change.
    	synchronized(digiModemLock)
    	{
    		try
    		{
	    		if( digiModems == null )
	    		{
	    			digiModems = new DigiRadioModem();
	    			
	    			digiModems.start();
	    		}
	    		
	    		digi = digiModems;
	    		
    		} catch (Exception | Error ex)
    		{
    			digi = null;
    		}
    	}
    	
    	if( digi == null )
    	{
    		return;
    	}
    	
    	// Reload the remote modem IDs whenever the config file has changed.
    	if( digiModemConfigLastModifiedTime < RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS.lastModified() )
    	{
    		try
    		{
    			Log.warn(LOG_ID, "Reading remote Digi Modem IDs.");
    			
    			// The file holds tab-separated hex IDs. The timestamp is only advanced after every
    			// ID converts, so a failed parse is retried on the next call.
    			String[] ids = FileUtils.slurp(RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS).trim().split("\t");
    			
    			byte[][] tmp = new byte[ids.length][];
    			
    			for(int i = 0; i < ids.length; i++ )
    			{
    				tmp[i] = Utilities.hexPairsToBinary(ids[i]);
    			}
    			
    			digi.setIDs(tmp);
    			
    			digiModemConfigLastModifiedTime = RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS.lastModified();
    			
    			Log.warn(LOG_ID, "Set Digi Modem to IDs %s.", Utilities.join(", ", ids));
    			
    		} catch (Exception | Error ex)
    		{
    			Log.error(LOG_ID, ex);
    		}
    	}
    	
    	// This overload sends the same single byte whichever IDs were set above.
    	digi.setRemoteDigitalIOP7(on);
    }
    
	public static void setSignPower(int which, boolean on)
	{
		if( gpioMap != null )
		{
			// Power is inverted in map mode, where writing '1' switches a sign off. In byte mode,
			// sign 1 off sets 1<<5 = 0x20. which must be 0 or 1 there, while map mode treats any
			// non-zero value as sign 1.
			setGPIOState( which == 0 ? GPIO_SIGN_POWER0 : GPIO_SIGN_POWER1, !on);
		}
		else
		{
			signPower[which] = on ? 0 : (1<<(4 + which));
			activate();
		}
	}

	public static void assertReset(int which, boolean on)
	{
		if( gpioMap != null )
		{
			String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
			
			setGPIOState( key, on );
		}
		else
		{
			// For example, asserting reset on sign 1 stores 1<<1 = 0x02.
			signReset[which] = (on ? 1 : 0) << which;
			activate();
		}
	}

	/**
	 * Pulses reset for one second, and the calling thread sleeps through it.
	 */
	public static void resetSign(int which)
	{
		if( gpioMap != null )
		{
			String key = which == 0 ? GPIO_SIGN_RESET0 : GPIO_SIGN_RESET1;
			
			setGPIOState( key, true );
			
			Utilities.sleep( 1000 );
			
			setGPIOState( key, false );
		}
		else
		{
			signReset[which] = 1 << which;
			activate();

			Utilities.sleep( 1000 );

			signReset[which] = 0;
			activate();
		}
	}

	public static void setSnowDumper(int orientation)
	{
		if( gpioMap != null )
		{
			// In map mode only orientation 1 switches it on. In byte mode, orientation 1 becomes
			// 0x80, and higher bits are cut off by the byte cast in activate.
			setGPIOState( GPIO_SNOW_DUMPER, orientation == 1 );
		}
		else
		{
			snowDumper = orientation << 7;
			activate();
		}
	}

	public static void setFlashingBeacons(boolean on)
	{
		// Updated in both modes so that getFlashingBeacons reflects the last request either way.
		flashingBeacons = on ? 1<<6 : 0;
		
		if( gpioMap != null )
		{
			setGPIOState( GPIO_FLASHING_BEACONS, on );
		}
		else
		{
			activate();
		}
	}

	public static boolean getFlashingBeacons()
	{
		return (flashingBeacons != 0);
	}

	/** The beacon state last taken from the configuration; null before the first time. */
	private static Boolean beaconsSetting = null;

	/**
	 * Sets the beacons as the configuration says: "Flashing Beacons Control" on or off forces
	 * them, otherwise (auto) they follow "Flashing Beacons". Acts only on a change; the unit
	 * daemon calls this every second.
	 */
	public static synchronized void applyFlashingBeaconsSetting()
	{
		String control = InformationDaemon.getConfiguration("Flashing Beacons Control");
		// A control of "on" gives true and "off" gives false. Any other value, including null,
		// gives true only when "Flashing Beacons" is "on".
		boolean on = "on".equals(control) || (!"off".equals(control) && "on".equals(InformationDaemon.getConfiguration("Flashing Beacons")));
		
		// The null test comes first because unboxing a null Boolean in the comparison would throw.
		if( beaconsSetting == null || beaconsSetting != on )
		{
			beaconsSetting = on;
			setFlashingBeacons( on );
		}
	}

	private static void activate()
	{
		if(out == null) {
			System.out.println("DigitalOutputPins.activate: file not open.");
			return;
		}

		synchronized(writeLock) {
			// Example: sign 0 off (0x10), reset 1 asserted (0x02) and beacons on (0x40) give 0x52.
			buffer[0] = (byte)(signPower[0] | signReset[0] | signPower[1] | signReset[1] | flashingBeacons | snowDumper);
			try {
				out.write(buffer);
			} catch(Exception e) {
				System.out.println("DigitalOutputPins.activate: error writing to driver: " + e);
			}
		}
	}

}
