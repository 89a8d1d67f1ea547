package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.CancellationSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Cancels a schedule. The body is the cancelled schedule in its own packet form, type byte
 * included; getSchedule is the cancellation, whose embedded schedule is the one cancelled.
 */
public final class SchedulerCancellationPacket extends SchedulerSchedulePacket {

    public static final int PACKET_TYPE = 0x05;

    public SchedulerCancellationPacket(DataInput in) throws IOException {
        super(new CancellationSchedule(SchedulerProtocol.readPacket(in).getSchedule()));
    }

    public static void writePacket(DataOutput out, int version, Schedule cancelled) throws IOException {
        out.writeByte(PACKET_TYPE);
        cancelled.write(out, version);
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler) {
        packetHandler.cancellationPacket(this);
    }

    @Override
    public String toString() {
        return "{SchedulerCancellationPacket: " + schedule.getEmbededSchedule() + "}";
    }
}
