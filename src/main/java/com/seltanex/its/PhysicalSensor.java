package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

import org.mongodb.morphia.annotations.Entity;

//A sensor that exists in the field: a unit's radar, a public-IP radar or a BlueTOAD pair or group.
//Its id is the id of the sensor description it carries.

@Entity("smartzone_sensors")
public class PhysicalSensor extends SmartzoneSensor{

    /**
     * No-argument constructor lets Morphia rebuild the entity when loading it.
     */
    public PhysicalSensor(){
    }

    public PhysicalSensor(Organization org, MsgItsDataSources.ItsSensor itsSensor){
        this.organizationID = org.id.toString();
        this.id = itsSensor.id;
        this.type = itsSensor.type;
        this.sensor = itsSensor;
    }
}
