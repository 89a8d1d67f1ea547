package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
- - - UDP Message Structure - - -

Message ID
	- 1 byte
	- purpose: matching acks to messages
	- value: numeric

Timestamp
	- 8 bytes (Epoch millis)

Direction
	- 1 byte
	- purpose: input or output

Value
	- 1 byte
	- purpose: holds the actual value for the bit, 1 or 0.

Name Length
	- 1 byte
	- purpose: length of the 'name' field (unsigned byte, max 255)

Name
	- X bytes
	- purpose: descriptive ID for the physical pin

Filename Length
	- 1 byte
	- purpose: length of file field (unsigned byte, max 255)

Filename
	- X bytes
*/
public class DigitalPinLogger extends Thread {


	/**
	 * Polled only when ensureThreadIsRunning constructs the thread. When it exists, the socket is
	 * bound to the fixed local address on DIGITAL_PIN_LOGGER_PORT rather than to all interfaces.
	 */
	private final static File                   BIND_ETHERNET_FILE = InformationDaemon.deviceFile( "/etc/smartzone/bind_ethernet" );
	/** Setting: the local address bound when BIND_ETHERNET_FILE exists (default 1.1.1.1). */
	public final static String                  BIND_ADDRESS_PROPERTY = "seltanex.pinLoggerBindAddress";
	private final static int                    DIGITAL_PIN_LOGGER_PORT = 22296;
	private final static String                 LOG_ID = "DIGITAL_PIN_LOGGER";
	private static boolean                      isEnabled = "on".equals( InformationDaemon.getConfiguration( "Digital Pin Logging" ));
	private static volatile DigitalPinLogger    thread = null;
	private static DatagramSocket               socket;
	private static final ArrayList<InetAddress> serverAddresses = new ArrayList<InetAddress>();
	private static int                          currentServer = 0;
	private static int                          maxRetries = 0;
	/**
	 * Truncated to a byte when used, so ids repeat every 256 messages. A later message with the
	 * same id replaces the older entry in unackedLogs.
	 */
	private static final AtomicInteger          nextMessageId = new AtomicInteger();
	private static Map<String, Boolean>         pinValues = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Holds at most MAX_UNSENT_LOGS messages between log() and the sender thread. Past that, a
	 * change is still written to disk but is not sent.
	 */
	private static Queue<DigitalPinLogMessage>  unsentLogs = new ConcurrentLinkedQueue<DigitalPinLogMessage>();
	private static final int                    MAX_UNSENT_LOGS = 16;
	private static class UnackedLogMessage extends DigitalPinLogMessage {
		public int retries = 0;
		public UnackedLogMessage( DigitalPinLogMessage m ) {
			super( m );
		};
	}
	/**
	 * Keyed by the byte id widened to int, so keys run from -128 to 127. Only the logger thread
	 * reads or writes it.
	 */
	private static Map<Integer, UnackedLogMessage> unackedLogs = new HashMap<Integer, UnackedLogMessage>();

	/** How long we'll wait for an ack before declaring that the server is
	 * unresponsive and needs to be changed.
	 */
	private static final long                   ackTimeout = TimeUnit.SECONDS.toNanos( 1 );



	/**
	 * Appends one CSV line per pin change. Once the current file is older than rotationPeriod, it
	 * becomes the single backup file.
	 */
	private static class LogFile {

		// We log to two files, here.
		private static File    currentLogFile = InformationDaemon.deviceFile( "/var/log/smartzone/gpio.log" );
		private static File    previousLogFile = InformationDaemon.deviceFile( "/var/log/smartzone/gpio.log.1" );
		
		/** Creation time of the current log file, in epoch millis.
		 * If the file has existed since before the server started running, we can determine
		 * what this time is by reading it from the file contents.
		 * Otherwise we expect it to be set upon the first log entry.
		 */
		private static Long    creationTime = null;

		// Rotation period based on file lifetime: 90 days.
		private static final long     rotationPeriod = TimeUnit.DAYS.toMillis( 90 );

		/** Synchronized because it depends on the state of mutable static variables.
		 */
		public synchronized static void writeToDisk( DigitalPinLogMessage message ) {
			try {
				rotateLogIfNecessary();

				// The fields are timestamp, name, file, direction, value. The timestamp must stay
				// first because rotateLogIfNecessary parses the first field of the first line as
				// the file's creation time.
				String line = String.format( "%s,%s,%s,%s,%s\n", message.timestamp, message.name, message.file, message.direction, message.value );

				// The first entry of a new log file sets its creation time.
				if (creationTime == null) {
					creationTime = message.timestamp;
				}

				FileUtils.appendToFile( currentLogFile, line );

			} catch (Exception | Error ex) {
				Log.error( LOG_ID, ex );
			}
		}




