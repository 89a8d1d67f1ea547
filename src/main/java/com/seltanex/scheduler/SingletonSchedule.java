package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Shows a sequence once, from start until end (seconds since the epoch); an end of 0 means it
 * stays until cancelled (an unterminated singleton).
 */
public class SingletonSchedule extends Schedule
{
    public final long start;
    public final long end;
    private final String sequence;

    public SingletonSchedule(int priority, long start, long end, String sequence)
    {
        super(priority);
        this.start = start;
        this.end = end;
        this.sequence = sequence;
    }

    private long until()
    {
        return end == 0 ? Long.MAX_VALUE : end;
    }

    /** Two singletons of one priority conflict when their times overlap. */
    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        if (!(schedule instanceof SingletonSchedule) || schedule.priority != priority)
        {
            return false;
        }
        SingletonSchedule o = (SingletonSchedule)schedule;
        return start < o.until() && o.start < until();
    }

    @Override
    public boolean isActive(long time)
    {
        return start <= time && time < until();
    }

    @Override
    public boolean completed(long time)
    {
        return time >= until();
    }

    @Override
    public String getScheduledSequence()
    {
        return sequence;
    }

    @Override
    public String getScheduleType()
    {
        return end == 0 ? "Unterminated Singleton" : "Terminated Singleton";
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        if (end == 0)
        {
            SchedulerUnterminatedSingletonPacket.writePacket(out, protocolVersion, priority, start, sequence);
        }
        else
        {
            SchedulerTerminatedSingletonPacket.writePacket(out, protocolVersion, priority, start, end, sequence);
        }
    }
}
