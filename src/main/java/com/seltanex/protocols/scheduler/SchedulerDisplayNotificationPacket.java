/*
 * A display notification: one id byte, a flags byte, a message number byte and, only when the
 * FLAGS_MESSAGE_INCLUDED bit is set, a UTF title. The reading constructor starts after the id
 * byte, and runHandler passes the result to displayNotification.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDisplayNotificationPacket extends SchedulerPacket {

    /** The identifying char used to identify packets of this type. */
    public static final int ID = 0x10; // the DLE ASCII code.

	public static final int FLAGS_FREQUENT_RELATED = 0x01;
	public static final int FLAGS_MESSAGE_INCLUDED = 0x02;

	public String messageTitle = null;
	public int flags, messageNumber;
	boolean signPanelBlank;
    boolean frequentEventRelated;

    public SchedulerDisplayNotificationPacket() {
    }

    /**
     * Both bytes are read unsigned, so flags and messageNumber come back in 0..255; writeByte
     * keeps only the low eight bits, so a messageNumber of 300 arrives as 44.
     */
    public SchedulerDisplayNotificationPacket(DataInput in) throws IOException {
		flags = in.readUnsignedByte();
		messageNumber = in.readUnsignedByte();
		if ((flags & FLAGS_MESSAGE_INCLUDED) == FLAGS_MESSAGE_INCLUDED) {
			messageTitle = in.readUTF();
		}
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.displayNotification(this);
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, flags, messageNumber, messageTitle);
    }

    public static void writePacket(DataOutput out, int version, int flags, int messageNumber, String messageTitle)
                                      throws IOException {
    	if (version < 11) {
			throw new IllegalArgumentException("The Display Notification Request Packet requires at least protocol version 11. (" + version + ")");
    	} else {
			out.writeByte(ID);

			boolean write_title;
			// The included bit always follows the title, whatever the caller passed: flags 0x01
			// with a title goes out as 0x03, and flags 0x03 with a null title goes out as 0x01, so
			// the reader never expects a title that is absent.
			if (messageTitle != null) {
				write_title = true;
				flags |= FLAGS_MESSAGE_INCLUDED;
			} else {
				write_title = false;
				flags &= ~FLAGS_MESSAGE_INCLUDED;
			}

			out.writeByte(flags);
			out.writeByte(messageNumber);
			if (write_title) {
				out.writeUTF(messageTitle);
			}
    	}
    }

    @Override
    public Schedule getSchedule() { return null; }

    @Override
    public String toString() {
		return "{" + messageNumber + " => " + messageTitle + ", " + Integer.toHexString(flags) + "}";
    }
}
