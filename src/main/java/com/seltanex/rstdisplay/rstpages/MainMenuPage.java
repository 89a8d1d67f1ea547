/*
 * Builds the top-level menu, whose rows link to other pages by number and with DISPLAY as the
 * start row. The INFORMATION row is left out when the first display driver looks like a radar
 * speed trailer or the unit is a speed limit trailer.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.rstdisplay.RSTHandler;

public class MainMenuPage extends CharCellPage
{
    RSTHandler rstHandler;
    
    public MainMenuPage(RSTHandler theHandler)
    {
        rstHandler = theHandler;
        
        addOption("MAIN MENU", 1, true);
        addOption("DISPLAY", 2, false).setLink(2).setStart();
        if(!DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() && !DisplayController.isSpeedLimitTrailer())
        {
            addOption("INFORMATION", 2, false).setLink(5);
        }
        addOption("TOOLS", 2, false).setLink(6);
        addOption("SETTINGS", 2, false).setLink(7);
    }

    @Override
    public int action(DisplayItem action)
    {
        return id;
    }
}
