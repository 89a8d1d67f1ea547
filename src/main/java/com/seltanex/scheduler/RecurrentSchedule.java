package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Shows a sequence for duration seconds every period seconds, counted from start, until end (0:
 * no end). All times are in seconds.
 */
public class RecurrentSchedule extends Schedule
{
    public final long start;
    public final long end;
    public final int period;
    public final int duration;
    private final String sequence;

    public RecurrentSchedule(int priority, long start, long end, int period, int duration, String sequence)
    {
        super(priority);
        this.start = start;
        this.end = end;
        this.period = Math.max(1, period);
        this.duration = duration;
        this.sequence = sequence;
    }

    private long until()
    {
        return end == 0 ? Long.MAX_VALUE : end;
    }

    /**
     * Two recurrent schedules of one priority conflict when their spans overlap and, with the
     * same period, their showings overlap; with different periods the showings meet sooner or
     * later, so overlapping spans are enough.
     */
    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        if (!(schedule instanceof RecurrentSchedule) || schedule.priority != priority)
        {
            return false;
        }
        RecurrentSchedule o = (RecurrentSchedule)schedule;
        if (!(start < o.until() && o.start < until()))
        {
            return false;
        }
        if (o.period != period)
        {
            return true;
        }
        long d = Math.floorMod(o.start - start, (long)period);
        return d < duration || period - d < o.duration;
    }

    @Override
    public boolean isActive(long time)
    {
        return start <= time && time < until() && (time - start) % period < duration;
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
        return "Recurrent";
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        SchedulerRecurrentPacket.writePacket(out, protocolVersion, priority, start, end, period, duration, sequence);
    }
}
