/*
 * Mirrors one sign port's traffic to TCP debug clients: each of the two instances, one per serial
 * port, runs a thread that listens on two ports, 5100 + 2 × serial port for the controller side
 * and the next one for the panel side. Logging calls build a small frame only while the matching
 * channel is connected and add it to a byte-bounded queue; the thread waits for a connection,
 * takes frames in order, strips the leading destination byte and writes the rest to that channel.
 * When no channel is left after a send, the queue is emptied and the message index restarts at 0.
 */
package com.seltanex.display;

import com.seltanex.info.Log;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialLinkTcpLogger extends Thread implements ConnectionListener
{
    private static final String    CLASS_LOG_ID = "TCPLOGGER";

    private final String        LOG_ID;

    /**
     * Slots 0 and 1 hold the loggers of serial ports 0 and 1, filled lazily by getInstance.
     */
    private static final SerialLinkTcpLogger[] instances = {null, null};

    private static final int    PORT_BASE = 5100;

    private final int        serialPort;

    /**
     * Byte limit for queued frames, counted with the destination byte included.
     */
    private final int        MESSAGE_QUEUE_SIZE = 20000;
    private final byte        DESTINATION_CONTROLLER = 1;
    private final byte        DESTINATION_PANEL = 2;

    public static final byte    MESSAGE_SERIAL_DATA = 0;
    public static final byte    MESSAGE_RESET = 1;
    public static final byte    MESSAGE_SIGN_POWER = 2;

    private volatile WritableByteChannel controllerChannel = null;
    private volatile WritableByteChannel panelChannel = null;

    private AtomicBoolean lastUseNewPacketEncoding = new AtomicBoolean();

    private AtomicInteger messageIndex = new AtomicInteger( 0 );

    class MessageQueue
    {
        private final LinkedBlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
        private final int maxBytes;
        /**
         * Sum of remaining() over the queued buffers; add checks it against maxBytes and take
         * subtracts from it.
         */
        private final AtomicInteger bytes = new AtomicInteger( 0 );

        public MessageQueue( int maxBytes )
        {
            this.maxBytes = maxBytes;
        }

        public synchronized boolean add( ByteBuffer b )
        {
            int bytesLeft = 0;
            bytesLeft = maxBytes - bytes.get();

            // if we fail to add a message...
            boolean ret = false;
            // With 19,995 of 20,000 bytes used, a 6-byte frame is refused while a 5-byte one still
            // fits.
            if (bytesLeft < b.remaining()) {
                Log.warn( LOG_ID, "Message queue full" );
                return false;
            }

            try {
                queue.add( b );
            } catch (Exception e) {
                Log.warn( LOG_ID, e );
                return false;
            }

            bytes.addAndGet( b.remaining() );
            return true;
        }

        public ByteBuffer take() throws InterruptedException
        {
            // take holds no monitor while it blocks, so add and clear are not held up by the
            // waiting thread.
            ByteBuffer b = queue.take();
            bytes.addAndGet( -b.remaining() );
            return b;
        }

        public synchronized void clear()
        {
            queue.clear();
            bytes.set( 0 );
        }
    }

    MessageQueue messageQueue = new MessageQueue( MESSAGE_QUEUE_SIZE );

    private SerialLinkTcpLogger( int serialPort )
    {
        super();
        this.serialPort = serialPort;

        LOG_ID = CLASS_LOG_ID + "[" + this.serialPort + "]";
    }


    /**
     * Synchronized so two callers can't create and start two threads for the same port.
     */
    public static synchronized SerialLinkTcpLogger getInstance( int port )
    {
        if( port < 0 || port > 1 ) throw new IllegalArgumentException( "Only two signs are currently supported." );
        if( instances[ port ] == null )
        {
            instances[ port ] = new SerialLinkTcpLogger( port );
            instances[ port ].start();
            return instances[ port ];
        }
        return instances[ port ];
    }


    @Override
    public void run()
    {
        // Runs once, first; listen blocks until the display controller exists.
        listen();

        while( true )
        {
            waitForConnection();
            ByteBuffer b;
            try {
                b = messageQueue.take();
            } catch( Exception e ) {
                Log.error( LOG_ID, e );
                continue;
            }

            // The destination byte is consumed here, so clients receive each frame from the
            // message index onward.
            byte dst = b.get();

            sendMessage( dst, b );
        }
    }


    private void listen()
    {
        // Polls once a second until DisplayController.dc is set, since the connection manager
        // comes from it.
        while( DisplayController.dc == null ) {
            try {
                Thread.sleep( 1000 );
            } catch ( Exception e ) {
                Log.error( LOG_ID, e );
            }
        }

        DirectConnectionManager connectionManager = DisplayController.dc.connectionManager;
        Log.info( LOG_ID, "Obtained the Connection Manager" );
        for( int i = 0; i < 2; i++ )
        {
            try {
                // Serial port 0 listens on 5100 and 5101, port 1 on 5102 and 5103; a failure on
                // one leaves the other listening.
                connectionManager.listen( this, PORT_BASE + (serialPort * 2) + i, false, null );
            } catch( Exception e ) {
                Log.error( LOG_ID, e );
            }
        }
    }


    @Override
    public synchronized void newConnection( ConnectionManagerConnection connect )
    {
        Log.info( LOG_ID, "New TCP debug connection from %s on port %d", connect.getHostName(), connect.port );
        OutputStream outputStream = connect.getOutputStream();

        // Even ports carry controller frames and odd ports panel frames, matching the pairs opened
        // in listen; a new connection replaces any earlier channel of the same kind.
        if( connect.port % 2 == 0 )
        {
            controllerChannel = Channels.newChannel( outputStream  );
            // notifyAll needs this monitor, which the synchronized method holds, and wakes the
            // thread parked in waitForConnection.
            notifyAll();
        }
        else
        {
            panelChannel = Channels.newChannel( outputStream );
            notifyAll();
        }
    }


    private synchronized void waitForConnection()
    {
        // Loops so a spurious wakeup waits again; after sendMessage drops both channels, the run
        // loop parks here again.
        while( panelChannel == null && controllerChannel == null ) {
            try {
                wait();
            } catch ( Exception e ) {
                Log.warn( LOG_ID, e );
            }
        }
    }


    private synchronized void sendMessage( byte dst, ByteBuffer b )
    {
        // Each destination bit is checked against its own live channel; a failed write drops that
        // channel, after which the log methods stop building frames for it.
        if( controllerChannel != null && (dst & DESTINATION_CONTROLLER) != 0 )
        {
            try {
                controllerChannel.write( b );
            } catch( Exception e ) {
                Log.error( LOG_ID, e );
                controllerChannel = null;
            }
        }
        if( panelChannel != null && (dst & DESTINATION_PANEL) != 0 )
        {
            try {
                panelChannel.write( b );
            } catch( Exception e ) {
                Log.error( LOG_ID, e );
                panelChannel = null;
            }
        }

        // With no channel left, queued frames have no reader, so they are discarded and numbering
        // restarts at 0 for the next client.
        if( controllerChannel == null && panelChannel == null )
        {
            Log.info( LOG_ID, "All connections closed" );
            messageQueue.clear();
            messageIndex.set(0);
        }
    }


    public void logSignPower( boolean on )
    {
        try {
            // Without a connected controller channel the event is not recorded at all.
            if( controllerChannel == null ) return;

            // Five bytes: destination, 2-byte index, type, and the power state as 1 or 0.
            ByteBuffer b = ByteBuffer.allocate( 5 );

            b.put((byte)DESTINATION_CONTROLLER);

            // The cast keeps the low 16 bits, so index 65,536 goes out as 0.
            b.putShort( (short)messageIndex.getAndIncrement() );

            b.put( MESSAGE_SIGN_POWER );

            b.put( (byte)(on ? 1 : 0) );

            b.flip();

            messageQueue.add( b );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }

    public void logReset()
    {
        try {
            if( controllerChannel == null ) return;

            // Four bytes: destination, 2-byte index and type, with no payload.
            ByteBuffer b = ByteBuffer.allocate( 4 );

            b.put((byte)DESTINATION_CONTROLLER);

            b.putShort( (short)messageIndex.getAndIncrement() );

            b.put( MESSAGE_RESET );

            b.flip();

            messageQueue.add( b );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }


    public void logPanelData( byte[] data, int offset, int length )
    {
        try {
            if( panelChannel == null ) return;

            // Six header bytes (destination, index, type, 2-byte length) precede the data, e.g. 10
            // data bytes make a 16-byte frame.
            ByteBuffer b = ByteBuffer.allocate( length + 6 );

            b.put((byte)DESTINATION_PANEL);

            b.putShort( (short)messageIndex.getAndIncrement() );

            b.put( MESSAGE_SERIAL_DATA );

            b.putShort( (short)length );

            b.put( data, offset, length );

            b.flip();

            // The result of add is ignored, so a frame refused by a full queue is gone after its
            // warning.
            messageQueue.add( b );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }


    public void logControllerData( byte[] data, int offset, int length )
    {
        try {
            if( controllerChannel == null ) return;

            ByteBuffer b = ByteBuffer.allocate( length + 6 );

            b.put((byte)DESTINATION_CONTROLLER);

            b.putShort( (short)messageIndex.getAndIncrement() );

            b.put( MESSAGE_SERIAL_DATA );

            b.putShort( (short)length );

            b.put( data, offset, length );

            b.flip();

            messageQueue.add( b );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }


    public void logPanelData( byte[] data )
    {
        try {
            // Covers the whole array; reading data.length here is inside this catch, so a null
            // array is logged rather than thrown.
            logPanelData( data, 0, data.length );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }


    public void logControllerData( byte[] data )
    {
        try {
            logControllerData( data, 0, data.length );
        } catch ( Exception | Error ex ) {
            Log.error( LOG_ID, ex );
        }
    }


}
