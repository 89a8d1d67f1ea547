package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.Connectable;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is our main packet director on the front end of our network connection.
 * It manages the reading and writing of packets on the various channels which
 * have been registered.
 * 
 * To manage a client or server connection, register a protocol (i.e, SecureProtocol)
 * with registerChannel(protocol instance). This will return a "channel number",
 * which you will want to store if you want a reference to your protocol.
 * 
 * Channels can be removed again with deregisterChannel.
 */
public class CarrierProtocol implements Reconnector
{
	private final static String LOG_ID = "CarrierProtocol";
	
	/** Capacity of each channel's read queue */
	private final static int READ_QUEUE_LENGTH = 1024;

	private volatile boolean running = true;

	private volatile Connection connection;
	private volatile OutputStream out;
	private volatile InputStream in;
	private final InputReader inputReader;

	private final HashMap<Integer, ArrayDeque<LowLevelCarrierPacket>> sendQueue = new HashMap<>();
	private int totalSendQueuePackets = 0;
	private final ArrayList<ArrayBlockingQueue<LowLevelCarrierPacket>> readQueue = new ArrayList<>();

	private final ConcurrentHashMap<Integer, DataConsumer> packetConsumers = new ConcurrentHashMap<>();
	
	private final Vector<Object> reconnectListeners = new Vector<>();
	private final Vector<CarrierConnection> connections = new Vector<>();

	private MsgLoginResponse loginResponse;
	/** ID 0 */
	private CarrierControlProtocol controlChannel;

	/**
	 * Notified when the connection shuts down.
	 */
	private DisconnectListener disconnectListener;

	/** 
	 * If true, this side allocates even numbered channels, otherwise odd numbered ones.
	 * The two peers must use opposite settings so that they never allocate the same channel.
	 */
	private boolean allocateEvenChannelNumbers = false;
	
	public CarrierProtocol()
	{
		inputReader = new InputReader();
	}
	
	public CarrierProtocol(DisconnectListener l)
	{
		inputReader = new InputReader();
		this.disconnectListener = l;
	}
	
	/**
	 * Connect this carrier protocol to the other party.
	 * @param c the connection.
	 * @param originator true if the caller originated (initiated) the connection, false otherwise.
	 *                   This is used to make sure that the two peers in the connection don't
	 *                   both allocate the same channel. We need this since the two peers create
	 *                   channels independently of one another.
	 */
	public void connect(Connection c, boolean originator)
	{
		Log.info(LOG_ID, "Connecting to %s", loggingTag);
		
		connection = c;
		
		// Failing to set TCP no-delay is logged but does not stop the connection.
		try { c.setTcpNoDelay(true); } catch (Exception ex) { Log.error(LOG_ID, loggingTag, ex); }
		
		// 256 KiB buffer. The sender loop flushes once per batch, not once per packet.
		out = new BufferedOutputStream(connection.getOutputStream(), 262144);
		in = connection.getInputStream();
		
		// Reset so the carrier can run again after a previous dispose or disconnect.
		running = true;
		allocateEvenChannelNumbers = originator;
	}
	
	public boolean connected()
	{
		return connection != null && !connection.isClosed();
	}
	
	public void disconnect() throws IOException
	{
		Log.info(LOG_ID, "%s: disconnect()", loggingTag);
		
		// Iterates over a copy because connections may change during close.
		for(CarrierConnection connection : new ArrayList<CarrierConnection>(connections)) {
			try { 
				connection.close(); 
			} catch (Exception | Error ex) { 
				Log.warn(LOG_ID, loggingTag, ex); 
			}
		}
		
		if(connection != null) connection.close();
		connections.clear();
	}
	
	public void dispose()
	{
		Log.info(LOG_ID, "%s: dispose()", loggingTag);
		
		try {
			// Cleared before disconnect so the sender and readers see the stop when they wake.
			running = false;
			disconnect();
			
			// Wakes the sender thread waiting on sendQueue so it can exit.
			synchronized(sendQueue) {sendQueue.notifyAll();}
			
			sendQueue.clear();
			readQueue.clear();
		} catch (Exception | Error ex) { Log.warn(LOG_ID, loggingTag, ex); }
	}
	
