package com.seltanex.formats;

import dev.morphia.annotations.Embedded;

/** Switches the unit's flashing beacons on while the sequence is shown. */
@Embedded
public class FlashingBeaconsAnnotation extends Annotation
{
    public FlashingBeaconsAnnotation()
    {
        super(TYPE_FLASHING_BEACONS);
    }

    public FlashingBeaconsAnnotation(int type)
    {
        super(type);
    }

    @Override
    public Annotation copy()
    {
        return new FlashingBeaconsAnnotation(type);
    }
}
