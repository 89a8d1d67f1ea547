/*
 * Polls a radar unit through the modem once a minute and saves one reading per lane or approach.
 * start schedules RadarDataSender, which calls getAllLanes. That method sends a fixed request
 * frame through getRawData, then decodes fixed-offset byte fields of the reply into readings
 * stamped with the modem IP. Each frame has a ten-byte header and a body, each followed by a CRC-8
 * from getCRC, which uses a table filled in the constructor. getConfiguration sends a second
 * request, whose reply feeds RadarConfig and isChanged.
 */
package com.seltanex.smartzone.radarsensors;

import com.seltanex.solarnet.WavetronixRadarReading;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WavetronixProtocol extends RadarSensorProtocol{
    private final String LOG_ID = "WavetronixProtocol";
    private final byte READ   = (byte)0x00;
    private final byte WRITE  = (byte)0x01;
    private final byte RESULT = (byte)0x02;

    /**
     * Filled once by populateCrcTable in the constructor; getCRC reads it, so it must be ready
     * before any frame is built.
     */
    byte[] crc8table = new byte[256];
    byte octetMask = (byte)0xFF;

    //scheduled task instance
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    /**
     * Set only by RadarConfig.storeConfig, and getUnitType reads its units field, so storeConfig
     * must run first.
     */
    private RadarConfig current;

    public WavetronixProtocol(ModemCommunicator comm){
        super(comm);
        populateCrcTable();
    }

    @Override
    public void start(){
        RadarDataSender rds = new RadarDataSender();
        // The first poll runs at once, then one runs every 60 seconds. A poll that overruns delays
        // the next one; polls never overlap.
        executor.scheduleAtFixedRate(rds, 0, 60, TimeUnit.SECONDS);
    }

    @Override
    public void stop(){
        // shutdown cancels the periodic poll without interrupting a poll in progress, and the
        // executor cannot be scheduled again afterwards.
        executor.shutdown();
    }

    /**
     * Builds an 18-byte frame: ten header bytes, the header CRC, six body bytes (message id 0x70,
     * two zero bytes and three zero data bytes), then the body CRC. The payload byte 6 equals that
     * body length.
     */
    public byte[] getRawData(){
        byte[] msgVersion = new byte[]{(byte)0x5A, (byte)0x31};//Z1
        byte destSubID = (byte)0xFF;
        byte[] destID = new byte[]{(byte)0xFF, (byte)0xFF};
        byte sourceSubID = (byte)0x00;
        byte[] sourceID = new byte[]{(byte)0x00, (byte)0x00};//0
        byte seqNum = (byte)0x00;
        byte payload = (byte)0x06;//MB length
        // The header CRC covers these ten bytes only; the body gets its own CRC.
        byte headerCRC = getCRC(new byte[]{msgVersion[0],msgVersion[1],destSubID,destID[0],destID[1],sourceSubID,sourceID[0],sourceID[1],seqNum,payload});

        byte msgID = (byte)0x70;//p
        byte msgSubID = (byte)0x00;//none
        byte msgType = (byte)0x00;//none
        byte[] in = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00};
        byte bodyCRC = getCRC(new byte[]{msgID, msgSubID, msgType, in[0], in[1], in[2]});

        byte[] req = new byte[]{
            msgVersion[0],
            msgVersion[1],
            destSubID,
            destID[0],
            destID[1],
            sourceSubID,
            sourceID[0],
            sourceID[1],
            seqNum,
            payload,
            headerCRC,
            msgID,
            msgSubID,
            msgType,
            in[0],
            in[1],
            in[2],
            bodyCRC
        };
        // On an I/O failure the caller gets an empty array instead of an exception.
        byte[] res = new byte[0];
        try{
            comm.write(req);
            res = comm.read();
        }catch(IOException e){
            e.printStackTrace();
        }
        return res;
    }
    private ArrayList<WavetronixRadarReading> getAllLanes(){
        ArrayList<Byte> data = new ArrayList<Byte>();
        byte[] r = getRawData();
        // Replies shorter than 45 bytes give no readings, since bytes 43 and 44 hold the lane and
        // approach counts.
        if(r == null || r.length < 45){
            return new ArrayList<WavetronixRadarReading>();
        }
        // Both counts are signed bytes, so a value above 127 reads as negative; a total of zero or
        // less gives no readings.
        int numLanes =  r[43];
        int numApproaches = r[44];
        int total = numLanes + numApproaches;
        // Evaluating isChanged here sends a configuration request and waits for its reply before
        // any lane is decoded.
        byte flag_bits = (byte)(isChanged() << 7 |
                              0          << 6 |
                              0          << 5 |
                              0          << 4 |
                              ((total >> 24) & 255) << 3 |
                              ((total >> 16) & 255) << 2 |
                              ((total >> 8) & 255)  << 1 |
                              (total & 255));
        
        data.add(flag_bits);
        int n = numLanes+numApproaches;
        ArrayList<WavetronixRadarReading> lanes = new ArrayList<WavetronixRadarReading>();
        for(int i=0; i<n; i++){
            // The first numLanes records are lanes and the rest are approaches. The lane field
            // keeps the overall index i, so approach numbers follow on from the lanes.
            boolean is_lane = i < numLanes ? true : false;
            int offset = 0;
            if(n>0){
                // Records are 44 bytes after an 11-byte header, e.g. i = 2 starts at 11 + 2 * 44 =
                // 99.
                offset=11+((i)*(44));
            }
            // Stops at the first record whose bytes 0 to 44 past offset don't all fit, so a
            // truncated reply yields only its complete leading records.
            if(offset < 0 || offset + 44 >= r.length){
                break;
            }
            int average_decimal_speed = r[offset+14];
            // Speed is the low byte plus the next byte's low 7 bits shifted left 7, e.g. 10 and 1 give 10 + 128
            // = 138; bit 7 of that second byte is read as the validity flag.
            int average_speed = (r[offset+15] & 0xFF)+((r[offset+16] & 0x7F) << 7);
            boolean average_speed_valid = ((r[offset+16] >> 7) & 0x1) != 0;
            int eighty_five_decimal_speed = r[offset+34];
            int eighty_five_speed = (r[offset+35] & 0xFF)+((r[offset+36] & 0x7F) << 7);
            boolean eighty_five_speed_valid = ((r[offset+36] >> 7) & 0x1) != 0;
            // Volume is a 24-bit little-endian count in record bytes 17–19; for example, 0x10,
            // 0x02, 0x00 give 16 + 512 = 528.
            int volume = (r[offset+17] & 0xFF)+((r[offset+18] & 0xFF) << 8)+((r[offset+19] & 0xFF) << 16);
            // The whole part sits in byte 20 and the fraction in 256ths in byte 21, both scaled by
            // 100; for example, 3 and 128 give 300 + 50 = 350.
            float avg_occ_decimal = ((float)(r[offset+21] & 0xFF)/(float)256)*100;
            int average_occupancy = (int)(100*(r[offset+20] & 0xFF) + avg_occ_decimal);
            int headway = ((r[offset+37] & 0xFF)+((r[offset+38] & 0xFF) << 8)+((r[offset+39] & 0xFF) << 16));
            // Integer division truncates; for example, a raw 12345 gives a gap of 123.
            int gap = ((r[offset+40] & 0xFF)+((r[offset+41] & 0xFF) << 8)+((r[offset+42] & 0xFF) << 16))/100;
            // The four class counts use the same 24-bit little-endian layout in consecutive
            // three-byte groups starting at record byte 22.
            int class1_count = (r[offset+22] & 0xFF)+((r[offset+23] & 0xFF) << 8)+((r[offset+24] & 0xFF) << 16);
            int class2_count = (r[offset+25] & 0xFF)+((r[offset+26] & 0xFF) << 8)+((r[offset+27] & 0xFF) << 16);
            int class3_count = (r[offset+28] & 0xFF)+((r[offset+29] & 0xFF) << 8)+((r[offset+30] & 0xFF) << 16);
            int class4_count = (r[offset+31] & 0xFF)+((r[offset+32] & 0xFF) << 8)+((r[offset+33] & 0xFF) << 16);
            int approach_count = r[offset+44];

            WavetronixRadarReading wrr = new WavetronixRadarReading();
            wrr.date=System.currentTimeMillis();
            wrr.average=average_speed;
            wrr.eightyFiveSpeed=eighty_five_speed;
            wrr.volume=volume;
            wrr.averageOccupancy=average_occupancy;
            wrr.gap=gap;
            wrr.lane=i;
            wrr.class1Count=class1_count;
            wrr.class2Count=class2_count;
            wrr.class3Count=class3_count;
            wrr.class4Count=class4_count;
            wrr.isAverageSpeedValid=average_speed_valid;
            wrr.isEightyFiveSpeedValid=eighty_five_speed_valid;
            wrr.isLane=is_lane;
            lanes.add(wrr);
        }
        return lanes;
    }
    //sender instance
    private class RadarDataSender implements Runnable{
        @Override
        public void run(){
            // Every reading gets the unit id before any is saved. An exception while saving is
            // printed and skips the remaining saves of this poll; catching it keeps the scheduled
            // task running.
            ArrayList<WavetronixRadarReading> lanes = getAllLanes();
            try{
                for(WavetronixRadarReading wrr : lanes){
                    wrr.unitID=comm.modemIP;
                }
                for(WavetronixRadarReading wrr : lanes){
                    wrr.save();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    //config instance
    class RadarConfig{
       char orientation;
       String location;
       String description;
       String serialNumber;
       int units;//UNITS: 0=KPH 1=MPH
       public RadarConfig(byte[] config){

       }
       public void storeConfig(){
           // Sends a fresh configuration request and replaces current with a config built from the
           // reply.
           current = new RadarConfig(getConfiguration());
       }
    }

    public int isChanged(){
        // Returns 0 or 1 so the result can be shifted straight into the top bit of the flag byte
        // in getAllLanes. Each call costs one configuration request round trip.
        if(current == new RadarConfig(getConfiguration())){
            return 0;//unchanged
        }else{
            return 1;
        }
    }

    /**
     * Builds a 15-byte frame with the same header as getRawData, but with payload length 3 and
     * message id 0x2A with no data bytes. An I/O failure gives an empty array.
     */
    public byte[] getConfiguration(){
        byte[] msgVersion = new byte[]{(byte)0x5A, (byte)0x31};//Z1
        byte destSubID = (byte)0xFF;
        byte[] destID = new byte[]{(byte)0xFF, (byte)0xFF};
        byte sourceSubID = (byte)0x00;
        byte[] sourceID = new byte[]{(byte)0x00, (byte)0x00};//0
        byte seqNum = (byte)0x00;
        byte payload = (byte)0x03;//MB length
        byte headerCRC = getCRC(new byte[]{msgVersion[0],msgVersion[1],destSubID,destID[0],destID[1],sourceSubID,sourceID[0],sourceID[1],seqNum,payload});

        byte msgID = (byte)0x2A;//*
        byte msgSubID = (byte)0x00;//none
        byte msgType = (byte)0x00;//none
        byte bodyCRC = getCRC(new byte[]{msgID, msgSubID, msgType});

        byte[] req = new byte[]{
            msgVersion[0],
            msgVersion[1],
            destSubID,
            destID[0],
            destID[1],
            sourceSubID,
            sourceID[0],
            sourceID[1],
            seqNum,
            payload,
            headerCRC,
            msgID,
            msgSubID,
            msgType,
            bodyCRC
        };
        byte[] res = new byte[0];
        try{
            comm.write(req);
            res = comm.read();
        }catch(IOException e){
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getUnitType(){
        // Any units value other than 0 or 1 gives UNKNOWN.
        switch(current.units){
            case 0:
                return "KPH";
            case 1:
                return "MPH";
        }
        return "UNKNOWN";
    }

    @Override
    public void doConfigurationProxy(){

    }

    /**
     * For each byte value, runs eight shift steps with polynomial 0x1C. When the top bit was clear
     * before a shift, the polynomial is XORed in after it.
     */
    private void populateCrcTable(){
        byte crcValue = 0;
        byte polynomial = (byte)0x1C;
        for(int i=0; i<256; i++){
            crcValue = (byte)i;
            for(int j=0; j<8; j++){
                if((crcValue & (byte)0x80) == 0){
                    crcValue = (byte)(crcValue << 1);
                    crcValue = (byte)(crcValue ^ polynomial);
                }else{
                    crcValue = (byte)(crcValue << 1);
                }
                // Rewritten on every step, so the value left after the eighth step is the one
                // kept.
                crc8table[i] = (byte)(crcValue & octetMask);
            }
        }
    }

    /**
     * Table-driven CRC-8 starting from 0: each byte is XORed with the running CRC, and the result
     * indexes the table. An empty array gives 0.
     */
    public byte getCRC(byte[] data){
        byte crc = 0;
        int i = 0;
        int index = 0;
        for(i=0; i<data.length; i++){
            //table index must stay within 0-255 even for negative bytes
            index = (crc ^ data[i]) & 0xFF;
            crc = crc8table[index];
        }
        return crc;
    }
}
