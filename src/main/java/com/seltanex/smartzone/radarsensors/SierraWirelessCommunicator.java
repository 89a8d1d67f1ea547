package com.seltanex.smartzone.radarsensors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SierraWirelessCommunicator extends ModemCommunicator{
    /**
     * Opened by whichever of read or write runs first, then shared by both.
     */
    Socket modemSocket;

    /**
     * The modem's address; the system property seltanex.radarModemHost replaces it.
     */
    public static void main(String args[]){
        SierraWirelessCommunicator swc = new SierraWirelessCommunicator(MAKE_SIERRA_WIRELESS, "", System.getProperty("seltanex.radarModemHost", "192.168.1.150"), Integer.parseInt("12345"), RadarSensorProtocol.MAKE_HOUSTON_RADAR, "DR500");
        swc.start();
    }
    public SierraWirelessCommunicator(String modemMake, String modemModel, String modemIP, int radarPort, String radarMake, String radarModel){
        this.modemMake = modemMake;
        this.modemModel = modemModel;
        this.modemIP = modemIP;

        this.radarPort = radarPort;
        // A port of 0 falls back to 12345.
        if(radarPort == 0){ this.radarPort = 12345;}

        this.radarMake = radarMake;
        this.radarModel = radarModel;
        // A radar make matching neither constant leaves rsProtocol null, and start then does
        // nothing; a null make throws NullPointerException.
        switch(radarMake){
            case RadarSensorProtocol.MAKE_WAVETRONIX:
                rsProtocol = new WavetronixProtocol(this);
                break;
            case RadarSensorProtocol.MAKE_HOUSTON_RADAR:
                rsProtocol = new HoustonRadarProtocol(this);
                break;
            default:
                rsProtocol = null;
                break;
        }
    }

    @Override
    public void start(){
        if(rsProtocol != null){
            rsProtocol.start();
        }
    }

    @Override
    public byte[] read() throws IOException
    {
        // Each call starts another reader thread on the same stream and returns this buffer
        // without waiting for it to be filled.
        final byte[] response = new byte[1024];

        if(modemSocket == null){
            modemSocket = new Socket(modemIP, radarPort);
        }

        final InputStream modemIn = modemSocket.getInputStream();
        //read and log whatever the modem sends in the background
        new Thread(){
            public void run(){
                int bytes_read;
                boolean shouldread = true;
                try{
                    // Loops until end of stream or an I/O error, printing the bytes of each read as UTF-8.
                    while(shouldread && (bytes_read = modemIn.read(response)) != -1){
                        System.out.println(bytes_read + " modem in--->" + new String(response, 0, bytes_read, "UTF-8") + "<---");
                    }
                }catch(SocketException se){
                    se.printStackTrace();
                    shouldread = false;
                }catch(IOException e){
                    e.printStackTrace();
                    shouldread = false;
                }
            }
        }.start();
        return response;
    }

    @Override
    public void write(byte[] request) throws IOException
    {
        //create connection
        if(modemSocket == null){
            modemSocket = new Socket(modemIP, radarPort);
        }

        // The flush sends the request at once instead of leaving it buffered.
        OutputStream os = modemSocket.getOutputStream();
        System.out.println("writing!!");
        os.write(request);
        os.flush();
    }
}
