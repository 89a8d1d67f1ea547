/*
 * Abstract link to a radar unit through a modem, chosen by the modem make. Subclasses start the
 * radar protocol and exchange raw bytes through read and write, while rsProtocol holds the
 * protocol that drives those calls.
 */
package com.seltanex.smartzone.radarsensors;

import java.io.IOException;

public abstract class ModemCommunicator{
    public String modemMake;
    public String modemModel;
    public String modemIP;
    public int radarPort;

    public String radarMake;
    public String radarModel;

    public static final String MAKE_SIERRA_WIRELESS = "Sierra Wireless";
    
    public RadarSensorProtocol rsProtocol;

    /**
     * Returns null for any other make. A null make throws, since a switch on a null String does.
     */
    public static ModemCommunicator getCommunicator(String make, String model, String ip, int port, String radarMake, String radarModel){
        switch(make){
            case MAKE_SIERRA_WIRELESS:
                return new SierraWirelessCommunicator(make, model, ip, port, radarMake, radarModel);
        }
        return null;
    }

    public abstract void start();

    public abstract byte[] read() throws IOException;
    public abstract void write(byte[] data) throws IOException;
}
