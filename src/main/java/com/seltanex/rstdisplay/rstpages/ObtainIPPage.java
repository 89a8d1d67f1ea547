/*
 * Offers a single SAVE action that switches Ethernet to DHCP by rewriting network.conf.
 * readConfiguration loads the mode, address, netmask and gateway from that file at construction
 * and on each reset. action then writes the file back with IPV4_MODE=dhcp and carries over the
 * last-read address, gateway and netmask values.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ObtainIPPage extends CharCellPage
{
    private static final String LOG_ID = "ObtainIPPage";

    private static final File NETWORK_CONF = InformationDaemon.deviceFile("/etc/network.conf");

    String gateway="";
    String netmask="";
    String mode="";

    DisplayItem obtainIP;

    String ip="";

    public ObtainIPPage()
    {
        readConfiguration();

        addOption("AUTO IP", 1, true);

        obtainIP = addOption("SAVE", 2, false).setData(ip).addAction();
    }

    @Override
    public int action(DisplayItem action)
    {
        if (action==obtainIP)
        {
            try
            {
                // Opening with append set to false truncates the file, so only the lines written
                // below remain; any other lines the file held are lost.
                PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter(NETWORK_CONF,false)));
                conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");

                conf.println("IPV4_MODE=dhcp");
                ControlConsole.log("Set Ethernet mode to DHCP");

                conf.println("");
                conf.println("# These are only used when IPV4_MODE is 'static'");
                conf.println("IPV4_ADDRESS=" + ip);
                conf.println("IPV4_GATEWAY=" + gateway);
                conf.println("IPV4_NETMASK=" + netmask);

                conf.println("");

                conf.close();
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID,"Error saving automatically obtained IP Address");
            	return -1;
            }
        }
        
        // Returns 1 after a successful save and for any item other than SAVE.
        return 1;
    }

    @Override
    public void reset()
    {
        // Rereading on reset makes the SAVE row show the address currently in the file.
        readConfiguration();

        obtainIP.setData(ip);
    }

    private void readConfiguration()
    {
        // If the file is missing, the fields keep their previous values, which are empty strings
        // the first time.
        if(NETWORK_CONF.exists())
        {
            try (BufferedReader r = new BufferedReader(new FileReader(NETWORK_CONF))) {
                String s;

                while ((s=r.readLine())!=null)
                {
                    // A key counts only at the very start of a line. A later duplicate line
                    // overwrites an earlier one. mode is read but never written back.
                    if (s.indexOf("IPV4_MODE=")==0) mode=s.substring("IPV4_MODE=".length());
                    if (s.indexOf("IPV4_ADDRESS=")==0) ip=s.substring("IPV4_ADDRESS=".length());
                    if (s.indexOf("IPV4_NETMASK=")==0) netmask=s.substring("IPV4_NETMASK=".length());
                    if (s.indexOf("IPV4_GATEWAY=")==0) gateway=s.substring("IPV4_GATEWAY=".length());
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
