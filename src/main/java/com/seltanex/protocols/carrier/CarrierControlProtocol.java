package com.seltanex.protocols.carrier;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.ControlMessageCodec;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.RemoteLogTransport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The carrier's control channel (channel 0): carrier control messages in both directions (see
 * ControlMessageCodec), each handed to every listener.
 *
 * It also pairs up the two ends of a data channel. The client registers its DataConsumer on a
 * channel it allocates and announces it with CarrierConnectToUnit; the server registers its own
 * DataConsumer on the announced channel and answers CarrierRegistrationSucceeded, or
 * CarrierChannelInUse if it can't.
 */
public class CarrierControlProtocol implements RemoteLogTransport
{
	private static final String LOG_ID = "CarrierControl";

	private static final String[] MESSAGE_PACKAGES = { "com.seltanex.protocols.carrier" };

	/** How long the client waits for the server to answer a channel registration. */
	private static final long REGISTRATION_TIMEOUT_MS = 15000;

	private final CarrierProtocol carrier;
	private final boolean server;
	private final CopyOnWriteArrayList<CarrierControlPacketHandler> listeners = new CopyOnWriteArrayList<>();

	private volatile DataInputStream in;
	private volatile OutputStream out;
	private volatile String loggingTag = "";

	private final Object registrationLock = new Object();
	/** Client: the server's answer for each announced channel. */
	private final HashMap<Integer, Boolean> registrationAnswers = new HashMap<>();
	/** Server: channels announced before a consumer was there to take them. */
	private final ArrayDeque<Integer> announcedChannels = new ArrayDeque<>();
	/** Server: consumers waiting for the client to announce their channel. */
	private final ArrayDeque<DataConsumer> pendingConsumers = new ArrayDeque<>();

	/**
	 * @param server true on the side that accepted the connection; it takes its data channels'
	 *               numbers from the other side's announcements
	 */
	public CarrierControlProtocol(CarrierProtocol carrier, boolean server)
	{
		this.carrier = carrier;
		this.server = server;
	}

	public void connect(Connection c)
	{
		in = new DataInputStream(c.getInputStream());
		out = c.getOutputStream();
	}

	/** Start reading control messages. */
	public void start()
	{
		Thread t = new Thread(this::run, "CarrierControl-" + loggingTag);
		t.setDaemon(true);
		t.start();
	}

	private void run()
	{
		while(true)
		{
			CarrierControlMessage msg;
			try
			{
				msg = ControlMessageCodec.decode(in, CarrierControlMessage.class, MESSAGE_PACKAGES, CarrierControlMessage::binaryBlob);
			}
			catch(EOFException ex)
			{
				Log.info(LOG_ID, "%s: control channel closed.", loggingTag);
				return;
			}
			catch(IOException ex)
			{
				Log.warn(LOG_ID, loggingTag, ex);
				return;
			}
			catch(RuntimeException ex)
			{
				// The message was read whole, so the next one can still be read.
				Log.error(LOG_ID, loggingTag, ex);
				continue;
			}
			if(msg != null) dispatch(msg);
		}
	}

	private void dispatch(CarrierControlMessage msg)
	{
		try
		{
			if(msg instanceof CarrierConnectToUnit && server)
				channelAnnounced(((CarrierConnectToUnit)msg).channelID);
			else if(msg instanceof CarrierRegistrationSucceeded)
				registrationAnswered(((CarrierRegistrationSucceeded)msg).channelID, true);
			else if(msg instanceof CarrierChannelInUse)
				registrationAnswered(((CarrierChannelInUse)msg).channelID, false);
			else if(msg instanceof CarrierDeregisterChannel)
				carrier.deregisterChannel(((CarrierDeregisterChannel)msg).channelID, false);
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, loggingTag, ex);
		}

		for(CarrierControlPacketHandler h : listeners)
		{
			try
			{
				msg.invoke(h);
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, loggingTag, ex);
			}
		}
	}

	public void setLoggingTag(String tag)
	{
		loggingTag = tag;
	}

	public void addListener(CarrierControlPacketHandler h)
	{
		listeners.addIfAbsent(h);
	}

	public void removeListener(CarrierControlPacketHandler h)
	{
		listeners.remove(h);
	}

	/** Send a message on the control channel. Each message is queued on the carrier whole. */
	public void send(CarrierControlMessage msg) throws IOException
	{
		byte[] data = ControlMessageCodec.encode(msg, msg.getBinaryBlob());
		OutputStream o = out;
		if(o == null || !carrier.connected()) throw new IOException("The control channel is not connected.");
		o.write(data);
	}

	/** Send one log line to the other side (MsgLogDebugInfo); lines logged while disconnected are dropped. */
	@Override
	public void sendRemoteLog(String log) throws IOException
	{
		if(!carrier.connected()) return;
		MsgLogDebugInfo msg = new MsgLogDebugInfo();
		msg.log = log;
		send(msg);
	}

	/**
	 * Give c a data channel shared with the other side. The client allocates the channel,
	 * announces it, and waits for the server's answer. The server attaches c to the next channel
	 * the client announces (at once if one was announced already).
	 * @return false if the channel could not be set up
	 */
	public boolean registerChannel(DataConsumer c)
	{
		if(server)
		{
			int channel;
			synchronized(registrationLock)
			{
				if(announcedChannels.isEmpty())
				{
					pendingConsumers.add(c);
					return true;
				}
				channel = announcedChannels.poll();
			}
			return attach(c, channel);
		}

		int channel = carrier.registerChannel(c);
		try
		{
			CarrierConnectToUnit msg = new CarrierConnectToUnit();
			msg.channelID = channel;
			send(msg);
			long deadline = System.currentTimeMillis() + REGISTRATION_TIMEOUT_MS;
			synchronized(registrationLock)
			{
				while(!registrationAnswers.containsKey(channel))
				{
					long wait = deadline - System.currentTimeMillis();
					if(wait <= 0)
					{
						Log.error(LOG_ID, "%s: no answer to the registration of channel %d", loggingTag, channel);
						return false;
					}
					registrationLock.wait(wait);
				}
				return registrationAnswers.remove(channel);
			}
		}
		catch(IOException | InterruptedException ex)
		{
			Log.error(LOG_ID, loggingTag, ex);
			return false;
		}
	}

	private void channelAnnounced(int channel)
	{
		DataConsumer c;
		synchronized(registrationLock)
		{
			c = pendingConsumers.poll();
			if(c == null)
			{
				announcedChannels.add(channel);
				return;
			}
		}
		attach(c, channel);
	}

	/** Server: attach c to the announced channel and tell the client how that went. */
	private boolean attach(DataConsumer c, int channel)
	{
		boolean ok = carrier.registerChannel(c, channel);
		CarrierControlMessage answer;
		if(ok)
		{
			CarrierRegistrationSucceeded m = new CarrierRegistrationSucceeded();
			m.channelID = channel;
			answer = m;
		}
		else
		{
			CarrierChannelInUse m = new CarrierChannelInUse();
			m.channelID = channel;
			answer = m;
		}
		try
		{
			send(answer);
		}
		catch(IOException ex)
		{
			Log.error(LOG_ID, loggingTag, ex);
			return false;
		}
		return ok;
	}

	private void registrationAnswered(int channel, boolean ok)
	{
		synchronized(registrationLock)
		{
			registrationAnswers.put(channel, ok);
			registrationLock.notifyAll();
		}
	}
}
