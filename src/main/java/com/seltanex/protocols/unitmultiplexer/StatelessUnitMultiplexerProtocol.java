/*
 * Splits one incoming byte stream into packets and routes each to a
 * StatelessUnitMultiplexedSecureProtocol keyed by unit ID, and frames outgoing unit packets onto
 * one shared output stream. consumeData feeds raw chunks to readPartialPacket, which gathers a
 * 5-byte header (type byte, then a 4-byte length) and then the body across chunk boundaries,
 * calling dispatchPacket once a body is complete. Type-0 bodies are queued per unit and drained on
 * a shared thread pool, where a per-unit AtomicBoolean lets only one thread run a unit's packets
 * at a time, in arrival order. Units come from the optional provider on first packet or from
 * registerUnit, and setOutput must be called before any unit sends.
 */
package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.info.Log;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

public class StatelessUnitMultiplexerProtocol implements DataConsumer
{
	private static final String LOG_ID = "StatelessUnitMultiplexProtocol";

	/**
	 * Static, so every multiplexer instance shares one pool of 16 threads per available processor.
	 */
	private static final ExecutorService packetDispatchThreadPool = Executors.newFixedThreadPool(
		16 * Runtime.getRuntime().availableProcessors(),
		new ThreadpoolThreadFactory("StatelessUnitMultiPool"));
	
	/**
	 * -1 means the header of the current packet has not been parsed yet.
	 */
	private int currentPacketType = -1;
	
	private byte[] readBuffer = null;
	private int dataReadPos = 0;
	ByteBuffer headerBuffer = ByteBuffer.allocate(5);

	private final ConcurrentHashMap<String, StatelessUnitMultiplexedSecureProtocol> unitMaps = new ConcurrentHashMap<>(8192);
	private final ConcurrentHashMap<String, ArrayDeque<Runnable>> packetQueues = new ConcurrentHashMap<>(8192);
	/**
	 * Queues and locks stay keyed by unit ID after a unit deregisters and are cleared only by
	 * dispose.
	 */
	private final ConcurrentHashMap<String, AtomicBoolean> packetExecutionLocks = new ConcurrentHashMap<>(8192);
	
	private volatile String loggingTag = "";
	private volatile boolean connected = true;

	private final BiFunction<String, StatelessUnitMultiplexerProtocol, StatelessUnitMultiplexedSecureProtocol> unitProtocolProvider;

	private volatile OutputStream out;
	
	protected volatile int secureProtocolVersion = -1;
	
	public StatelessUnitMultiplexerProtocol()
	{
		unitProtocolProvider = null;
	}
	
	public StatelessUnitMultiplexerProtocol(BiFunction<String, StatelessUnitMultiplexerProtocol,
		StatelessUnitMultiplexedSecureProtocol> provider)
	{
		Log.debug(LOG_ID, "DEBUG: new stateless unit multiplexer!!!!");
		unitProtocolProvider = provider;
	}

	@Override
	public void setOutput(OutputStream out)
	{
		this.out = out;
	}


	public void setSecureProtocolVersion(int v)
	{
		secureProtocolVersion = v;
	}


