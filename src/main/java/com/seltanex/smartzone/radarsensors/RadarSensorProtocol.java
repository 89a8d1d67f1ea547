/*
 * Base for radar protocols that talk through a communicator given at construction; subclasses
 * define start, stop, configuration proxying and the unit type.
 */
package com.seltanex.smartzone.radarsensors;

public abstract class RadarSensorProtocol{
    public ModemCommunicator comm;

    public static final String MAKE_WAVETRONIX = "Wavetronix";
    public static final String MAKE_HOUSTON_RADAR = "Houston Radar";

    public RadarSensorProtocol(ModemCommunicator comm){
        this.comm = comm;
    }

    public abstract void start();
    public abstract void stop();
    public abstract void doConfigurationProxy();
    public abstract String getUnitType();
}
