/*
 * Carries two display notification switches in one byte after the 0x0F id: bit 0x01 for
 * notifyOfMessage and bit 0x02 for includeFrequentEvents. runHandler hands it to
 * displayNotificationRequest.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDisplayNotificationRequestPacket extends SchedulerPacket {

    /** The identifying char used to identify packets of this type. */
    public static final int ID = 0x0F;

    public boolean notifyOfMessage;
    public boolean includeFrequentEvents;

    /**
     * Defaults ask for message notifications without frequent events, which encodes as 0x01.
     */
    public SchedulerDisplayNotificationRequestPacket() {
		notifyOfMessage = true;
		includeFrequentEvents = false;
    }

    public SchedulerDisplayNotificationRequestPacket(DataInput in) throws IOException {
		// Only the two low bits are tested, so any other bits the sender sets are ignored.
		int val = in.readUnsignedByte();
		notifyOfMessage = (val & 0x01) == 0x01;
		includeFrequentEvents = (val & 0x02) == 0x02;
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.displayNotificationRequest(this);
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
    	writePacket(out, version, notifyOfMessage, includeFrequentEvents);
    }

    public static void writePacket(DataOutput out, int version, boolean notifyOfMessage, boolean includeFrequentEvents)
                                      throws IOException {
    	if (version < 11) {
			throw new IllegalArgumentException("The Display Notification Request Packet requires at least protocol version 11. (" + version + ")");
    	} else {
			out.writeByte(ID);

			byte val = 0;
			// Both true gives 0x03, only notifyOfMessage gives 0x01, neither gives 0x00.
			if (notifyOfMessage) val |= 0x01;
			if (includeFrequentEvents) val |= 0x02;

			out.writeByte(val);
    	}
    }

    @Override
    public Schedule getSchedule() { return null; }
}
