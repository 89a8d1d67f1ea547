package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;

import java.io.DataOutput;
import java.io.IOException;

/** Removes the schedule it embeds (an equal one) from the scheduler it is deployed on. */
public class CancellationSchedule extends Schedule
{
    private final Schedule cancelled;

    public CancellationSchedule(Schedule cancelled)
    {
        super(cancelled.priority);
        this.cancelled = cancelled;
    }

    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        return false;
    }

    @Override
    public boolean isActive(long time)
    {
        return false;
    }

    @Override
    public String getScheduledSequence()
    {
        return cancelled.getScheduledSequence();
    }

    @Override
    public String getScheduleType()
    {
        return "Cancellation";
    }

    @Override
    public boolean embedsSchedule()
    {
        return true;
    }

    @Override
    public Schedule getEmbededSchedule()
    {
        return cancelled;
    }

    @Override
    public void deployPayload(Scheduler scheduler)
    {
        scheduler.removeSchedule(cancelled);
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        SchedulerCancellationPacket.writePacket(out, protocolVersion, cancelled);
    }
}
