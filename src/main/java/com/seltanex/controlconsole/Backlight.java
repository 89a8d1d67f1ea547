/*
 * Drives the display backlight either through a one-byte control device file or, when that file is
 * absent, through native methods. The static initializer opens the device once and keeps a
 * one-byte buffer. setBacklightLevel() turns the stored level, or an active override, into a
 * command byte and writes it only when it differs from the last byte sent. It also updates the
 * battery module's backlight voltage offset. on() switches between an override of 0 (off) and no
 * override (-1), then reapplies the level through the same path.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.events.BatterySource;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Backlight
{
    private static final String LOG_ID = "BackLight";

    /**
     * Override level that takes precedence over backlightLevel; -1 means no override is active,
     * and 0 is used by on(false) to darken the backlight.
     */
    private static volatile int backlightOverride = -1;
    private static volatile int backlightLevel = 10;
    public static boolean useBacklightLevels = false;
    
    private static FileOutputStream backlightOut = null;
    private static FileChannel backlightChannel = null;
    private static ByteBuffer backlightBuffer = null;
    private static byte [] backlightData = null;
    
    /**
     * Opens the control device once; on failure all four device fields are reset to null so every
     * later call treats the device as absent and falls back to the native or board-specific path.
     */
    static
    {
        File f = InformationDaemon.deviceFile("/dev/backlight_control");
        if (f.exists())
        {
            try  {
                backlightOut = new FileOutputStream(f);
                backlightChannel = backlightOut.getChannel();
                // The single array element doubles as a cache of the last byte written, starting
                // at 0; a command byte always has bits 0xc0 set, so the first call always writes.
                backlightData = new byte[1];
                backlightBuffer = ByteBuffer.wrap(backlightData, 0, 1);
            } catch (IOException ex) {
                ex.printStackTrace();
                backlightOut = null;
                backlightChannel = null;
                backlightData = null;
                backlightBuffer = null;
            }
        }
    }
    

    /**
     * The requested level is stored only when useBacklightLevels is set; otherwise the call is
     * ignored entirely and the previously stored level stays in force.
     */
    public static void setBacklightLevel(int level)
    {
        if(useBacklightLevels) {
            backlightLevel = level;
            setBacklightLevel();
        }
    }


    /**
     * The command byte ORs 0xc0 with the level, e.g. level 10 gives 0xCA, and the device is
     * written only when this byte changes, so repeated calls with the same level cost no I/O.
     */
    public static void setBacklightLevel()
    {
        if (backlightBuffer != null)
        {
            byte val;
         
            if (backlightOverride == -1)
                val = (byte)(0xc0 | backlightLevel);
            else
                val = (byte)(0xc0 | backlightOverride);
            
            if (backlightData[0] != val)
            {
                backlightData[0] = val;
                // The channel write advances the buffer position to 1, so it must be rewound
                // before each write or nothing would be sent.
                backlightBuffer.position(0);
                try {
                    backlightChannel.write(backlightBuffer);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Adjust how much the backlight is assumed to affect the
            // battery reading, based on the configured voltage drop.
            String lvd = InformationDaemon.getConfiguration("LED Backlight Voltage Drop");
            // Takes the low four bits of the command byte shifted right by one as a step count;
            // level 10 gives 10 >> 1 = 5 steps, i.e. 0.5V for "high" or 0.25V for "low". Any other
            // setting leaves the offset unchanged.
            if ("high".equals(lvd))
            {
                // 0.1V drop per step, 0 to 7.
                BatterySource.backlightOffset = 0.1 * ((0x0f & val) >> 1);
            }
            else if ("low".equals(lvd))
            {
                // 0.05V drop per step, 0 to 7.
                BatterySource.backlightOffset = 0.05 * ((0x0f & val) >> 1);
            }
        }
        else if ( DisplayController.isRstSltBoard() )
        {
            Log.error(LOG_ID, "Implement the backlight control on the RSTSLT." );
        }
        else
        {
            // UnsatisfiedLinkError is caught here because the native method only works if its
            // library was loaded; otherwise a warning is logged instead of failing.
            try { setLevel(backlightLevel); } catch (UnsatisfiedLinkError ex) { Log.warn(LOG_ID, "No backlight device: " + ex); }
        }
    }
    
    private static native void setLevel(int level);

    private static native void setOn(boolean on);


    /**
     * Switching on waits 10 ms and clears the override so the stored level returns. Switching off
     * forces an override of 0, which the device path sends as 0xc0.
     */
    public static void on(boolean on) 
    {
        if ( DisplayController.isRstSltBoard() )
        {
            Log.error(LOG_ID, "Implement the backlight control on the RSTSLT." );
        }
        else
        {
            // Without the device file the native library switches the backlight.
            if (backlightBuffer == null) {
                try { setOn(on); } catch (UnsatisfiedLinkError ex) { Log.warn(LOG_ID, "No backlight device: " + ex); }
            }
            if (on) {
                try { Thread.sleep(10); } catch (Exception ex) {}
                backlightOverride = -1;
                setBacklightLevel();
            } else {
                backlightOverride = 0;
                setBacklightLevel();
            }
        }
    }
}
