/*
 * Describes a sensor defined over the ids of other sensors, holding an operation code and two
 * numeric arguments, and stored in the same collection as other sensor records.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;

//A sensor that doesnt actually exist but is just another bridge
//on an existing sensor or collection of sensors

@Entity("smartzone_sensors")
public class VirtualSensor extends SmartzoneSensor{
    public static final int OPERATION_AVERAGE=0;
    public static final int OPERATION_MIN=1;
    public static final int OPERATION_MAX=2;


    public int operation;
    public double arg1;
    public double arg2;
    public ArrayList<String> sensorIDs;

    /**
     * Morphia needs this no-argument constructor to rebuild instances from stored documents.
     */
    public VirtualSensor(){
    }

    public VirtualSensor(Organization org, MsgItsDataSources.ItsSource itsSource){
        this.organizationID = org.id.toString();
        // A readingType of 130 gives OPERATION_MAX, 129 gives OPERATION_MIN, and any other value
        // gives OPERATION_AVERAGE.
        if(itsSource.readingType == 130){
            this.operation = 2;
        }else if(itsSource.readingType == 129){
            this.operation = 1;
        }else{
            this.operation = 0;
        }
        this.sensorIDs = itsSource.sourceIDs;
    }
}
