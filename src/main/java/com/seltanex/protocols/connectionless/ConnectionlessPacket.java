/*
 * Models one datagram of the connectionless protocol and converts it between a parsed object, a
 * flag-driven wire layout that can be encrypted and signed, and a stream record. getDatagramData
 * builds the wire bytes once and caches them. fromDatagramData verifies, decrypts and hands the
 * body to parseConnectionlessPacket, which reads the same layout back. store and the
 * DataInputStream constructor form the record pair. The transmit-time fields are volatile, so
 * writes to them are visible across threads.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.FileUtils;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class ConnectionlessPacket
{
	/**
	 * Timestamps are sent as seconds minus this offset in four bytes, and the offset is added back
	 * on parse; a timestamp of 1400000100 goes out as 100.
	 */
	private static final long TIMESTAMP_OFFSET = 1400000000L;
	
	boolean priority; // the high or low priority flag.
	
	public boolean bigSequenceNumberWindow = false;
	public boolean ackPresent = false;
	public boolean ackCumulative = false;
	public boolean sequenceNumberPresent = false;
	public boolean timestampPresent = false;
	public boolean controlPacket = false;
	
	public String unitAddress;
	int unitPort;
	
	public long sequenceNumber;
	public long ackedNumber;
	public long timestamp = -1;
	
	public byte[] payload;
	
	/**
	 * Cached wire form; once it is set, later changes to the fields, cipher or mac no longer
	 * affect what getDatagramData returns.
	 */
	private byte[] serialization = null;
	
	public volatile long firstTransmitTime;
	public volatile long lastTransmitTime;
	public volatile int transmitCount = 0;
	
	private static final String LOG_ID = "ConnectionlessPacket";

	public ConnectionlessPacket()
	{
		
	}
	
	public ConnectionlessPacket(String address, int port, byte[] data)
	{
		this.unitAddress = address;
		this.unitPort = port;
		byte[] p = data;

		parseConnectionlessPacket(p);
	}
	
	public ConnectionlessPacket(DataInputStream in) throws IOException
	{
		this.priority = true;
		this.bigSequenceNumberWindow = true;
		this.timestampPresent = true;
		this.sequenceNumberPresent = true;
		
		sequenceNumber = in.readLong();
		timestamp = in.readLong();
		// Maps the stored wall-clock seconds onto the System.nanoTime scale: a timestamp 10 s in
		// the past gives 10000 ms, times 1000000, so firstTransmitTime is nanoTime minus
		// 10000000000.
		firstTransmitTime = System.nanoTime()-(System.currentTimeMillis()-(timestamp*1000L))*1000000L;
		int len = in.readInt();
		payload = readPayload(in, len);
	}
	
	private static byte[] readPayload(DataInputStream in, int len) throws IOException
	{
		if(len < 0)
		{
			throw new IOException("Invalid payload length " + len);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		// The buffer starts at no more than 8192 bytes and grows only as data arrives; len 20000
		// is read as 8192, 8192 and 3616 if each read fills its chunk, and a stream that ends
		// early throws EOFException.
		while(remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n < 0)
			{
				throw new EOFException("Payload shorter than declared length " + len);
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	public ConnectionlessPacket(long sequenceNumber, boolean priority)
	{
		this.priority = priority;
		this.bigSequenceNumberWindow = true;
		this.timestampPresent = false;
		// The timestamp is set even though timestampPresent is false, so it is left out of
		// datagrams but still written by store.
		this.timestamp = System.currentTimeMillis()/1000L;
		this.sequenceNumberPresent = true;
		this.sequenceNumber = sequenceNumber;
		this.payload = new byte[0];
	}
	
	/**
	 * Writes fields in the order the DataInputStream constructor reads them: sequence number,
	 * timestamp, payload length, payload. No flags are stored; that constructor sets priority and
	 * the window, timestamp and sequence flags to true.
	 */
	public void store(OutputStream out) throws IOException
	{
		// Serialize this message as a set of bytes.
		FileUtils.writeLong(out, sequenceNumber);
		FileUtils.writeLong(out, timestamp);
		FileUtils.writeInt(out, payload.length);
		out.write(payload);
	}
	
	private void parseConnectionlessPacket(byte[] p)
	{
		// Flag byte layout: 0x01 priority, 0x02 sequence number present, 0x04 four-byte instead of
		// one-byte numbers, 0x08 ack present, 0x10 cumulative ack, 0x20 timestamp present, 0x80
		// control packet.
		priority = (p[0]&0x01)==0x01;
		sequenceNumberPresent = (p[0]&0x02) == 0x02;
		bigSequenceNumberWindow = (p[0]&0x04) == 0x04;
		ackPresent = (p[0] & 0x08) == 0x08;
		ackCumulative = (p[0] & 0x10) == 0x10;
		timestampPresent = (p[0] & 0x20) == 0x20;
		controlPacket = (p[0] & 0x80) == 0x80;
		
		int pos = 1;
		
		if(sequenceNumberPresent)
		{
			if(bigSequenceNumberWindow)
			{
				sequenceNumber = (long)Utilities.parseInt(p, pos, true);
				pos += 4;
			}
			else
			{
				sequenceNumber = (long)(p[pos]&0xFF);
				pos += 1;
			}
		}
		
		if(ackPresent)
		{
			if(bigSequenceNumberWindow)
			{
				ackedNumber = (long)(Utilities.parseInt(p, pos, true));
				pos += 4;
			}
			else
			{
				ackedNumber = (long)(p[pos]&0xFF);
				pos += 1;
			}
		}
		else
		{
			ackedNumber = -1L;
		}
		
		if(timestampPresent)
		{
			timestamp = ((long)(Utilities.parseInt(p, pos, true))&0xFFFFFFFFL) + TIMESTAMP_OFFSET;
			pos += 4;
		}
		
		payload = new byte[p.length - pos];
		
		System.arraycopy(p, pos, payload, 0, payload.length);
	}
	
	public byte[] getDatagramData(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException
	{
		if(serialization != null)
		{
			return serialization;
		}
	
		// Header size follows the flags: sequence number and ack on the big window plus a
		// timestamp gives 1+4+4+4 = 13 bytes, and both numbers on the small window with no
		// timestamp gives 1+1+1 = 3.
		int header_length = 1;

		if(sequenceNumberPresent)
		{
			header_length += bigSequenceNumberWindow?4:1;
		}
		
		if(ackPresent)
		{
			header_length += bigSequenceNumberWindow?4:1;
		}
		
		if(timestampPresent)
		{
			header_length += 4;
		}
		

		byte[] body = new byte[header_length + payload.length];

		
		body[0] = (byte)((priority?0x01:0x00)|(sequenceNumberPresent?0x02:0x00)|((bigSequenceNumberWindow?0x04:0x00))|(ackPresent?0x08:0x00)|(ackCumulative?0x10:0x00)|(timestampPresent?0x20:0x00)|(controlPacket?0x80:0x00));
		
		int pos = 1;
		
		if(sequenceNumberPresent)
		{
			if(bigSequenceNumberWindow)
			{
				Utilities.storeInt(body, pos, true, (int)sequenceNumber);
				pos += 4;
			}
			else
			{
				// The small window keeps only the low eight bits, so sequence number 300 goes out
				// as 44.
				body[pos++] = (byte)sequenceNumber;
			}
		}
		
		if(ackPresent)
		{
			if(bigSequenceNumberWindow)
			{
				Utilities.storeInt(body, pos, true, (int)ackedNumber);
				pos += 4;
			}
			else
			{
				body[pos++] = (byte)ackedNumber;
			}
		}
		
		if(timestampPresent)
		{
			Utilities.storeInt(body, pos, true, (int)(timestamp-TIMESTAMP_OFFSET));
			pos += 4;
		}
		
		System.arraycopy(payload, 0, body, pos, payload.length);

		if(mac == null)
		{
			// no mac
			if(cipher != null)
			{
				// Cipher objects are not thread-safe, so every doFinal on a shared cipher runs
				// while holding its monitor.
				synchronized(cipher)
				{
					serialization = cipher.doFinal(body);
				}
			}
			else
			{
				serialization = body;
			}
		}
		else
		{
			if(cipher != null)
			{
				synchronized(cipher)
				{
					body = cipher.doFinal(body);
				}
			}
			
			// With a mac the signature is computed over the encrypted body, and only its first
			// eight bytes are appended to the datagram.
			byte[] signature = mac.get(body);
			
			serialization = new byte[body.length + 8];
			System.arraycopy(body, 0, serialization, 0, body.length);
			System.arraycopy(signature, 0, serialization, body.length, 8);
		}

		return serialization;
	}
	
	/**
	 * The other end of getDatagramData: with a mac, the 8-byte signature is checked first and a
	 * datagram whose signature does not match throws; then the body is decrypted (cipher in decrypt
	 * mode) and parsed.
	 */
	public static ConnectionlessPacket fromDatagramData(String address, int port, byte[] data, Cipher cipher, Md5Hmac mac) throws IOException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] body = data;
		if(mac != null)
		{
			if(data.length < 8)
			{
				throw new IOException("Datagram shorter than its signature");
			}
			body = Arrays.copyOf(data, data.length - 8);
			// MessageDigest.isEqual compares the expected and received eight bytes in full rather
			// than stopping at the first difference.
			if(!MessageDigest.isEqual(Arrays.copyOf(mac.get(body), 8), Arrays.copyOfRange(data, body.length, data.length)))
			{
				throw new IOException("Datagram signature does not match");
			}
		}
		if(cipher != null)
		{
			synchronized(cipher)
			{
				body = cipher.doFinal(body);
			}
		}
		return new ConnectionlessPacket(address, port, body);
	}
	
	public long timeSinceLastSent()
	{
		// Nanoseconds elapsed since lastTransmitTime, which is meaningful only if that field holds
		// a System.nanoTime value.
		return (System.nanoTime()-lastTransmitTime);
	}

	@Override
	public boolean equals(Object arg0)
	{
		if(arg0 instanceof ConnectionlessPacket)
		{
			ConnectionlessPacket o = (ConnectionlessPacket)arg0;
			
			// Two packets match when their priorities agree and either both carry the same
			// sequence number, or this one has no sequence number and both carry the same acked
			// number.
			return priority == o.priority && ((sequenceNumberPresent && o.sequenceNumberPresent && sequenceNumber == o.sequenceNumber) || (!sequenceNumberPresent && ackPresent && o.ackPresent && ackedNumber == o.ackedNumber));
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return String.format("{%s %s %s / %s%s : [%d]}", priority?"H":"L", controlPacket ? "(CP)":"", sequenceNumberPresent?Long.toString(sequenceNumber):"na", ackPresent?Long.toString(ackedNumber):"na", ackCumulative?" (cum) ":"", payload.length);
	}
}
