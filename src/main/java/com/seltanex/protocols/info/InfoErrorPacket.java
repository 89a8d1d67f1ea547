/*
 * An error reply holding a numeric code and a message string. On the wire it is type byte 7, then
 * the code as one byte, then the message as a UTF string. The stream constructor reads them back
 * in that order, and runHandler hands the result to InfoPacketHandler.errorPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Represents an error response sent over the Info Protocol. */

public class InfoErrorPacket extends InfoPacket {

	/** The error code. */
	int code;
   

	/** A Description string of what went wrong (if possible). */
	String error;

   
	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 7;

	/** Instantiates a data packet with the given error code and string. [READY_TO_SEND] */
	public InfoErrorPacket(int code, String error) {
		this.code = code;
		this.error = error;
	}

   
	/** Creates this packet from it's serialized form supplied by the DataInput. [MESSAGE_ONLY] */
	public InfoErrorPacket(DataInput in) throws IOException {
		// Read unsigned, so received codes span 0 to 255.
		code = in.readUnsignedByte();
		error = in.readUTF();
	}

	public int getCode(){
		return code;
	}
	
	public String getError() {
		return error;
	}

	/** Serializes this packet so that is may be sent over the network. */
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, code, error);
	}

  
	public static void writePacket(DataOutput out, int version, int code, String error) throws IOException {
		out.writeByte(PACKET_TYPE);
		// Only the low 8 bits are sent, so a code of 300 comes back as 44.
		out.writeByte(code);
		out.writeUTF(error);
	}

	/** Executes the handler method associated with this particular packet type on the given PacketHandler. */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.errorPacket(this);
	}

	/** ToString implementation. */
	@Override
	public String toString() {
		return "code: " + code + ", " + "error: " + error;
	}

	/** Checks for equality with another object. */
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoErrorPacket))
			return false;

		InfoErrorPacket o = (InfoErrorPacket) o1;
		// error must be non-null here, just as writeUTF requires when sending.
		return	error.equals(o.error) && code == o.code;
	}
}
