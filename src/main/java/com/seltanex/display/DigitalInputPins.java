/*
 * Reads digital inputs from sources chosen once in the static initializer. If /dev/avalon_pio0
 * exists, a one-byte read through a FileChannel is used; otherwise a local switch-closure service
 * on port 3139 is used, and it is opened only when the gpios map file exists. That map file also
 * links input names to sysfs GPIO pin numbers. readSignControlSwitchClosures prefers the device
 * and otherwise blocks on the socket, reconnecting as needed. The jumper queries read sysfs value
 * files only when the map parsed completely, fall back to fixed answers otherwise, and pass each
 * reading to DigitalPinLogger.
 */
package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class DigitalInputPins
{

    private static final String LOG_ID = "DIGITAL_IN";

    private static final String GPIO_ETHERNET = "ethernet_vs_serial";
    private static final String GPIO_SECOND_SIGN_PANEL = "second_sign_panel";
    private static final String GPIO_UNASSIGNED_JUMPER = "unassigned_jumper";

    /**
     * haveTrafix3Devices turns true only after the whole map file parses. gpioMap can still be
     * non-null with only some entries when parsing failed partway.
     */
    private static boolean haveNios2Device = false;
    private static boolean haveTrafix3Devices = false;

    private static byte[] nios2Buffer;
    private static ByteBuffer nios2ByteBuffer;
    private static FileInputStream pio_device;
    private static FileChannel pio_channel;
    private static File MAP_FILE ;
    
    private static HashMap<String,Integer> gpioMap;

    private static Socket	switchClosureSocket;
    private static InputStream	switchClosureInput;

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
    	
    	// -------------------------------------------------------------------------
    	
    	if( InformationDaemon.deviceFile("/dev/avalon_pio0").exists() )
    	{
    		try
    		{
		    	nios2Buffer = new byte[1];
		    	nios2ByteBuffer = ByteBuffer.wrap(nios2Buffer, 0, 1);
		    	
		    	pio_device = new FileInputStream(InformationDaemon.deviceFile("/dev/avalon_pio0"));
				pio_channel = pio_device.getChannel();
				
				haveNios2Device = true;
				
    		} catch (Exception | Error ex)
    		{
    			Log.error(LOG_ID, ex);
    		}
    	}
    	
    	if( MAP_FILE.exists() )
    	{
    		try(BufferedReader in = new BufferedReader(new FileReader(MAP_FILE)))
    		{
    			gpioMap = new HashMap<String,Integer>();
    			
    			String line;
    			
    			while( (line = in.readLine()) != null )
    			{
    				line = line.trim();
    				
    				// Splits on a colon with optional spaces around it, so "second_sign_panel :
    				// 42" maps that key to 42. Lines without a colon are skipped, and a
    				// non-numeric pin throws, ending the parse with the entries read so far.
    				String[] parts = line.split("\\s*:\\s*");
    				
    				if( parts.length >= 2 )
    				{
    					gpioMap.put(parts[0], Integer.parseInt(parts[1]));
    				}
    			}
    			
    			haveTrafix3Devices = true;
    			
    		} catch (Exception ex)
    		{
    			Log.error(LOG_ID, ex);
    		}
    		
			try
            {
				// A failure here is only logged; readSignControlSwitchClosures reconnects on
				// demand.
				switchClosureSocket = new Socket("127.0.0.1",3139);
				switchClosureInput = switchClosureSocket.getInputStream();
			} catch (Exception | Error ex)
			{
	    		Log.error(LOG_ID, ex);
			}
    	}
    }

    public static int readSignControlSwitchClosures() throws IOException
    {
    	if( haveNios2Device )
    	{
	    	// Rewinding lets every call read one fresh byte into nios2Buffer[0], which is then
	    	// masked to 0 to 255.
	    	nios2ByteBuffer.position( 0 );
	    	
	    	pio_channel.read( nios2ByteBuffer );
	    	
	    	return nios2Buffer[0] & 0xff;
    	}
    	else
    	{
    		int ret;
    		
    		// Keep reconnecting to the local switch closure service until a byte arrives.
    		while( switchClosureSocket == null || switchClosureSocket.isClosed() || (ret = readSwitchClosureByte()) == -1 )
    		{
	    		try
				{
	    			if( switchClosureSocket != null )
					{
						try
						{
							switchClosureSocket.close();
						} catch (Exception | Error ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
	    			
					switchClosureSocket = new Socket("127.0.0.1",3139);
					switchClosureInput = switchClosureSocket.getInputStream();
				} catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
					
					Utilities.sleep(5*1000);
				}
    		}
    		
    		// ret is set by the final evaluation of the loop condition, and the mask keeps it in 0
    		// to 255.
    		return ret & 0xff;
    	}
    }
    
    private static int readSwitchClosureByte()
    {
    	try
    	{
    		return switchClosureInput.read();
    	} catch (IOException ex)
    	{
    		Log.error(LOG_ID, ex);
    		
    		// Treated as end of stream so the caller reconnects.
    		return -1;
    	}
    }
    
    private static boolean readGPIOState( String key ) throws IOException
    {
    	if( gpioMap == null )
    	{
    		throw new IllegalStateException("GPIO map must not be null!");
    	}

    	// The pin number comes from gpioMap, and a key absent from the map formats as "null" in
    	// the path.
    	String filename = InformationDaemon.deviceFile(String.format("/sys/class/gpio/gpio%d/value", gpioMap.get(key))).getPath();
    	
    	Log.info(LOG_ID, "Setting GPIO %s by writing to %s", key, filename);
    	
    	// Only contents beginning with "1" read as true. The reading is logged with direction 0,
    	// which marks an input.
    	boolean value = FileUtils.slurpProcFile(filename).startsWith("1");
    	
    	DigitalPinLogger.log(key, filename, (byte) 0, value);
    	
    	return value;
    }

    public static boolean canHaveSecondSignPanel() throws IOException
    {
    	if( DisplayController.isRstSltBoard() )
    	{
    		return false;
    	}
    	
    	if( haveTrafix3Devices )
    	{
    		// The pin is active-low: a 0 in the file means a second panel is possible. With no
    		// parsed map the answer is true, except on an RSTSLT board, which is always false.
    		return !readGPIOState(GPIO_SECOND_SIGN_PANEL);
    	}
    	else
    	{
    		return true;
    	}
    }

    public static boolean useEthernetToTalkToSignPanel() throws IOException
    {
    	if( haveTrafix3Devices )
    	{
    		// The pin is also active-low, and the answer is false when there is no parsed map.
    		return !readGPIOState(GPIO_ETHERNET);
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public static boolean readUnassignedJumper() throws IOException
    {
    	if( haveTrafix3Devices )
    	{
    		return readGPIOState(GPIO_UNASSIGNED_JUMPER);
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public static boolean haveSignControlSwitchClosures()
    {
    	// True when the device exists or the map file was opened, even if it only partly parsed.
    	return haveNios2Device || (gpioMap != null);
    }

}
