/*
 * Holds one record of a digital pin read or write, where direction 0 marks an input and 1 an
 * output, matching the values DigitalInputPins and DigitalOutputPins pass to DigitalPinLogger.
 * Records can be copied field by field or decoded from a binary layout.
 */
package com.seltanex.display;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DigitalPinLogMessage
{
	public static final byte DIRECTION_INPUT = 0;
	public static final byte DIRECTION_OUTPUT = 1;
	
	public byte messageId;
	public long timestamp;
	public byte direction;
	public boolean value;

	public String name;
	public String file;

	public DigitalPinLogMessage(long timestamp, byte messageId, String name, String file, byte direction, boolean value)
	{
		this.messageId = messageId;
		this.timestamp = timestamp;
		this.name = name;
		this.file = file;
		this.direction = direction;
		this.value = value;
	}
	
	public DigitalPinLogMessage( DigitalPinLogMessage logMessage )
	{
		this.messageId = logMessage.messageId ;
		this.timestamp = logMessage.timestamp ;
		this.name = logMessage.name ;
		this.file = logMessage.file ;
		this.direction = logMessage.direction ;
		this.value = logMessage.value ;
	}

	/**
	 * Reads in this order: an id byte, an 8-byte timestamp in the buffer's byte order, a direction
	 * byte, and a value byte (non-zero means true). Then name and file each follow as an unsigned
	 * length byte and that many UTF-8 bytes, so a length byte of 0xC8 means 200 bytes and neither
	 * string can exceed 255. The buffer's position advances, and a short buffer throws
	 * BufferUnderflowException.
	 */
	public DigitalPinLogMessage( ByteBuffer buffer )
	{
		buffer.asReadOnlyBuffer();
		
		messageId = buffer.get();
		timestamp = buffer.getLong();
		direction = buffer.get();
		value = buffer.get() != 0;
		
		int length = buffer.get() & 0xff;
		
		byte[] nameBytes = new byte[length];
		
		buffer.get(nameBytes);
		
		name = new String(nameBytes, StandardCharsets.UTF_8);
		
		length = buffer.get() & 0xff;
		
		byte[] fileBytes = new byte[length];
		
		buffer.get(fileBytes);
		
		file = new String(fileBytes, StandardCharsets.UTF_8);
	}
}
