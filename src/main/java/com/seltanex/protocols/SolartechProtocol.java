package com.seltanex.protocols;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.net.ThreadPool;
import com.seltanex.net.ThreadPoolThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Base of the unit's stream protocols (scheduler, display driver). One thread per protocol reads
 * the other side's packets and hands them to readPacket.
 *
 * When a connection opens, both sides first write their MAXIMUM_PROTOCOL_VERSION (int) and a
 * 16-byte challenge, then answer the other's challenge with SHA-256(secret + challenge). The
 * lower of the two versions is the protocolVersion that packets are written for; a wrong answer
 * ends the connection. Senders wait for this with waitForVersionNegotiation.
 *
 * When a connection ends, the thread goes back to its ThreadPool (if it is in one) and waits
 * for the next connect; a restartable protocol outside a pool tells its Reconnector and waits
 * as well. Otherwise the thread ends.
 */
public abstract class SolartechProtocol extends Thread implements ThreadPoolThread
{
	private static final String LOG_ID = "SolartechProtocol";
	private static final int CHALLENGE_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	/** The highest protocol version this side speaks; subclasses set it in their constructor. */
	protected int MAXIMUM_PROTOCOL_VERSION = 1;
	/** The version agreed with the other side, -1 until then. */
	protected volatile int protocolVersion = -1;
	protected volatile boolean authenticated = false;
	protected boolean isServer;

	protected volatile Connection connection;
	protected DataInputStream in;
	protected DataOutputStream out;

	private final byte[] key;
	private final Reconnector reconnector;
	private final boolean restartable;
	private final boolean waitForConnect;
	private volatile ThreadPool threadPool;
	private volatile boolean terminated = false;

	/**
	 * @param key the shared secret both sides prove they know (null: none)
	 * @param reconnector told when a restartable connection is lost (may be null)
	 * @param restartable wait for a new connection when one ends
	 * @param waitForConnect the protocol is started before its connection is given
	 */
	protected SolartechProtocol(byte[] key, Reconnector reconnector, boolean restartable, boolean waitForConnect)
	{
		this.key = key == null ? new byte[0] : key;
		this.reconnector = reconnector;
		this.restartable = restartable;
		this.waitForConnect = waitForConnect;
		setDaemon(true);
	}

	/** Reads one packet from in and dispatches it. */
	public abstract void readPacket() throws IOException;

	public abstract void connectionOpened();

	public abstract void connectionClosed();

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	/** Blocks until the versions are agreed and the other side has proven the secret. */
	public void waitForVersionNegotiation() throws IOException
	{
		synchronized (this)
		{
			while (!authenticated && !terminated)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ex)
				{
					throw new IOException("Interrupted while waiting for the connection.");
				}
			}
		}
		if (!authenticated)
		{
			throw new IOException("The protocol is terminated.");
		}
	}

	@Override
	public synchronized void setThreadPool(ThreadPool tp)
	{
		threadPool = tp;
	}

	/** Runs the protocol over c; the protocol thread picks it up. */
	@Override
	public synchronized void connect(Connection c)
	{
		connection = c;
		in = new DataInputStream(new BufferedInputStream(c.getInputStream(), 4096));
		out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream(), 4096));
		protocolVersion = -1;
		authenticated = false;
		notifyAll();
	}

	@Override
	public void disconnect()
	{
		Connection c = connection;
		if (c != null)
		{
			c.close();
		}
	}

	@Override
	public void terminate()
	{
		synchronized (this)
		{
			terminated = true;
			notifyAll();
		}
		disconnect();
		interrupt();
	}

	@Override
	public void run()
	{
		while (!terminated)
		{
			synchronized (this)
			{
				while (in == null && !terminated)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
			if (terminated)
			{
				break;
			}
			boolean opened = false;
			try
			{
				if (!authenticated)
				{
					negotiate();
				}
				opened = true;
				connectionOpened();
				while (!terminated)
				{
					readPacket();
				}
			}
			catch (EOFException ex)
			{
				Log.debug(LOG_ID, "%s: the other side closed the connection.", this);
			}
			catch (Exception | Error ex)
			{
				if (!terminated)
				{
					Log.warn(LOG_ID, this + ": connection ended", ex);
				}
			}
			disconnect();
			synchronized (this)
			{
				in = null;
				authenticated = false;
				protocolVersion = -1;
				connection = null;
			}
			if (opened)
			{
				connectionClosed();
			}
			ThreadPool tp = threadPool;
			if (tp != null)
			{
				tp.connectionFinished(this);
			}
			else if (restartable)
			{
				if (reconnector != null)
				{
					reconnector.reconnectDesired(this);
				}
			}
			else if (!waitForConnect)
			{
				break;
			}
		}
	}

	/** Agrees the version with the other side and checks its answer to our challenge. */
	private void negotiate() throws IOException
	{
		byte[] challenge = new byte[CHALLENGE_LENGTH];
		random.nextBytes(challenge);
		out.writeInt(MAXIMUM_PROTOCOL_VERSION);
		out.write(challenge);
		out.flush();

		int otherVersion = in.readInt();
		byte[] otherChallenge = new byte[CHALLENGE_LENGTH];
		in.readFully(otherChallenge);
		if (MessageDigest.isEqual(otherChallenge, challenge))
		{
			throw new IOException("The other side sent back our own challenge.");
		}
		out.write(answer(otherChallenge));
		out.flush();

		byte[] otherAnswer = new byte[answer(challenge).length];
		in.readFully(otherAnswer);
		if (!MessageDigest.isEqual(otherAnswer, answer(challenge)))
		{
			throw new IOException("The other side does not know the network secret.");
		}
		negotiated(Math.min(otherVersion, MAXIMUM_PROTOCOL_VERSION));
	}

	/** Marks the connection ready for packets of the given version. */
	protected synchronized void negotiated(int version)
	{
		protocolVersion = version;
		authenticated = true;
		notifyAll();
	}

	private byte[] answer(byte[] challenge)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(key);
			return md.digest(challenge);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
