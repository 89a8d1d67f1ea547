/*
 * Keeps a TCP connection to a service on port 4100 of a given host, reports through
 * InformationDaemon whether the remote modem is functional, and drives its P7 output with one-byte
 * commands. The constructor and reconnect set socket, socketIn and socketOut together, and leave
 * all three null when a connection fails. statusReadLoop and setRemoteDigitalIOP7 call reconnect
 * when they find those fields null or the stream broken. Status reading only begins once start has
 * been called. The deprecated members build escaped, checksummed frames and write them to
 * serialPort, while main toggles P7 every 30 seconds against the host named by HOST_PROPERTY.
 */
package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 
 * Controls a remote Digi radio modem through a network service on port 4100.
 * 
 * The deprecated members drive the modem directly over a serial port.
 *
 */
public class DigiRadioModem
{
	private final static String LOG_ID = "DigiModem";

	/** Setting: the host of the modem service that main drives (default 172.18.11.210). */
	public final static String HOST_PROPERTY = "seltanex.digiModemHost";

	@Deprecated private FileOutputStream serialPort;
	
	
	
	/**
	 * One frame buffer is reused by every setRemoteDigitalIO call, and each of its 16 slots is
	 * refilled before it is sent.
	 */
	private final byte[] setRemoteDigitalIOBuffers = new byte[16];
	public final String P7 = "P7";
	
	private final String[] pinNames = new String[] { P7 };
	private final int[] pinNumbers = new int[] { 7 };

	private final boolean[] pinValues = new boolean[1];

	/**
	 * Checked at the top of each pass of statusReadLoop.
	 */
	private volatile boolean running = true;

	@SuppressWarnings("unused")
	private volatile byte[][] modemIDs = new byte[0][];
	
	private final boolean debug = true;
	private volatile Socket socket;
	private volatile InputStream socketIn;
	private volatile OutputStream socketOut;
	/**
	 * Kept so that every reconnect dials the same host the constructor used.
	 */
	private String targetHostIp = null;
	

    public DigiRadioModem()
        throws UnknownHostException, IOException
    {
    	// With no host given, the service on the loopback address is used.
    	this("127.0.0.1");
    }

    public DigiRadioModem(String host)
            throws UnknownHostException, IOException

    {
    	targetHostIp = host;
    	// Every exception and Error is caught, so construction still succeeds when the service is
    	// down. The null fields then make the first read or write try reconnect.
    	try
		{
    		Log.info(LOG_ID, "Initializing DigiModem connection.");
    		
			socket = new Socket(targetHostIp, 4100);
			
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			
			Log.info(LOG_ID, "DigiModem Connection Initialized.");
			
		} catch (Exception | Error ex)
		{
			socket = null;
			socketIn = null;
			socketOut = null;
			Log.error(LOG_ID, ex);
		}
    }

    public void start()
    {
    	// Each call launches one more thread running statusReadLoop.
    	new Thread( new Runnable() { public void run() { statusReadLoop(); } }, "DigiModemStatusThread").start();
    }