	public void start()
	{
		//start the main sending loop
		new Thread() {
			public void run()
			{
				this.setName("CarrierProtocol-" + loggingTag);
				CarrierProtocol.this.run();
			}
		}.start();
	}
	
	/**
	 * Set a tag which will be displayed in front of all logging messages.
	 * This can be useful for debugging purposes.
	 * @param tag the tag.
	 */
	public void setLoggingTag(String tag)
	{
		loggingTag = tag;
		if(controlChannel != null) controlChannel.setLoggingTag(tag);
	}

	/** 
	 * Authenticate the connection using the credentials provided.
	 */
	public MsgLoginResponse authenticate(String organization, String username, String password, String softwareVersion, boolean smartzone, InputStream in, OutputStream out)
	{
		try {
			Gson gson = new Gson();

			MsgLogin msg = new MsgLogin();
			msg.organization = organization;
			msg.username = username;
			msg.password = password;
			msg.version = softwareVersion;
			msg.smartzone = smartzone;
			FileUtils.writeLongUTF(out, gson.toJson(msg));

			String s;
			s = FileUtils.readLongUTF(in);
			loginResponse = gson.fromJson(s, MsgLoginResponse.class);
			return loginResponse;
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, "Error connecting to " + organization + ": ", ex);
		}
		return null;
	}
	
	/**
	 * Register a protocol (generally SecureProtocol) in the read map and create a CarrierConnection 
	 * for it, then connect the protocol to it.
	 * @return the channel number allocated to the protocol.
	 */
	public int registerChannel(SecureProtocol p)
	{
		int channel = -1;
		
		synchronized(readQueue) {
			// Even-numbered allocators start at 2, never 0, because channel 0 is the control
			// channel. Stepping by 2 keeps this side's numbers at one parity and the peer's at the
			// other. A slot is reused only if it has no read queue and no DataConsumer.
			for(int i = allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+= 2)
			{
				if(readQueue.get(i) == null && !packetConsumers.containsKey(i))
				{
					channel = i;
					break;
				}
			}
			
			if(channel != -1) {
				readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
			} else {
				channel = readQueue.size();
				//make sure we've got an allocation with the right polarity
				if(allocateEvenChannelNumbers && (channel & 1) == 1) channel++;
				if(!allocateEvenChannelNumbers && (channel & 1) == 0) channel++;

				while(readQueue.size() <= channel) readQueue.add(null);
				readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
			}
		}
		
		if(debug) Log.info(LOG_ID, "registered channel %d", channel);
		
		CarrierConnection c = new CarrierConnection(channel);
		connections.add(c);
		p.connect(c, c.getInputStream(), c.getOutputStream(), -1, false);

		return channel;
	}

	/**
	 * Register a DataConsumer on a newly allocated channel.
	 * @return	The new channel number registered.
	 */
	public int registerChannel(DataConsumer c)
	{
		int channel = -1;

		synchronized(readQueue) {
			for(int i = allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+= 2) {
				if(readQueue.get(i) == null && !packetConsumers.containsKey(i)) {
					channel = i;
					break;
				}
			}
			if(channel == -1) {
				channel = readQueue.size();
				//make sure we've got an allocation with the right polarity
				if(allocateEvenChannelNumbers && (channel & 1) == 1) channel++;
				if(!allocateEvenChannelNumbers && (channel & 1) == 0) channel++;

				while(readQueue.size() <= channel) readQueue.add(null);
			}
			// A DataConsumer channel gets no read queue. Its slot stays null, and incoming packets
			// go straight to the consumer.
			packetConsumers.put(channel, c);
		}
		c.setOutput(getChannelOutputStream(channel));
		if(debug) Log.info(LOG_ID, "Registered DataConsumer to channel %d", channel);
		return channel;
		
	}
	
	/**
	 * Register a protocol into the read map and create a CarrierConnection for it, then connect it.
	 * @return true if we succeeded.
	 */
	public boolean registerChannel(Connectable p, int channel)
	{
		synchronized(readQueue) {
			// Fails only if the slot already has a read queue. Otherwise readQueue is padded with
			// nulls up to the requested channel.
			if(channel < readQueue.size() && readQueue.get(channel) != null)
			{
				Log.error(LOG_ID, "Unable to allocate channel "+channel+" readQueue.size() == "+readQueue.size());
				return false;
			}
			
			for(int i = readQueue.size(); i <= channel; i++) readQueue.add(null);
			
			readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
		}
		CarrierConnection c = new CarrierConnection(channel);
		connections.add(c);
		p.connect(c, c.getInputStream(), c.getOutputStream());

		
		return true;
	}

	public boolean registerChannel(DataConsumer c, int channel)
	{
		synchronized(packetConsumers) {
			if(packetConsumers.containsKey(channel))
				return false;
			
			packetConsumers.put(channel, c);
		}

		synchronized(readQueue) {
			// Padding makes the index valid, so the allocation loops see this channel and skip it
			// through packetConsumers.
			for(int i = readQueue.size(); i <= channel; i++)
				readQueue.add(null);
		}

		c.setOutput(getChannelOutputStream(channel));
		
		Log.info(LOG_ID, "registered data consumer to channel %d", channel);
		return true;
	}
	
	/**
	 * Remove a channel's read queue. If close is true, also tell the other side it's disconnected
	 * and close the channel's connection.
	 */
	public void deregisterChannel(int channel, boolean close)
	{
		// With close false, only the read queue slot is cleared. The peer is not told, and no
		// connection is closed.
		if(close)
		{
			ArrayBlockingQueue<LowLevelCarrierPacket> queue;
			synchronized(readQueue){
				if(channel >= readQueue.size())
				{
					Log.error(LOG_ID, "%s deregisterChannel(%d, %b) is for a channel which doesn't exist (highest channel is %d)", loggingTag, channel, close, readQueue.size());
					return;
				}
				queue = readQueue.get(channel);
			}
			if(queue != null)
			{
				//now get the Connection associated with this channel
				Connection conn = null;
				synchronized(connections) {
					for(CarrierConnection c : connections)
					{
						if(c.queue == queue)
						{
							conn = c;
							break;
						}
					}
				}
				
				//send a control message to the other side on the control channel
				CarrierDeregisterChannel msg = new CarrierDeregisterChannel();
				msg.channelID = channel;
				try {
					// The peer is told through the control channel before the local connection is
					// closed. A failure to send is only logged.
					controlChannel.send(msg);
				} catch(Exception ex) {
					Log.warn(LOG_ID, ex);
				}
				
				if(conn != null)
				{
					conn.close();
					connections.remove(conn);
				}
			}
		}
		synchronized(readQueue){
			readQueue.set(channel, null);
		}
	}
	
	/** Sets up the control channel protocol for this connection and connects it. Channel 0 is reserved for 
	 * the control channel on both sides of the connection.
	 */
	public void setControlChannel(CarrierControlProtocol p) throws IOException
	{
		synchronized(readQueue)
		{
			// Channel 0 is created or replaced before CarrierConnection(0) is built, because its
			// constructor reads this slot.
			if(readQueue.size() == 0)
				readQueue.add(new ArrayBlockingQueue<>(READ_QUEUE_LENGTH));
			else
				readQueue.set(0, new ArrayBlockingQueue<>(READ_QUEUE_LENGTH));
		}
		
		CarrierConnection c = new CarrierConnection(0);
		connections.add(c);
		p.connect(c);
		controlChannel = p;
		controlChannel.setLoggingTag(loggingTag);
	}
	
	public CarrierControlProtocol getControlChannel()
	{
		return controlChannel;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Send data on the given channel.
	 */
	public void send(int channel, byte[] data, int offset, int length) throws IOException
	{
		// Over 1 MiB only logs, with a stack trace of the caller. Over 512 MiB (536870912 bytes)
		// the send is refused.
		if(length > 1024 * 1024) {
			Log.warn(LOG_ID, "%s.CarrierProtocol.send: Very large send of %.1fMB.", loggingTag, length / (1024.0 * 1024.0));
			try { throw new Exception(); } catch(Exception ex) {
				Log.warn(LOG_ID, "call trace on large send: ", ex);
				if(length > (1024*1024*512)) {
					Log.error(LOG_ID, "%s Unreasonably large send, aborting.", loggingTag);
					throw new IOException("Data transfer of " + length + " bytes exceeds maximum send size.");
				}
			}
		}

		int total = length;
		int consumed = 0;

		synchronized(sendQueue) {
			ArrayDeque<LowLevelCarrierPacket> queue = sendQueue.get(channel);
			if(queue == null) {
				queue = new ArrayDeque<>();
				sendQueue.put(channel, queue);
			}
			//try to merge
			synchronized(queue) {
				Log.trace(LOG_ID, "%s send queue size %d", loggingTag, queue.size());
				// A channel queue over 32768 packets is refused. The sender is woken first so
				// whatever is already queued still goes out.
				if(queue.size() > 32768) {
					Log.error(LOG_ID, "%s too many objects in the send queue for channel %d. aborting.", loggingTag, channel);
					sendQueue.notifyAll(); // just in case there was stuff to send, let the thread continue.
					throw new IOException("Send queue is full");
				}
				
				if(!queue.isEmpty()) {
					LowLevelCarrierPacket packet = queue.getLast();
					// merge() returns how many leading bytes it appended to the last queued
					// packet. Only the rest becomes new packets, so small writes share one packet.
					consumed = packet.merge(data, offset, length);
				}
				
				while(consumed < total) {
					LowLevelCarrierPacket packet = new LowLevelCarrierPacket(channel, data, offset + consumed, total - consumed);
					queue.add(packet);
					// Advance by what the packet actually took, which may be less than the bytes
					// remaining, so one large send can become several packets.
					consumed += packet.data.length;
					totalSendQueuePackets++;
				}
			}
			sendQueue.notifyAll();
		}
	}

	private int getTotalSendQueuePackets()
	{
		synchronized(sendQueue){
			return totalSendQueuePackets;
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	final private Object accumulationDelayLock = new Object();
	
	/**
	 * Main sender method. Takes packets from the send queue and sends them over the main network connection.
	 */
	public void run()
	{
		//start the input reading thread
		inputReader.start();

		while(running) {
			try {
				synchronized(sendQueue) {
					while(running && sendQueue.isEmpty()) try { 
						Log.trace(LOG_ID, "run sendQueue.wait sendQueue.size %d", sendQueue.size());
						// The timeout makes the loop recheck running at least once a minute even
						// if no notify arrives.
						sendQueue.wait(60000); // wait for something to appear in the sendQueue, waking up at least once a minute.
					} catch(Exception ex) {Log.error(LOG_ID, loggingTag, ex);}
				}

				if(running) {
					Log.trace(LOG_ID, "Sleep for 20ms to give writers a chance to queue up their data");
					try {
						for(int i = 0; i < 1; i++) {
  							// Runs once. If fewer than 2 packets are queued it waits 1 ms, so
  							// concurrent writers can add to the batch before it is flushed.
  							if(getTotalSendQueuePackets() < 2) {
  								synchronized(accumulationDelayLock) {
  									accumulationDelayLock.wait(1); // we have this to give the threads trying to send to the carrier enough time to pass their data in.
  								}
  							}
  						}
					} catch  (Exception ex) {Log.error(LOG_ID, loggingTag, ex);}
					ArrayList<LowLevelCarrierPacket> to_send = new ArrayList<>(128);
					// Swap the whole backlog out under the lock and write it after releasing the
					// lock, so senders are not blocked while the socket writes. Each channel keeps
					// its order, but the order between channels follows HashMap iteration.
					synchronized(sendQueue){
						for(ArrayDeque<LowLevelCarrierPacket> queue : sendQueue.values())
						{
							synchronized(queue) {
								to_send.addAll(queue);
							}
						}
						this.sendQueue.clear();
						// This counts only packets created in send(). Merged bytes do not raise
						// it.
						this.totalSendQueuePackets = 0;
					}
				
					for(LowLevelCarrierPacket packet : to_send)
						packet.write(out);
				
					out.flush();
				}
			} catch(SocketException ex) {
				running = false;
				Log.warn(LOG_ID, loggingTag, ex);
				break;
			} catch (Exception | Error ex) {
				running = false;
				Log.warn(LOG_ID, loggingTag, ex);
				break;
			}
		}

		Log.info(LOG_ID, "%s: Shutting down, resetting everything in case of reconnect.", loggingTag);
		
		// Closing every channel connection wakes blocked readers with EOFException. Iterating over
		// a copy avoids concurrent modification of connections.
		for(CarrierConnection c : new ArrayList<>(connections)) {
			c.close();
		}
		
		synchronized(readQueue){
			readQueue.clear();
		}

		// Listeners hear about the close only after every channel has been closed and its read
		// queue dropped.
		if(disconnectListener != null) disconnectListener.connectionClosed(null);

		try {
			connection.close();
		} catch(Error | Exception ex){}
		
		connection = null;
	}

	/////////////////////////////////////////////////////////////////////////////

	public OutputStream getChannelOutputStream(int channel){ return new ChannelOut(channel); }
	
	private class ChannelOut extends OutputStream
	{
		final int channel;
		final byte[] copyBuffer = new byte[1];

		public ChannelOut(int channel)
		{
			this.channel = channel;
		}

		@Override
		public void close()
		{
			// Closing a channel stream must not close the shared carrier, so this only logs and
			// dumps the stack.
			Log.error(LOG_ID, "CarrierProtocol.ChannelOut.close() called!!!!!");
			Thread.dumpStack();
		}
		
		@Override public void write(int val) throws IOException
		{
			copyBuffer[0] = (byte)val;
			CarrierProtocol.this.send(channel, copyBuffer, 0, 1);
		}
		
		@Override public void write(byte[] data) throws IOException
		{
			CarrierProtocol.this.send(channel, data, 0, data.length);
		}
		
		@Override public void write(byte[] data, int offset, int length) throws IOException
		{
			CarrierProtocol.this.send(channel, data, offset, length);
		}
	}

	/////////////////////////////////////////////////////////////////////////////

	private class CarrierConnection extends Connection
	{
		public int channel;
		public ArrayBlockingQueue<LowLevelCarrierPacket> queue;
		In in = new In();
		Out out = new Out();
		boolean closed = false;
				
		public String getHostName(){ return null; }
		public OutputStream getOutputStream(){ return out; }
		public InputStream getInputStream(){ return in; }
		public int getChannel() { return channel; }

		private class Out extends OutputStream
		{
			final byte[] copyBuffer = new byte[1];
			volatile boolean pauseWriting = false;
			
			@Override
			public void write(int val) throws IOException
			{
				copyBuffer[0] = (byte)val;
				CarrierProtocol.this.send(channel, copyBuffer, 0, 1);
			}

			@Override
			public void write(byte[] data) throws IOException
			{
				CarrierProtocol.this.send(channel, data, 0, data.length);
			}

			@Override
			public void write(byte[] data, int offset, int length) throws IOException
			{
				CarrierProtocol.this.send(channel, data, offset, length);
			}

			@Override
			public void close()
			{
				CarrierConnection.this.close();
			}
			
			private void waitUntilClear()
			{
				synchronized(this){
					while(pauseWriting){
						try { 
							this.wait(1000); 
						} catch (Exception ex) {
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
		}
		
		private class In extends InputStream
		{
			byte[] buffer;
			int consumed;

			@Override
			public int read() throws IOException
			{
				fillBuffer();
				// Masked to 0..255 as InputStream requires.
				return buffer[consumed++] & 0xFF;
			}
		
			@Override
			public int read(byte[] b) throws IOException
			{
				int offset = 0;
				int length = b.length;
				fillBuffer();
				int read_len;
				synchronized(this) {
					// A read never spans packets. It returns at most what is left of the current
					// packet, even if b has more room.
					read_len = Math.min(buffer.length - consumed, length);
					System.arraycopy(buffer, consumed, b, offset, read_len);
					consumed += read_len;
				}
				return read_len;
			}
		
			@Override
			public int read(byte[] b, int offset, int length) throws IOException
			{
				fillBuffer();
				int read_len;
				synchronized(this) {
					read_len = Math.min(buffer.length - consumed, length);
					System.arraycopy(buffer, consumed, b, offset, read_len);
					consumed += read_len;
				}
				return read_len;
			}
		
			@Override
			public boolean markSupported()
			{
				return false;
			}
		
			private final void fillBuffer() throws EOFException
			{
				if(this.buffer == null || consumed >= buffer.length) {
					
					// Records the reading thread for the queue-full diagnostics in InputReader.
					// Threads are removed only when the stream ends.
					synchronized(readingThreads)
					{
						HashSet<Thread> set = readingThreads.get(channel);
						if(set == null) {
							set = new HashSet<>();
							readingThreads.put(channel, set);
						}
						set.add(Thread.currentThread());
					}
					
					LowLevelCarrierPacket packet;
					synchronized(queue) {
						// Blocks until a packet arrives, this connection is closed, or the carrier
						// stops. close() and the sender's shutdown both call close(), which
						// notifies this queue.
						while(queue.isEmpty() && running && !closed)
							try { queue.wait(); } catch(Exception ex) {Log.error(LOG_ID, ex);}

						if(closed || !running) {
							synchronized(readingThreads)
							{
								HashSet<Thread> set = readingThreads.get(channel);
								if(set != null) {
									set.remove(Thread.currentThread());
								}
							}
							// End of stream is signalled by EOFException. read() never returns -1.
							throw new EOFException();
						}

						packet = queue.remove();
					}
					buffer = packet.data;
					consumed = 0;
				}
			}

			@Override
			public void close() throws IOException
			{
				CarrierConnection.this.close();
			}
		}

		public boolean isOtherSideLocal() { return false; }

		
		public CarrierConnection(int channel)
		{
			super(false);
			this.channel = channel;
			
			synchronized(readQueue){
				// The queue is captured once here. The slot must be filled before construction,
				// and a later replacement in readQueue is not seen. deregisterChannel finds this
				// connection by comparing this reference.
				queue = readQueue.get(channel);
			}
		}

		public boolean isClosed() {
			// A channel also counts as closed once the underlying network connection is closed.
			return closed || connection.isClosed();
		}

		public void close()
		{
			// Marks the channel closed and wakes readers. The connection stays in connections
			// until it is deregistered or the carrier shuts down.
			closed = true;
			synchronized(queue){
				queue.notifyAll(); //wake up any readers waiting for data
			}
		}
		
		public void setChannel(int chan) {
			channel = chan;
		}
		
		@Override public void setSoTimeout(int timeout){}
		@Override public void clearSoTimeout() {}
		@Override public void setTcpNoDelay(boolean on) {}
	}

	/**
	 * Continuously reads packets off the input stream and puts them into the appropriate queue
	 */
	private class InputReader implements Runnable
	{
		public void start()
		{
			Thread t = new Thread(this);
			t.setName("CarrierProtocolInput-" + loggingTag);
			t.start();
		}

		public void run() 
		{
			HashSet<Integer> loggedNoChannelForPacket = null;
			
			while(running) {
				LowLevelCarrierPacket p;

				try {
					p = new LowLevelCarrierPacket(in);

					// DataConsumers take priority over read queues. consumeData runs on this
					// reader thread, so a slow consumer stalls every channel.
					DataConsumer data_consumer = packetConsumers.get(p.channel);
					if(data_consumer != null) {
						if(debug) Log.info(LOG_ID, "packet for data consumer on channel %d", p.channel);
						data_consumer.consumeData(p.data);
						continue;
					}

					synchronized(readQueue){
						// Out-of-range channel numbers are logged and the packet is dropped. The
						// reader keeps running.
						if(p.channel < 0 || p.channel >= readQueue.size()) {
							warn("Invalid channel: %d (readQueue.size() == %d)", p.channel, readQueue.size());
							continue;
						}
						ArrayBlockingQueue<LowLevelCarrierPacket> queue = readQueue.get(p.channel);
						if(queue != null)
						{
							synchronized(queue)
							{
								synchronized(System.out) {
									if(debugPackets && !(p.channel == 0 && p.data.length == 7)) 
										Log.info(LOG_ID, "<<< Added a packet to the read queue for channel " + p.channel + " of length " + p.data.length);
								}
								try {
									// ArrayBlockingQueue.add throws IllegalStateException once
									// READ_QUEUE_LENGTH (1024) packets are waiting. The channel is
									// then torn down rather than blocking the reader for all
									// channels.
									queue.add(p);
									// notify wakes one waiting reader for each added packet.
									queue.notify();
								} catch(IllegalStateException ex)
								{
									Log.error(LOG_ID, "Unable to add a packet (length %d) to the read queue on channel %s: %s", p.data.length, p.channel, ex);
									if(p.data.length > 0) {
										Log.error(LOG_ID, "    SecureProtocol channel %d", p.data[0]);
									}
									
									Log.error(LOG_ID, "Reading threads:\n=====================================================================");
									// Dumps the stacks of threads that fillBuffer recorded as
									// reading this channel, to show why the queue was not drained.
									synchronized(readingThreads) {
										HashSet<Thread> set = readingThreads.get(p.channel);
										if(set != null) {
											for(Thread t : set) {
												if(t.isAlive())
													Log.error(LOG_ID, "Thread "+t.getId() +":\n" + Utilities.formatStackTrace(t.getStackTrace()));
												else
													Log.error(LOG_ID, "Thread "+t.getId() +": dead.\n");
											}
										}
										
									}
									Log.error(LOG_ID, "=====================================================================");
									Log.error(LOG_ID, "Please note that normally when we can't add a packet, it's because there's some loop in the ServerPoolServer / SolarNetCollaborator which are bombarding each other with traffic.");

									deregisterChannel(p.channel, true);
								} catch(Exception ex) {
									Log.error(LOG_ID, "Error adding packet to read queue on channel " + p.channel + ": " + Arrays.toString(p.data));
									Log.error(LOG_ID, ex);
									deregisterChannel(p.channel, true);
								}
								
							}
						} else {
							// Logs only once per channel, so a peer that keeps sending to an
							// unregistered channel does not flood the log.
							if(loggedNoChannelForPacket == null)
								loggedNoChannelForPacket = new HashSet<>();
							
							if(!loggedNoChannelForPacket.contains(p.channel)) {
								loggedNoChannelForPacket.add(p.channel);
								Log.error(LOG_ID, "%s: Got a packet for channel %d but there's no read queue for it!!!", loggingTag, p.channel);
							}
						}
					}
				} catch (EOFException ex) {
					running = false;
					if(debug)
						Log.warn(LOG_ID, loggingTag, ex);
					else
						Log.info(LOG_ID, "%s: EOF, shutting down connection.", loggingTag);
					break;
				} catch (SocketException ex) {
					running = false;
					// Connection resets are logged at info level unless debug is on. Any other
					// socket error is a warning.
					if(debug || !ex.getMessage().contains("Connection reset")) {
						Log.warn(LOG_ID, loggingTag, ex);
					} else {
						Log.info(LOG_ID, "%s: connection reset, shutting down connection. (%s)", loggingTag, ex.getLocalizedMessage());
					}
					
					break;
				} catch (IOException ex) {
					running = false;
					if(debug)
						Log.warn(LOG_ID, loggingTag, ex);
					else
						Log.info(LOG_ID, "%s: IOException (%s), shutting down connection.", loggingTag, ex.getLocalizedMessage());
					
					break;
				} catch (Exception | Error ex) {
					running = false;
					Log.warn(LOG_ID, loggingTag, ex);
					break;
				}
			}

			// The sender may be waiting on sendQueue. Waking it lets it see running == false and
			// run its shutdown.
			synchronized(sendQueue) {sendQueue.notify();} //Wake up the sender thread, since it should shutdown.
		}
	}
	
	final HashMap<Integer, HashSet<Thread>> readingThreads = new HashMap<>();
	public boolean debugPackets = false;
	
	@Override 
	public void reconnectDesired(Object restartLock)
	{
		// This only records the lock. Nothing here reads reconnectListeners.
		reconnectListeners.add(restartLock);
	}
	
	/** 
	 * Log objectionable conduct. This is a shortcut for Log.warn(LOG_ID, format, objs),
	 * prefixed with the logging tag.
	 */
	private void warn(String format, Object ... objs)
	{ Log.warn(LOG_ID, loggingTag + ": " + format, objs); }
	
	/** A tag we'll use to identify objects logged by this carrier protocol instance. Generally used for debugging purposes. */
	private volatile String loggingTag = "";
	private volatile boolean debug = false;
	public void setDebug(boolean on) { this.debug = on; }
}
