/*
 * Wraps one sign serial port: a native descriptor from initLink carries data, speed and close
 * calls, while sign reset and power go either through DigitalOutputPins or through static native
 * calls, chosen by useDOP. Transmits, receives, resets and power changes on a link built with a
 * port are also copied to the SerialLinkTcpLogger of that port. Power requests are remembered per
 * sign in signPower, so setVoltageEmergency can force both signs off and later restore what was
 * last asked for.
 */
package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialLink
{
    private final int        port;
    private final int        fd;
    private final int        txCount = 0;
    private static volatile boolean    voltageEmergency = false;
    /**
     * Copied from DigitalOutputPins.useDOP when this class initializes, so a later change to that
     * field is not seen here.
     */
    private static boolean    useDOP = DigitalOutputPins.useDOP;
    /**
     * Entries 0 and 1 are the speed files of sign ports 0 and 1; setSpeed picks one by port, so a
     * port outside 0..1 fails there with ArrayIndexOutOfBoundsException.
     */
    private static final File[]    CUSTOM_KERNEL_DEVICE = new File[] {
        InformationDaemon.deviceFile("/sys/class/sign_comm/sign_uart0/speed"),
        InformationDaemon.deviceFile("/sys/class/sign_comm/sign_uart1/speed")
    };
    private final boolean    useCustomKernelDevice;

    private final SerialLinkTcpLogger    serialLinkTcpLogger;

    public SerialLink ( int port )
    {
        this.port = port;
        fd = initLink(port);
        // Only the port 0 file is checked, and that result decides the speed path for either port.
        useCustomKernelDevice = CUSTOM_KERNEL_DEVICE[0].exists();
        // Gets, and on first use starts, the logger thread for this port; getInstance rejects
        // ports other than 0 and 1, after initLink has already run.
        serialLinkTcpLogger = SerialLinkTcpLogger.getInstance( port );
    }

    protected SerialLink()
    {
        // With a null logger, the logger checks in the instance methods below skip logging.
        port = -1;
        fd = -1;
        useCustomKernelDevice = CUSTOM_KERNEL_DEVICE[0].exists();
        serialLinkTcpLogger = null;
    }

    /** Setting: the class of the link used where the native library can't load. */
    public static final String STAND_IN_PROPERTY = "seltanex.serialLinkStandIn";

    /**
     * The link of sign port 0 or 1: the native one, or where the native library can't load, the
     * stand-in (a SerialLink with an (int port) constructor) that STAND_IN_PROPERTY names,
     * default stubs.SerialLinkStandIn.
     */
    public static SerialLink open( int port ) throws ReflectiveOperationException
    {
        try {
            return new SerialLink( port );
        } catch( UnsatisfiedLinkError e ) {
            String standIn = System.getProperty( STAND_IN_PROPERTY, "stubs.SerialLinkStandIn" );
            // The named class is loaded by reflection and needs a public constructor taking an
            // int; a class that is not a SerialLink makes the cast throw ClassCastException.
            return (SerialLink)Class.forName( standIn ).getConstructor( int.class ).newInstance( port );
        }
    }

    public void close()
    {
        closeLink(fd);
    }

    native int initLink(int port);

    public void setSpeed(int speed)
        throws IOException
    {
        if( useCustomKernelDevice ) {
            // The speed is written as decimal ASCII text, e.g. 9600 becomes the four bytes "9600";
            // try-with-resources closes the stream.
            try( FileOutputStream out = new FileOutputStream( CUSTOM_KERNEL_DEVICE[port] ); ) {
                String s = Integer.toString( speed );
                out.write( s.getBytes( "US-ASCII" ) );
                out.flush();
            }
        } else {
            // The native call reports success with 1; any other result becomes an IOException.
            if (setSpeed(port, fd, speed) != 1) {
                throw new IOException( "Unknown Error setting speed" );
            }
        }
    }

    private native int setSpeed(int port, int fd, int speed);

    public boolean transmitData(byte[] data)
    {
        if( serialLinkTcpLogger != null ) {
            // Data is copied to the controller log before it is sent, so it is logged even when
            // the native write then fails.
            serialLinkTcpLogger.logControllerData( data );
        }

        int count = transmitData(fd, data);

        // A native count of zero or less yields false.
        return count > 0;
    }

    private native int transmitData(int fd, byte[] data);

    public int receiveData( byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis )
    {
        int count = receiveData(fd, buffer, offset, timeoutSeconds, timeoutMillis);

        if( serialLinkTcpLogger != null ) {
            // The native count is passed on as the logged length, so only the bytes read are
            // copied.
            serialLinkTcpLogger.logPanelData( buffer, offset, count );
        }

        return count;
    }

    public int receiveAll( byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis )
    {
        // Both timeouts merge into one millisecond budget that is split again for each read, e.g.
        // 2 s + 500 ms gives 2500, passed as 2 and 500; the time each read took is subtracted
        // before the next.
        int time_remaining = timeoutSeconds * 1000 + timeoutMillis;
        long receive_start_time = System.currentTimeMillis();
        long start_time = receive_start_time;

        // Reading aims to fill the buffer to its end, not to a given length; the result is the
        // count read from offset, less than buffer.length - offset when time runs out.
        int stop = buffer.length;
        int pos = offset;

        while( pos != stop && time_remaining > 0 ) {
            int c = receiveData(fd, buffer, pos, time_remaining / 1000, time_remaining % 1000 );

            if( serialLinkTcpLogger != null ) {
                serialLinkTcpLogger.logPanelData( buffer, pos, c );
            }

            pos += c;

            long now = System.currentTimeMillis();
            time_remaining = (int)(time_remaining - (now - start_time));
            start_time = now;
        }

        return pos - offset;
    }

    private native int receiveData(int fd, byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis );

    public void setReceiveDebug(boolean on)
    {
        setReceiveDebug(on?1:0);
    }

    private native int setReceiveDebug(int on);

    private native void closeLink(int fd);

    public void resetSign()
    {
        if( useDOP ) {
            DigitalOutputPins.resetSign( port );
        } else {
            // Without DOP, port 0 resets sign 0 and any other port resets sign 1.
            if( port == 0 ) {
                resetSign(true, false);
            } else {
                resetSign(false, true);
            }
        }
        if( serialLinkTcpLogger != null )
        {
            serialLinkTcpLogger.logReset();
        }
    }

    public static void resetSign( int which )
    {
        if( which < 0 || which > 1 ) throw new IllegalArgumentException( "Only two signs are currently supported." );

        if( useDOP ) {
            DigitalOutputPins.resetSign( which );
        } else {
            if( which == 0 ) {
                resetSign(true, false);
            } else {
                resetSign(false, true);
            }
        }
        // Unlike the instance method, this always logs, and getInstance starts that port's logger
        // thread if none exists yet.
        SerialLinkTcpLogger.getInstance( which ).logReset();
    }

    /**
     * Last power state asked for per sign, kept even while a voltage emergency blocks it.
     */
    static boolean[] signPower = { true, true };

    public void setSignPower( boolean on )
    {
        setSignPower( port, on );

        if( serialLinkTcpLogger != null ) {
            serialLinkTcpLogger.logSignPower( on );
        }
    }

    public static void setSignPower( int which, boolean on )
    {
        if( which < 0 || which > 1 ) throw new IllegalArgumentException( "Only two signs are currently supported." );

        // Recorded before the emergency check, so a request made during an emergency changes
        // nothing now but is applied when setVoltageEmergency(false) runs.
        signPower[which] = on;
        if( voltageEmergency ) return;

        if( useDOP ) {
            // The sign is held in reset across the power change and for one second after it.
            DigitalOutputPins.assertReset(which, true);
            DigitalOutputPins.setSignPower( which, on );
            Utilities.sleep( 1000 );
            DigitalOutputPins.assertReset(which, false);
        } else {
            // The native call sets both signs at once, so the other sign is rewritten from its
            // remembered state.
            setSignPower( signPower[0], signPower[1] );
        }
        SerialLinkTcpLogger.getInstance( which ).logSignPower( on );
    }

    public static void setVoltageEmergency( boolean bad )
    {
        // Raising the emergency turns both signs off without touching signPower; clearing it
        // writes signPower back to both signs and logs the restored states.
        voltageEmergency = bad;

        if( bad ) {
            // Block / don't allow any power on.
            if( useDOP ) {
                DigitalOutputPins.setSignPower( 0, false );
                DigitalOutputPins.setSignPower( 1, false );
            } else {
                setSignPower( false, false );
            }

            SerialLinkTcpLogger.getInstance( 0 ).logSignPower( false );
            SerialLinkTcpLogger.getInstance( 1 ).logSignPower( false );
        } else {
            if( useDOP ) {
                DigitalOutputPins.setSignPower( 0, signPower[0] );
                DigitalOutputPins.setSignPower( 1, signPower[1] );
            } else {
                setSignPower( signPower[0], signPower[1] );
            }
            SerialLinkTcpLogger.getInstance( 0 ).logSignPower( signPower[0] );
            SerialLinkTcpLogger.getInstance( 1 ).logSignPower( signPower[1] );
        }
    }

    public static boolean getVoltageEmergency()
    {
        return voltageEmergency;
    }

    private static native void resetSign( boolean sign0, boolean sign1 );
    private static native void setSignPower( boolean sign0, boolean sign1 );
}
