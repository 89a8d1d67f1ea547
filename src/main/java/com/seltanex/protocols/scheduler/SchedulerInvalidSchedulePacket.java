/*
 * Refuses a schedule by sending a reason with the rejected packet: the 0x09 id, the reason as UTF,
 * then the rejected packet written whole with its own id. Reading takes the reason and rebuilds
 * the nested packet through SchedulerProtocol.readPacket, and runHandler passes it to
 * invalidSchedulePacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerInvalidSchedulePacket extends SchedulerPacket {

    /** The identifying char used to identify packets of this type. */
    public static final int PACKET_TYPE = 0x09;

    String reason;

    SchedulerPacket invalidPacket;

    public SchedulerInvalidSchedulePacket(DataInput in) throws IOException {
        reason = in.readUTF();
        invalidPacket = SchedulerProtocol.readPacket(in);
    }

    @Override
    public Schedule getSchedule() {
        return null;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, reason, invalidPacket);
    }

    /**
     * Every version writes this one layout; the nested packet is written at the same version, so
     * its own writer's version checks still apply, and the display notification writers throw
     * below 11.
     */
    public static void writePacket(DataOutput out, int version, String reason, SchedulerPacket packet) throws IOException {
        switch(version) {
            default :
            case 10 :
            case 11 :
            case 12 :
                out.writeByte(PACKET_TYPE);
                out.writeUTF(reason);
                packet.write(out, version);
        }
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.invalidSchedulePacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerInvalidSchedulePacket: reason, invalidpacket: " + reason + ", " + invalidPacket.toString() + "}";
    }

    @Override
    public boolean equals(Object o1) {
        if(!(o1 instanceof SchedulerInvalidSchedulePacket)) {
            return false;
        }

        SchedulerInvalidSchedulePacket o = (SchedulerInvalidSchedulePacket) o1;

        // Compares the reason first, then the nested packet through that packet's own equals.
        return o.reason.equals(reason) && o.invalidPacket.equals(invalidPacket);
    }
}