		private static void rotateLogIfNecessary() throws IOException {

			// The current log file doesn't exist. Let's wait until there's something to consider rotating.
			if (!currentLogFile.exists()) {
				return;
			}

			if (creationTime == null) {
				// The current log exists but no log entries have been written yet in this lifetime.
				// See if we can read the creation time from it.
				try {
					String line = FileUtils.slurpFirstLine( currentLogFile );
					// If the first line is missing or not a number, creationTime stays null and
					// the file is rotated just below.
					creationTime = Long.parseLong( line.split( "," )[0] );
				} catch (Exception | Error ex) {
					Log.error( LOG_ID, ex );
				}
			}

			long now = System.currentTimeMillis();
			long rotationThreshold = now - rotationPeriod; // we'll rotate the log for anything older than this.
			// A null creationTime here means it could not be read, so the file is rotated. The
			// rename replaces the only backup, and the next write sets creationTime from its own
			// timestamp.
			if (creationTime == null || creationTime < rotationThreshold) {
				creationTime = null;
				Log.info( LOG_ID, "Rotating log" );
				previousLogFile.delete();
				currentLogFile.renameTo( previousLogFile );
			}

		 }

	}


	///////////////////////////////////////////////////////////////////////////

	/** Non-blocking.
	 */
	public static void ensureThreadIsRunning() {
		// thread is assigned only if the constructor returns, so after a failure, for example no
		// servers, a later call tries again.
		if (thread == null) {
			try {
				thread = new DigitalPinLogger();
				thread.start();
			} catch (Exception | Error ex) {
				Log.error( LOG_ID, ex );
			}
		}
	}




