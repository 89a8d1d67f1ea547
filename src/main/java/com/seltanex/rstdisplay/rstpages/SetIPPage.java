/*
 * Shows the device's IPv4 address as twelve editable digits, three per octet, and writes the
 * edited address back to the network configuration file. readConfiguration loads the address,
 * netmask and gateway from the file. ipToArray turns the address into ipArray, which edit,
 * keyboardChar and keyboardBackspace change one digit at a time, and arrayToIP redraws the result.
 * getCurrentEditIndex turns a digit index into a screen column by skipping the dots. On action,
 * formatIP strips the padding and writeConfiguration rewrites the file with the new address and
 * the gateway and netmask read earlier.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

public class SetIPPage extends CharCellPage
{
    //Log initialization
    private static final String LOG_ID = "SetIPPage";

    //=============================================================================
    // DATA
    //=============================================================================
    DisplayItem setIP;
    /**
     * Each slot holds one decimal digit. Slots 0 to 2 hold the first octet, 3 to 5 the second, and
     * so on, with each octet padded with leading zeros.
     */
    int[] ipArray = new int[12];
    private static final File NETWORK_CONF = InformationDaemon.deviceFile("/etc/network.conf"); //This is the file that the network configuration will be written to, and should be used to find the current configuration
	
	//=============================================================================
    // VARIABLES
    //=============================================================================
	private String mode;
	private String ipAddr;
	private String netmask;
	private String gateway;
	
    //=============================================================================
    // CONSTRUCTOR
    //=============================================================================
	public SetIPPage()
	{
		// Must run before ipToArray, which reads the ipAddr field that this call fills.
		readConfiguration();
		ipToArray(ipAddr);
		
		addOption ( "ASSIGN IP ADDRESS", 0, true);
		setIP = addOption ( "IP", 1, false).setData(ipAddr).setEditableMultiStage(true, 12);
	}

    //=============================================================================
    // METHODS
    //=============================================================================
	@Override
	public int action ( DisplayItem action)
	{
		boolean success = false;
		try
		{
			if(action == setIP)
			{
				ipAddr = formatIP (action.getStringData());
				success = writeConfiguration(ipAddr, gateway, netmask);
				Log.info(LOG_ID, "User set IP Address: "+ipAddr);
				if(success)
				{
					setActionResponse("SET:"+ipAddr);
				}
				else
				{
					setActionResponse("FAILED TO SET IP");
				}
			}
			// Returns the inherited id after normal completion, including when action is not
			// setIP. It returns -1 only after an exception.
			return id;
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Error with set IP page action exectution", e);
		}
		return -1;
	}
	
	@Override
	public int edit( DisplayItem edit, int direction)
	{		
		// Digits are clamped to the range 0 to 9 and do not wrap. Direction 1 lowers the digit at
		// the cursor and direction 0 raises it.
		if(direction ==1)
		{
			int ipIndex = edit.getMultiEditIndex();
			if(ipArray[ipIndex] > 0)
			{
				ipArray[ipIndex]-= 1;
			}
		}
		
		if(direction == 0)
		{
			int ipIndex = edit.getMultiEditIndex();
			if(ipArray[ipIndex] < 9)
			{
				ipArray[ipIndex]+=1;
			}
		}
		 
		String updatedIP = arrayToIP();
		setIP.setData(updatedIP);		
		return getCurrentEditIndex(edit);
	}
	
	public String arrayToIP()
	{
		String ip = "";
		// A dot follows slots 2, 5 and 8, which gives the XXX.XXX.XXX.XXX layout that
		// getCurrentEditIndex assumes.
		for (int i =0; i<12; i++)
		{
			ip += Integer.toString (ipArray[i]);
			if(i==2) { ip+="."; } //Inject dots in between every 3 slots as needed
			if(i==5) { ip+="."; }
			if(i==8) { ip+="."; }
		}
		
		return ip;
	}
	
	private void ipToArray(String givenIP) 
    {   
		try
		{
	        // Pattern.quote makes the dot literal, because split takes a regex in which an
	        // unquoted dot would match any character.
	        String[] sections = givenIP.split(Pattern.quote("."));
	
	        if (sections.length != 4) //If network not of standard XXX.XXX.XXX.XXX form, return nothing
	        {
	            return;
	        }
	
	        for (int i = 0; i < 4; i++) 
	        {
	            // Right-aligns each octet of length L in its three slots: a slot j with j+L<3
	            // becomes 0, and the rest take the matching digit. For "10", slot 0 is 0, slot 1
	            // gets substring(0,1)="1", and slot 2 takes the last character "0", giving 010.
	            for (int j = 0; j < 3; j++) 
	            {
	                if (j + sections[i].length() < 3) 
	                {
	                    ipArray[j + (3 * i)] = 0;
	                }
	                else 
	                {
	                    if (j + 1 > sections[i].length()) 
	                    {
	                        ipArray[j + (3 * i)] = Integer.parseInt ( sections[i].substring (sections[i].length() - 1), 10);
	                    } 
	                    else 
	                    {
	                        ipArray[j + (3 * i)] = Integer.parseInt (
	                                sections[i].substring((j - (3 - sections[i].length())), (j - (3 - sections[i].length()) + 1)), 10);
	                    }
	                }
	            }
	        }
	        ipAddr = arrayToIP();
		}
		catch (Error | Exception e)
		{
			// A null address or a part that fails to parse is logged here, and ipArray keeps
			// whatever digits it held before the failure.
			Log.error(LOG_ID, "Failure creating an editable array from the given ip: "+givenIP, e);
		}
    }
	
	@Override
	public int getCurrentEditIndex(DisplayItem editItem)
	{
		int ipIndex = editItem.getMultiEditIndex();
		int editIndex = 0;
		
		// Adds one column for each dot before the digit: slots 3 to 5 add 1, 6 to 8 add 2, and 9
		// to 11 add 3. For example, slot 7 maps to column 9 past the item's edit index, which is
		// the middle digit of the third octet.
		if(ipIndex >= 3)
		{
			if(ipIndex < 6 && ipIndex >= 3)
			{
				editIndex += 1;
			}
			else if(ipIndex < 9 && ipIndex >= 6)
			{
				editIndex += 2;
			}
			else if(ipIndex < 12 && ipIndex >= 9)
			{
				editIndex += 3;
			}
		}
		return (editIndex + editItem.getEditIndex() + editItem.getMultiEditIndex());
	}
	
	@Override
	public int keyboardChar(DisplayItem edit, char c )
	{
		if ( edit == setIP)
		{
			if(Character.isDigit(c))
			{
				int ipIndex = edit.getMultiEditIndex();
				// A typed digit fills the slot under the cursor and the cursor moves right. If the
				// item then reports that editing is done, the cursor steps back so it stays on the
				// last slot.
				ipArray[ipIndex] = Character.getNumericValue(c);
				String updatedIP = arrayToIP();
				edit.setData(updatedIP);
				ipIndex++;
				edit.setMultiEditIndex(ipIndex);
				if(edit.isEditDone())
				{
					ipIndex--;
					edit.setMultiEditIndex(ipIndex);
					return getCurrentEditIndex(edit);
				}
			}
			return getCurrentEditIndex(edit);
		}
		return getCurrentEditIndex(edit);
	}
	
	@Override
	public int keyboardBackspace(DisplayItem edit)
	{
		if(edit == setIP)
		{
			int pinIndex = edit.getMultiEditIndex();
			// Clears the digit under the cursor to 0 and moves the cursor one slot left.
			ipArray[pinIndex] = 0;
			String updatedPin = arrayToIP();
			edit.setData(updatedPin);
			pinIndex--;
			edit.setMultiEditIndex(pinIndex);
			return getCurrentEditIndex(edit);
		}
		return getCurrentEditIndex(edit);
	}
	
	public String formatIP(String givenIP)
	{
		try
		{
	        String[] sections = givenIP.split(Pattern.quote("."));
	
	        if (sections.length != 4) //If network not of standard N.N.N.N form, format
	        {
	            return "000.000.000.000";
	        }
	
            int sec0 = Integer.parseInt (sections[0], 10);
            int sec1 = Integer.parseInt (sections[1], 10);
            int sec2 = Integer.parseInt (sections[2], 10);
            int sec3 = Integer.parseInt (sections[3], 10);
            if (sec0 > 255 || sec1 > 255 || sec2 > 255 || sec3 > 255)
            {
                return null;
            }
            String formattedIP = Integer.toString (sec0)+ "." + Integer.toString (sec1) + "." +
            Integer.toString (sec2) + "." + Integer.toString (sec3);
            return formattedIP;
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Error formatting IP for display ", e);
		}
		return "000.000.000.000";
	}
	
	@Override
	public void reset()
	{
		// The cursor returns to the first digit before the address is reloaded, so the next edit
		// starts at the first octet.
		setIP.setMultiEditIndex (0);

		readConfiguration(); //Read the current network configuration file for the current set ip address
		ipToArray(ipAddr); //Create an array representation of the current ip
		setIP.setData(ipAddr); //Display the current IP from the array
	}
	
	private void readConfiguration()
	{
		if (NETWORK_CONF.exists())
		{
			try (BufferedReader r = new BufferedReader(new FileReader(NETWORK_CONF)))
			{
				String line;
				while((line = r.readLine()) != null)
				{
					// Each substring length equals the length of its prefix, so only the value is
					// kept. A later line with the same key overwrites an earlier one. A missing
					// file leaves the fields as they were.
					if (line.indexOf("IPV4_MODE=") == 0) mode = line.substring(10);
					if (line.indexOf("IPV4_ADDRESS=") == 0) ipAddr = line.substring(13);
					if (line.indexOf("IPV4_NETMASK=") == 0) netmask = line.substring(13);
					if (line.indexOf("IPV4_GATEWAY=") == 0) gateway = line.substring(13);
				}
			}
			catch (IOException ex)
			{
				Log.error(LOG_ID, "Error reading current IP config");
			}
		}
	}
	
	private boolean writeConfiguration(String ipInput, String gatewayInput, String netmaskInput)
	{
		try
		{
			// All three values must be present. If the file had no gateway or netmask line,
			// nothing is written and action reports failure.
			if(ipInput == null || gatewayInput == null || netmaskInput == null)
			{
				Log.error(LOG_ID, "Could not write configuration with null IP settings");
				return false;
			}

			// FileWriter with append set to false truncates the file, so the whole file is
			// rewritten in static mode each time, and the mode read earlier is not carried over.
			PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter(NETWORK_CONF, false)));
			//RemoteSol ip configuration
			conf.println("IPV4_MODE=static");
			conf.println("");
			conf.println("# These are only used when IPV4_MODE is 'static'");
			conf.println("IPV4_ADDRESS=" + ipInput);
			conf.println("IPV4_GATEWAY=" + gatewayInput);
			conf.println("IPV4_NETMASK=" + netmaskInput);
			conf.println("");


			conf.close();

			return true;
		}
		catch (IOException e)
		{
			Log.error(LOG_ID, "Could not write configuration for static IP ", e);
			return false;
		}
	}
}
