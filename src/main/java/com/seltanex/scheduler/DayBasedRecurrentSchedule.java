package com.seltanex.scheduler;

import com.seltanex.info.InformationDaemon;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows a sequence on the chosen days of the week (bit 0 Sunday ... bit 6 Saturday) from
 * startSecond to endSecond of the day, in the unit's time zone. An end at or before the start
 * runs on past midnight into the next day.
 */
public class DayBasedRecurrentSchedule extends Schedule
{
    public final int days;
    public final int startSecond;
    public final int endSecond;
    private final String sequence;

    public DayBasedRecurrentSchedule(int priority, int days, int startSecond, int endSecond, String sequence)
    {
        super(priority);
        this.days = days;
        this.startSecond = startSecond;
        this.endSecond = endSecond;
        this.sequence = sequence;
    }

    private int end()
    {
        return endSecond > startSecond ? endSecond : endSecond + 86400;
    }

    /** Two day-based schedules of one priority conflict when they share a day and their hours overlap. */
    @Override
    protected boolean myConflicts(Schedule schedule)
    {
        if (!(schedule instanceof DayBasedRecurrentSchedule) || schedule.priority != priority)
        {
            return false;
        }
        DayBasedRecurrentSchedule o = (DayBasedRecurrentSchedule)schedule;
        return (days & o.days) != 0 && startSecond < o.end() && o.startSecond < end()
            || (nextDays(days) & o.days) != 0 && o.startSecond + 86400 < end()
            || (nextDays(o.days) & days) != 0 && startSecond + 86400 < o.end();
    }

    /** The days following the given days, with Saturday followed by Sunday. */
    private static int nextDays(int days)
    {
        return ((days << 1) | (days >> 6)) & 0x7F;
    }

    private boolean onDay(Calendar c)
    {
        return (days & (1 << (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) != 0;
    }

    @Override
    public boolean isActive(long time)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(InformationDaemon.getTimeZone()));
        c.setTimeInMillis(time * 1000);
        int second = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        if (onDay(c) && startSecond <= second && second < end())
        {
            return true;
        }
        // The part of yesterday's showing that runs past midnight.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return onDay(c) && second + 86400 < end();
    }

    @Override
    public String getScheduledSequence()
    {
        return sequence;
    }

    @Override
    public String getScheduleType()
    {
        return "Day Based Recurrent";
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        SchedulerDayBasedRecurrentPacket.writePacket(out, protocolVersion, priority, days, startSecond, endSecond, sequence);
    }
}
