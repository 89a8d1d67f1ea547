package com.seltanex.smartzone.radarsensors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SierraWirelessCommunicator extends ModemCommunicator{
    /**
     * Opened by whichever of read or write runs first, then shared by both.
     */
    Socket modemSocket;

    /**
     * A read that waits longer than this fails, so a silent or half-open link is closed and
     * opened again on the next poll instead of blocking the poller for good.
     */
    private static final int READ_TIMEOUT_MS = 10000;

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
        // Each call waits for the modem's next data and returns the bytes of that one read.
        final byte[] response = new byte[1024];

        if(modemSocket == null){
            modemSocket = openSocket();
        }

        final InputStream modemIn = modemSocket.getInputStream();
        //read and log whatever the modem sends
        int bytes_read;
        try{
            bytes_read = modemIn.read(response);
        }catch(IOException e){
            closeSocket();
            throw e;
        }
        if(bytes_read == -1){
            closeSocket();
            throw new IOException("modem connection closed");
        }
        // Prints the bytes of the read as UTF-8.
        System.out.println(bytes_read + " modem in--->" + new String(response, 0, bytes_read, "UTF-8") + "<---");
        return Arrays.copyOf(response, bytes_read);
    }

    @Override
    public void write(byte[] request) throws IOException
    {
        //create connection
        if(modemSocket == null){
            modemSocket = openSocket();
        }

        // The flush sends the request at once instead of leaving it buffered.
        try{
            OutputStream os = modemSocket.getOutputStream();
            System.out.println("writing!!");
            os.write(request);
            os.flush();
        }catch(IOException e){
            closeSocket();
            throw e;
        }
    }

    private Socket openSocket() throws IOException{
        Socket s = new Socket(modemIP, radarPort);
        s.setSoTimeout(READ_TIMEOUT_MS);
        return s;
    }

    private void closeSocket(){
        if(modemSocket != null){
            try{
                modemSocket.close();
            }catch(IOException e){
                e.printStackTrace();
            }
            modemSocket = null;
        }
    }
}
