package com.seltanex.smartzone.radarsensors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls a Houston Radar speed sensor through the modem. Each request is one ASCII line asking for
 * the speeds measured since the last request, in miles per hour; the radar answers one line,
 * "SPD" followed by the speeds separated by commas. The communicator's reader shows the answers.
 */
public class HoustonRadarProtocol extends RadarSensorProtocol{
    static final byte[] SPEED_REQUEST = "SPD? MPH\r\n".getBytes(StandardCharsets.US_ASCII);

    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public HoustonRadarProtocol(ModemCommunicator comm){
        super(comm);
    }

    @Override
    public void start(){
        // First poll at once, then every 10 seconds.
        executor.scheduleAtFixedRate(this::poll, 0, 10, TimeUnit.SECONDS);
    }

    private void poll(){
        try{
            comm.write(SPEED_REQUEST);
            // read returns one answer per call, so each poll reads the answer to its request.
            comm.read();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public void stop(){
        executor.shutdown();
    }

    @Override
    public void doConfigurationProxy(){

    }

    /**
     * The requests ask for miles per hour.
     */
    @Override
    public String getUnitType(){
        return "MPH";
    }
}
