package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet that carries one schedule: it writes itself as the schedule does (type byte included),
 * and equals a packet of its own class with an equal schedule.
 */
public abstract class SchedulerSchedulePacket extends SchedulerPacket {

    final Schedule schedule;

    SchedulerSchedulePacket(Schedule schedule) {
        this.schedule = schedule;
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void write(DataOutput out, int version) throws IOException {
        schedule.write(out, version);
    }

    @Override
    public String toString() {
        return "{" + getClass().getSimpleName() + ": " + schedule + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && schedule.equals(((SchedulerSchedulePacket) o).schedule);
    }
}