    /**
     * Returns true only when a new socket and both streams are open, and false after nulling all
     * three fields. If socket is already null, close throws a NullPointerException that the second
     * catch only logs, so the reopen below still runs.
     */
    private boolean reconnect()
    {
		try {
			socket.close();
		} catch (IOError ex) {
			// We don't care
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		
		try
		{
			socket = new Socket(targetHostIp, 4100);
			
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			return true;
			
		} catch (Exception | Error ex)
		{
			Log.error(LOG_ID, "Unable to connect to digi_modem_tester: %s", ex.getMessage());
			socket = null;
			socketIn = null;
			socketOut = null;
			return false;
		}
    }
    
    private void statusReadLoop()
    {
    	Log.info(LOG_ID, "Status loop starting.");
    	
    	// read returns 0 to 255 for data, so starting at -1 makes the first byte always log a
    	// state change.
    	int last_val = -1;
    	
     	while( running )
    	{
    		try
    		{
    			if( socketIn == null )
    			{
    				if (!reconnect()) {
    					Utilities.sleep( 10*1000 );
    					continue;
    				}
    			}
    			
    			// Blocks until the service sends a byte. Only 1 counts as functional, and any
    			// other value is published as "false".
    			int val = socketIn.read();
    			
    			// We lost our connection...
    			if( val == -1 )
    			{
    				// A successful reconnect does not skip the rest of the pass, so val is still
    				// -1. It is published as "false" and, unless last_val is already -1, logged as
    				// a change.
    				if( !reconnect() )
    				{
    					Utilities.sleep( 10*1000 );
    					continue;
    				}
    			}
    			
    			InformationDaemon.setConfiguration("Remote DigiRadioModem Functional", (val == 1) ? "true" : "false");
   			
    			if (val != last_val)
    			{
    				if( val == 1 )
    				{
    					Log.info(LOG_ID, "Remote digi radio modem is now functioning correctly.");
    				}
    				else
    				{
    					Log.info(LOG_ID, "Remote digi radio modem is no longer in communication (if it ever was).");
    				}
    				
    				last_val = val;
    			}
    			
         	}
    		catch( IOException ex )
    		{
    			Log.error(LOG_ID, "Encountered an IO problem (%s)", ex.getLocalizedMessage());
    			// The result is ignored because the next pass sees a null socketIn and tries
    			// again.
    			reconnect();
    		}
    		catch( Exception | Error ex )
    		{
    			Log.error(LOG_ID, ex);
    		}
    	}
    }

    public void setRemoteDigitalIOP7(boolean high)
    {
    	Log.warn(LOG_ID, "Setting remote P7 digial output to %b", high);
    	
    	try
    	{
    		if( socketOut == null )
    		{
    			if( !reconnect() )
    			{
    				return;
    			}
    		}
    		
    		// Sends a single byte: 0xE | 1 gives 0x0F for high, and 0xE | 0 gives 0x0E for low.
    		byte b = (byte) (0xE | (high ? 1 : 0));
    		
    		socketOut.write(b);
    	}
    	catch (IOException ex)
    	{
    		Log.error(LOG_ID,"I/O Failure setting pin 7 to " + (high ? "high" : "low"), ex);
    		
    		// After a failed write the connection is rebuilt so the next call starts on a fresh
    		// socket.
    		reconnect();
    	}
    	catch (Exception | Error e)
    	{
    		Log.error(LOG_ID,"Failure setting pin 7 to " + (high ? "high" : "low"), e);
    	}
    }
    
    // --------------------------------------------------------------------------------------
    
    @Deprecated
    byte calculate_checksum(byte[] data)
    {
	// Adds the signed bytes, keeps the low 8 bits and subtracts them from 0xFF. For example, 0x17
	// + 0x01 = 0x18 gives 0xE7; negative bytes leave the low 8 bits the same as unsigned ones
	// would.
	int ret = 0;

	for (byte b: data)
	    ret += b;

	return (byte)(0xFF - (ret & 0xFF));
    }
    
    @Deprecated
    private void write( int b )
    	throws IOException
    {
    	// Escaping writes '}' (0x7D) followed by the byte XOR 0x20, so 0x7E goes out as 0x7D 0x5E.
    	// Every byte written is also echoed to stdout in hex.
    	if( b == 0x7e || b == 7.0 )
    	{
    		serialPort.write('}');
    		serialPort.write(b ^ 0x20);
    		
    		System.out.printf("<7d><%02x>", (b ^ 0x20) & 0xff);
    	}
    	else
    	{
    		serialPort.write(b);
    		
    		System.out.printf("<%02x>", b & 0xff);
    	}
    }


    @Deprecated
    public void sendPacket(byte[] packet)
    throws IOException
    {
	System.out.printf("DigiRadioModem Sending <7e>");
	
	// The start byte is written raw rather than through write, so it is never escaped.
	serialPort.write(0x7E);

	// The length is sent high byte first, and write keeps only the low 8 bits of its int. A
	// 16-byte packet sends 0x00 then 0x10.
	write(packet.length >> 8);
	write(packet.length);

	for (byte b : packet)
		write(b);

	write((byte)calculate_checksum(packet));
	
	System.out.println("");
    }
    
    @Deprecated
    public void setRemoteDigitalIO( String name, boolean high, byte[] id )
    	throws IOException
    {
    	// Bytes 2 to 9 copy id[0] through id[7], so id needs at least eight bytes. Bytes 13 and 14
    	// take the first two chars of name, and byte 15 is 5 for high and 4 for low.
    	setRemoteDigitalIOBuffers[0] = 0x17;
    	setRemoteDigitalIOBuffers[1] = 0x01;
    	setRemoteDigitalIOBuffers[2] = id[0];
    	setRemoteDigitalIOBuffers[3] = id[1];
    	setRemoteDigitalIOBuffers[4] = id[2];
    	setRemoteDigitalIOBuffers[5] = id[3];
    	setRemoteDigitalIOBuffers[6] = id[4];
    	setRemoteDigitalIOBuffers[7] = id[5];
    	setRemoteDigitalIOBuffers[8] = id[6];
    	setRemoteDigitalIOBuffers[9] = id[7];
    	setRemoteDigitalIOBuffers[10] = (byte)0xff;
    	setRemoteDigitalIOBuffers[11] = (byte)0xfe;
    	setRemoteDigitalIOBuffers[12] = 2;
    	setRemoteDigitalIOBuffers[13] = (byte)name.charAt(0);
    	setRemoteDigitalIOBuffers[14] = (byte)name.charAt(1);
    	setRemoteDigitalIOBuffers[15] = (byte)(high ? 5 : 4);
    	
    	sendPacket( setRemoteDigitalIOBuffers );
    }
    
    @Deprecated
    public void setIDs( byte[][] tmp )
    {
    	// Stores the array reference as given.
    	modemIDs = tmp;
    }
    
    @Deprecated
    public void setRemoteDigitalIOP7( boolean high, byte[] id )
    	throws IOException
    {
    	// Records the last P7 state requested through this overload.
    	pinValues[0] = high;
    	
    	setRemoteDigitalIO( P7, high, id );
    }
    
    public static void main( String[] args ) throws Exception
    {
	DigiRadioModem me = null;

	boolean pinValue = true;

	// Runs forever. When a call throws, the instance is dropped and rebuilt on the next pass, and
	// pinValue flips only after a call that did not throw.
	for(;;)
	{
	    try {
		if (me == null) {
		    me = new DigiRadioModem(System.getProperty(HOST_PROPERTY, "172.18.11.210"));
		    System.out.println("got instance");
		}

		System.out.println("set value=" + pinValue);
		me.setRemoteDigitalIOP7( pinValue );

		pinValue = !pinValue;
	    } catch (Exception e) {
		System.err.println("" + e);
		e.printStackTrace();
		me = null;
	    }

	    Thread.sleep(1000 * 30);
	}

    }

}
