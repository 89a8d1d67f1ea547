/*
 * Lists the serial modem configuration files found in the multiplexer configs directory as
 * selectable options and, when one is picked, sends that file's contents to InformationDaemon as
 * the new serial modem configuration. getConfig builds the options at construction and on reset,
 * and it keeps configs and modemDisplayOptions aligned by index so that action can map the chosen
 * item back to a file name. dispose removes the option items and empties modemDisplayOptions, so a
 * following reset adds fresh items instead of retitling the old ones. At most six configs get an
 * option, however many files exist.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SerialModemPage extends CharCellPage
{
	//=========================================================================
	// DATA
	//=========================================================================
	String[] configs = new String[6];
	
	/**
	 * Slot i holds the option for the file name at configs[i] after getConfig runs. A slot stays
	 * null if its file could not be read.
	 */
	DisplayItem[] modemDisplayOptions = new DisplayItem[6];
	String[] modemOptions;
	
	//Log initialization
    private static final String LOG_ID = "SerialModemPage";
	
	//=========================================================================
	// CONSTRUCTOR
	//=========================================================================

	public SerialModemPage()
	{
        // Add the title for this serial modem screen
		addOption("SELECT YOUR SERIAL MODEM", 1, true);
		
		getConfig();
	}
	
	//=========================================================================
	// METHODS
	//=========================================================================
	/**This method is executed when any of the options from list of serial
	 *  modem settings are chosen, and basically passes those options to the
	 *  set config method.
	 */
	public int action(DisplayItem action)
	{
		
		// Items are matched by identity, so the chosen item's index selects the file name at the
		// same index in configs. Each branch returns 50 after a successful set and -1 after a
		// failure. An item that matches no slot falls through to -1.
		try
		{
            if(action == modemDisplayOptions[0])
            {
                if(setConfig(configs[0]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
            else if(action == modemDisplayOptions[1])
            {
                if(setConfig(configs[1]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
            else if(action == modemDisplayOptions[2])
            {
                if(setConfig(configs[2]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
            else if(action == modemDisplayOptions[3])
            {
                if(setConfig(configs[3]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
            else if(action == modemDisplayOptions[4])
            {
                if(setConfig(configs[4]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
            else if(action == modemDisplayOptions[5])
            {
                if(setConfig(configs[5]))
                {
                	setActionResponse("SUCCESS, REBOOT");
                    return 50;
                }
                else
                {
                	setActionResponse("ERROR");
                    return -1;
                }
            }
        }
        catch(Error | Exception e)
        {
        	// Anything thrown while matching or setting is logged and returned as -1, with no
        	// response text set.
        	Log.error(LOG_ID, "Error with serial modem action : ", e);
        	return -1;
        }
		return -1;
	}
	
	/**This method gathers the options for serial modem settings, reads the
	 *  current serial modem setting, and adds an option to the page for each
	 *  available config.
	 */
	private void getConfig()
	{
		// File.list returns null when the directory is missing or cannot be read, and in that case
		// a single placeholder name is used.
		File f = new File("/usr/py/multiplexer/configs/");
		configs = f.list();
		
		if (configs == null)
		{
			configs = new String[]{"No Serial Modem"};
		}
		else
		{
			// Sorting gives a stable order, so the same files appear at the same option positions
			// after each reset.
			Arrays.sort(configs);
		}
		
		String currentConfig;
		try
		{
			// If the current config cannot be read, the method returns before adding any options,
			// and the page keeps only its title.
			currentConfig = InformationDaemon.getSerialModemConfig();
		}
		catch (IOException e)
		{
			Log.error(LOG_ID, "Error reading current serial modem configuration: ", e);
			return;
		}
		
		// A null current config also skips the loop, so no options are added.
		if( currentConfig == null)
		{
			Log.error(LOG_ID, "Current serial modem config is null: ");
		}
		else
		{
			// Only the first six sorted names get options, because the loop is capped by the
			// length of modemDisplayOptions.
			for(int index = 0; index < Math.min(configs.length, modemDisplayOptions.length); index++)
			{
				try
				{
					// The whole file is read so it can be compared with the current configuration
					// text. A match is only printed and does not change how the option is shown.
					String cfg = FileUtils.slurp( "/usr/py/multiplexer/configs/" + configs[index]);
					System.out.println("SerialModemPage getConfig() looping through configs " + configs[index]);

					if(currentConfig.equals(cfg))
					{
						System.out.println("SerialModemPage getConfig() found current config");
						//TODO change the current config to show in display (-)

					}
					// A slot that still holds an item is reused with new text. After dispose every
					// slot is null, so new items are added instead.
					if(modemDisplayOptions[index] != null)
					{
						modemDisplayOptions[index].addAction().setText(configs[index].toUpperCase());
					}
					else
					{
						modemDisplayOptions[index] = addOption(configs[index].toUpperCase(), 2, false).addAction();
					}
				}
				catch (IOException e)
				{
					// A file that fails to read leaves its slot unchanged, and the loop goes on
					// with the next name.
					Log.error(LOG_ID, "Error parsing configs: ", e);
					e.printStackTrace();

				}
			}
		}		
	}
	
	/**
	 * Reads the chosen file from the configs directory and passes its full text to
	 * InformationDaemon. If reading or setting throws, it logs the error and returns false.
	 */
	private boolean setConfig(String selection)
	{

		try
		{
			String config = "/usr/py/multiplexer/configs/"+selection;
			InformationDaemon.setSerialModemConfig(FileUtils.slurp(config));
			return true;
		}
		catch (Error | Exception e)
		{
			Log.error(LOG_ID, "Error setting serial Modem Config: ", e);
			return false;
		}
		
	}
	
	/**
	 * Saves the given page position into the inherited pageStart, pageIndex and pageLine fields.
	 * It then removes every option item so that reset can rebuild the list from the directory.
	 */
	public void dispose(int start, int index, int line)
	{
		pageStart = start;
		pageIndex = index;
		pageLine = line;
		for(int i=0; i<modemDisplayOptions.length; i++)
		{
			if(modemDisplayOptions[i]!=null)
			{
				removeOption(modemDisplayOptions[i]);
			}
		}
		modemDisplayOptions = new DisplayItem[6];
	}

	/**
	 * Rescans the directory and re-adds the options. Call it after dispose so that new items are
	 * created rather than existing ones being retitled.
	 */
	public void reset()
	{
		getConfig();
	}
}
