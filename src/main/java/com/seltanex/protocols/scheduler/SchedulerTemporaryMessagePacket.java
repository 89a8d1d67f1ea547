/*
 * Carries a temporary-message request made of a message title, a library name and a duration. The
 * constructor reads it from a stream and writePacket writes it; runHandler hands it to the
 * handler's temporaryMessage, and getSchedule turns it into a TemporaryMessageSchedule.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.TemporaryMessageSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SchedulerTemporaryMessagePacket extends SchedulerPacket {

	public static final int	ID	= 17;
	
	public String			library;
	public String			messageTitle;
	public int duration;

	public SchedulerTemporaryMessagePacket(DataInput in) throws IOException {
		// Consumes the flags byte that writePacket always writes as zero, so the title read next
		// starts on the right byte.
		int flags = (int)in.readByte()&0xFF;
		// The title comes before the library on the wire, the reverse of writePacket's parameter
		// order, so the read order must follow writePacket's body.
		messageTitle = in.readUTF();
		library = in.readUTF();
		// The duration arrives unsigned (0 to 65535), and writePacket keeps only the low 16 bits,
		// so a duration of 70000 is read back as 4464.
		duration = (int)in.readUnsignedShort();
	}
	
	@Override
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.temporaryMessage(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, library, messageTitle, duration);
	}

	public static void writePacket(DataOutput out, int version, String library, String messageTitle, int duration) throws IOException {
		// The constructor does not read this type byte, because SchedulerProtocol.readPacket
		// consumes it to pick this class (case 17).
		out.writeByte(ID);
		out.writeByte(0);  // flags
		out.writeUTF(messageTitle);
		out.writeUTF(library);
		out.writeShort((short) duration);
	}

	@Override
	public Schedule getSchedule() {
		return new TemporaryMessageSchedule(messageTitle,library, duration);
	}

	@Override
	public String toString() {
		return String.format("{%s::::%s, %d}", library, messageTitle, duration);
	}

}
