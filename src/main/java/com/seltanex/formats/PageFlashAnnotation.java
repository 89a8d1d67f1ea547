package com.seltanex.formats;

import dev.morphia.annotations.Embedded;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Flashes a page: it is shown for onTime, then blank for offTime (milliseconds), for as long as the page lasts. */
@Embedded
public class PageFlashAnnotation extends Annotation
{
    static final int DEFAULT_ON_TIME = 400, DEFAULT_OFF_TIME = 300;

    public int onTime = DEFAULT_ON_TIME;
    public int offTime = DEFAULT_OFF_TIME;

    public PageFlashAnnotation() {}

    public PageFlashAnnotation(int type, int onTime, int offTime)
    {
        super(type);
        this.onTime = onTime;
        this.offTime = offTime;
    }

    @Override
    protected void readData(DataInput in, int length) throws IOException
    {
        if (length >= 8) {
            onTime = in.readInt();
            offTime = in.readInt();
        }
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeInt(onTime);
        out.writeInt(offTime);
    }

    @Override
    public Annotation copy()
    {
        return new PageFlashAnnotation(type, onTime, offTime);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!super.equals(o)) return false;
        if (!(o instanceof PageFlashAnnotation)) return true;
        PageFlashAnnotation p = (PageFlashAnnotation) o;
        return p.onTime == onTime && p.offTime == offTime;
    }

    @Override
    public String toString()
    {
        return "PageFlashAnnotation(" + type + ", " + onTime + ", " + offTime + ")";
    }
}