	public int getSecureProtocolVersion()
	{
		return secureProtocolVersion;
	}

	
	public void dispose()
	{
		Log.debug(LOG_ID, "dispose()");
		connected = false;
		for (StatelessUnitMultiplexedSecureProtocol v : unitMaps.values())
		{
			try
			{
				v.dispose();
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		Log.debug(LOG_ID, "clearing unitMaps");
		unitMaps.clear();
		packetQueues.clear();
		packetExecutionLocks.clear();
	}
	
	public void sendPacket(String id, byte[] secureProtocolPacket) throws IOException
	{
		Log.debug(LOG_ID, "DEBUG: sendPacket(%s, [%d])", id, secureProtocolPacket.length);
		byte[] id_bytes = id.getBytes(StandardCharsets.UTF_8);
		// 7 is one type byte, four length bytes and two ID-length bytes; for ID "ab" and a 10-byte
		// payload the packet is 19 bytes and the length field stores 14, the count after the
		// 5-byte header.
		byte[] packet = new byte[7 + id_bytes.length + secureProtocolPacket.length];
		
		// type byte, length of the rest, id length, id, payload
		packet[0] = 0;
		Utilities.storeInt(packet, 1, true, packet.length - 5);
		Utilities.storeShort(packet, 5, true, id_bytes.length);
		System.arraycopy(id_bytes, 0, packet, 7, id_bytes.length);
		System.arraycopy(secureProtocolPacket, 0, 
						 packet, 7 + id_bytes.length,
						 secureProtocolPacket.length);
		out.write(packet);
	}

	public void readPartialPacket(ByteBuffer source) throws IOException
	{
		while(headerBuffer.hasRemaining() && source.hasRemaining())
		{
			headerBuffer.put(source.get());
		}

		// When the chunk is used up, the partial header and any partly filled body stay in the
		// fields for the next call.
		if (!source.hasRemaining())
			return;
		
		if (currentPacketType == -1)
		{
			headerBuffer.flip();
			
			currentPacketType = headerBuffer.get() & 0xFF;
			
			int len = headerBuffer.getInt();
			// A thrown IOException ends consumeData's loop, so the rest of that chunk is dropped.
			if (len < 0)
			{
				Log.error(LOG_ID, "Invalid packet length! (%d bytes!)", len);
				throw new IOException("Invalid packet length!");
			}
			if (len > 100_000_000)
			{
				Log.error(LOG_ID, "Overly large packet! (%d bytes!)", len);
				throw new IOException("Oversized packet!");
			}
			readBuffer = new byte[len];
		}

		if (dataReadPos < readBuffer.length)
		{
			// Copies only what is both needed and available; a 14-byte body with 6 bytes left in
			// the chunk takes 6 now and 8 from the next chunk.
			int len = Math.min(readBuffer.length - dataReadPos, source.remaining());
			source.get(readBuffer, dataReadPos, len);
			dataReadPos += len;
		}

		if (dataReadPos >= readBuffer.length)
		{
			dispatchPacket();
			
			// Resetting after dispatch makes the next byte start a fresh header, and a zero-length
			// body is dispatched at once.
			currentPacketType = -1;
			readBuffer = null;
			dataReadPos = 0;
			headerBuffer.clear();
		}

	}

	@Override
	public void consumeData(byte[] data)
	{
		Log.debug(LOG_ID, "DEBUG: consumeData(data["+data.length+"])");
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			
			// One chunk can hold several packets, so this loops until every byte has been
			// consumed.
			while(buffer.hasRemaining())
			{
				readPartialPacket(buffer);
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
	}

	private void dispatchPacket()
	{
		switch (currentPacketType)
		{
		case 0:
			dispatchUnitPacket();
			return;
		default:
			// Only type 0 is recognized; bodies of any other type are logged and discarded.
			Log.error(LOG_ID, "Unrecognized packet type %d (length %d).", currentPacketType,
				readBuffer.length);
		}
	}

	public void disconnect()
	{
		Log.debug(LOG_ID, LOG_ID, "%s.disconnect()", loggingTag);
		connected = false;
	}

	private void dispatchUnitPacket()
	{
		try
		{
			String id = Utilities.parseUTF(readBuffer, 0);
			// The body starts with a 2-byte ID length and the ID, so the payload begins at 2 plus
			// that length; a 2-byte ID gives header_len 4.
			int header_len = 2 + Utilities.parseShort(readBuffer, 0, true);
			// The captured array stays valid, because readPartialPacket nulls the field and
			// allocates a new array for the next packet rather than reusing this one.
			byte[] data = readBuffer;

			Log.debug(LOG_ID, "DEBUG: dispatching unit packet for "+id
				+ " data.length == "+data.length);
			
			ArrayDeque<Runnable> queue = packetQueues.computeIfAbsent(id, key -> new ArrayDeque<Runnable>());

			Runnable runnable = () -> {
				try
				{
					// The unit is looked up when the task runs, so a unit registered after queuing
					// still receives the packet.
					StatelessUnitMultiplexedSecureProtocol comm = unitMaps.get(id);
					if (comm == null && unitProtocolProvider != null)
					{
						comm = unitProtocolProvider.apply(id, this);
						if (comm != null)
							registerUnit(comm);
					}
					Log.debug(LOG_ID, "DEBUG: dispatchUnitPacket: packet for %s", id);

					if (comm != null)
					{
						comm.packet(data, header_len, data.length - header_len);
					}
					else
					{
						Log.debug(LOG_ID, "Packet for unknown ID %s", id);
					}
				}
				catch (Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			};
			// ArrayDeque is not thread-safe, so every access to a queue is synchronized on the
			// queue itself.
			synchronized (queue) {
				queue.add(runnable);
			}
			// only one thread drains a unit's queue at a time, so its packets stay in order
			Runnable dispatcher = () -> {
				AtomicBoolean lock = packetExecutionLocks.computeIfAbsent(id, key -> new AtomicBoolean(false));
				Runnable r;
				// Each packet submits its own dispatcher, and one whose compareAndSet fails exits
				// at once, leaving its packet to the thread holding the lock. After the lock is
				// released the queue is checked again, so a packet added during the drain is run
				// rather than left behind.
				while (lock.compareAndSet(false, true))
				{
					try
					{
						while ((r = getNextRunnable(queue)) != null)
							r.run();
					}
					finally
					{
						lock.set(false);
					}
					synchronized (queue)
					{
						if (queue.isEmpty())
							break;
					}
				}
			};
			packetDispatchThreadPool.execute(dispatcher);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	private Runnable getNextRunnable(ArrayDeque<Runnable> queue)
	{
		synchronized (queue)
		{
			return queue.poll();
		}
	}

	public void registerUnit(StatelessUnitMultiplexedSecureProtocol comm)
	{
		StatelessUnitMultiplexedSecureProtocol old = unitMaps.put(comm.getUnitID(), comm);
		comm.setMultiplexer(this);
		// Replacing a unit disposes the old instance, and its deregisterUnit call leaves the new
		// mapping in place because it removes only on a match.
		if (old != null && old != comm)
			old.dispose();
	}

	public void deregisterUnit(StatelessUnitMultiplexedSecureProtocol p)
	{
		unitMaps.remove(p.getUnitID(), p);
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setLoggingTag(String tag)
	{
		loggingTag = tag;
	}
}