	private DigitalPinLogger() throws UnknownHostException, SocketException, IOException, IllegalArgumentException {
		super();
		InetAddress localhost = null;
		if (BIND_ETHERNET_FILE.exists()) {
			localhost = InetAddress.getByName( System.getProperty( BIND_ADDRESS_PROPERTY, "1.1.1.1" ) );
			socket = new DatagramSocket( DIGITAL_PIN_LOGGER_PORT, localhost );
		} else {
			socket = new DatagramSocket( DIGITAL_PIN_LOGGER_PORT );
		}
		try {
			// Expects one host per line. Blank lines are skipped, and one entry that does not resolve
			// aborts construction.
			BufferedReader in = new BufferedReader( new FileReader( InformationDaemon.deviceFile( "/etc/smartzone/servers" ) ) );
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println( "processing " + line );
				if (!"".equals( line )) {
					serverAddresses.add( InetAddress.getByName( line ) );
				}
			};
			if (serverAddresses.size() <= 0) {
				throw new IllegalArgumentException( "No servers" );
			}
		} catch (Exception | Error ex) {
			// Release the port and drop the hosts read so far, so a later construction attempt can
			// bind it again and does not add the same servers twice.
			serverAddresses.clear();
			socket.close();
			throw ex;
		}
		// The server changes before every resend round, so each message reaches every server at
		// least twice. E.g. 3 servers gives 7 retries, 8 sends in all.
		maxRetries = serverAddresses.size()*2 + 1;
	}



	/** Non-blocking. Puts the log into a queue and leaves it to be sent out in another thread.
	 */
	public static void log( String name, String file, byte direction, boolean value ) {
		try {
			if (!isEnabled) {
				return;
			}
			// The sender thread starts with the first log (and is tried again while it can't).
			ensureThreadIsRunning();

			// Only log when a pin's value changes.
			Boolean oldValue = pinValues.put( file, value );
			if (Boolean.valueOf( value ).equals( oldValue )) {
				return;
			}

			DigitalPinLogMessage logMessage = new DigitalPinLogMessage(
				System.currentTimeMillis(),
				(byte)nextMessageId.getAndIncrement(),
				name,
				file,
				direction,
				value
			);

			// Written before the queue check, so the change is recorded locally even when the send
			// queue is full.
			LogFile.writeToDisk( logMessage );

			if (unsentLogs.size() < MAX_UNSENT_LOGS) {
				unsentLogs.add( logMessage );
			} else {
				Log.warn( LOG_ID, "Unsent logs overflow" );
			}

		} catch (Exception | Error ex) {
			Log.error( LOG_ID, ex );
		}
	}




	@Override
	public void run() {
		// If anything is still unacked after the ack window, every pending message goes to the
		// next server, not only the late ones.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				sendUnsent();
				readAcks(); // wait up to the ack timeout before retrying
				if (!unackedLogs.isEmpty()) {
					nextServer();
					resendUnacked();
				}
			} catch (Exception | Error ex) {
				Log.error( LOG_ID, ex );
			}
		}
   }



	/** Empties the unsent message queue.
	 */
	private void sendUnsent() {
		while (true) {
			DigitalPinLogMessage logMessage = unsentLogs.poll();
			if (logMessage == null) {
				return;
			}
			Log.debug( LOG_ID, "Sending %d", logMessage.messageId );
			try {
				send( logMessage, socket, serverAddresses.get( currentServer ), DIGITAL_PIN_LOGGER_PORT );
			} catch (Exception | Error ex) {
				Log.error( LOG_ID, ex );
			}
			// Tracked even when the send threw, so a failed first send is covered by the resend
			// rounds.
			unackedLogs.put( (int)logMessage.messageId, new UnackedLogMessage( logMessage ) );
		}
	}




	/** Listens for acks and clears logs out of the unacked map
	 */
	private void readAcks() {
		long start = System.nanoTime();
		long elapsed;
		long remaining = ackTimeout;
		// Keeps listening for the whole ackTimeout even once all messages are acked, so one pass
		// of run() lasts about 1 s.
		while (remaining > 0) {
			readAck( remaining );
			elapsed = System.nanoTime() - start;
			remaining = ackTimeout - elapsed;
		}
	}





	private void readAck( long timeout ) {
		try {
			// An ack carries only the message id; any longer datagram is cut to its first byte.
			byte[] buffer = new byte[ 1 ];
			// A timeout of 0 would block indefinitely, so wait at least 1ms.
			socket.setSoTimeout( (int) Math.max( 1, TimeUnit.NANOSECONDS.toMillis( timeout ) ) );
			DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
			try {
				socket.receive( packet );
				byte messageId = ByteBuffer.wrap( packet.getData() ).get();
				Log.debug( LOG_ID, "Got ack for %d", messageId );
				UnackedLogMessage removed = unackedLogs.remove( (int)messageId );
				Log.debug( LOG_ID, "Removed %s", removed );
			} catch( SocketTimeoutException ex ) {
			}
		} catch (Exception | Error ex) {
			Log.error( LOG_ID, ex );
		}
   }



	/** Switch to the next server.
	 */
	private void nextServer() {
		currentServer = (currentServer + 1) % serverAddresses.size();
		Log.warn( LOG_ID, "Switching server to %s", serverAddresses.get( currentServer ) );
	}



	/** Resends all members of the unacked map, dropping those that have run out of retries.
	 */
	private void resendUnacked() {
		Iterator<Map.Entry<Integer, UnackedLogMessage>> it = unackedLogs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, UnackedLogMessage> entry = it.next();
			UnackedLogMessage logMessage = entry.getValue();
			// E.g. with maxRetries 7, a message is dropped in the round after its seventh resend.
			if (logMessage.retries >= maxRetries) {
				Log.debug( LOG_ID, "Expiring %d", logMessage.messageId );
				it.remove();
				continue;
			}
			Log.warn( LOG_ID, "Retrying %d", logMessage.messageId );
			logMessage.retries += 1;
			try {
				send( logMessage, socket, serverAddresses.get( currentServer ), DIGITAL_PIN_LOGGER_PORT );
			} catch (Exception | Error ex) {
				Log.error( LOG_ID, ex );
			}
		}
	}



	/**
	 * Reused for every send; only the logger thread calls send. The largest message is
	 * 1+8+1+1+1+255+1+255 = 523 bytes, which fits in 1024. ByteBuffer's default big-endian order
	 * puts the timestamp most significant byte first.
	 */
	ByteBuffer buffer = ByteBuffer.allocate( 1024 );


	private void send(
			DigitalPinLogMessage message,
			DatagramSocket socket,
			InetAddress address,
			int port ) throws IOException {

		buffer.clear();

		// messageId
		buffer.put( message.messageId );

		// timestamp (8 bytes)
		buffer.putLong( message.timestamp );

		// direction
		buffer.put( message.direction );

		// value
		buffer.put( (byte) (message.value ? 1 : 0) );

		// name - length (one byte)
		byte[] utf8 = message.name.getBytes( StandardCharsets.UTF_8 );
		// A length goes in one byte read as unsigned, so names over 255 UTF-8 bytes are cut to
		// 255. The value 255 is sent as 0xFF.
		int length = utf8.length > 255 ? 255 : utf8.length;
		buffer.put( (byte)length );

		// name - bytes
		buffer.put( utf8, 0, length );

		// file - length (one byte)
		utf8 = message.file.getBytes( StandardCharsets.UTF_8 );
		length = utf8.length > 255 ? 255 : utf8.length;
		buffer.put( (byte)length );

		// file - bytes
		buffer.put( utf8, 0, length );


		buffer.flip();

		// Sends only the bytes written, up to the limit, not the whole array.
		DatagramPacket packet = new DatagramPacket(
				buffer.array(),
				buffer.limit(),
				address,
				port );
		socket.send( packet );
	}





}
