package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

@Entity(noClassnameStored=true)
public class SolarTrakUnitInfo extends AssetInfo 
{
    /**
     * createUnit sets both this id and solarcommID to the serial.
     */
    @Id
    public String id; /* This is the same as the sign's serial.  Unique on the system! */

    public String solartrakName;
    public String solartrakIconUrl;
    public String solartrakHistoryUrl;

    public boolean inCommunication; /* Whether the SolarTrak Unit is in communication with SolarNet. */
}
