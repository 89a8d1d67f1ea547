/*
 * Offers three actions that each write one value of the "NTCIP Interface Control" setting through
 * InformationDaemon and then show a response text. action matches the selected item by reference
 * against the stored rows. On success it returns the page id. If the write throws any Error or
 * Exception, it logs a message without the exception and returns -1. Any other item falls through
 * to return id. reset does nothing because the page reads no device state.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class NTCIPUTMCPage extends CharCellPage {
    private static final String LOG_ID = "NTCIPUTMCPage";

    DisplayItem ntcipOn;
    DisplayItem ntcipOff;
    DisplayItem ntcipDisabled;

    public NTCIPUTMCPage() {
        addOption("NTCIP CONFIGURATION", 1, true);

        ntcipOn = addOption("NTCIP ON", 2, false).addAction();
        ntcipOff = addOption("NTCIP OFF", 2, false).addAction();
        ntcipDisabled = addOption("DISABLE NTCIP", 2, false).addAction();
    }

    @Override
    public int action (DisplayItem action)
    {
        if (action == ntcipOn) {
            try {
                InformationDaemon.setConfiguration("NTCIP Interface Control", "on");
                setActionResponse("NTCIP ON");
                return id;
            } catch (Error | Exception e) {
                Log.error(LOG_ID, "Failed to set NTCIP On");
                return -1;
            }
        }
        if (action == ntcipOff) {
            try {
                InformationDaemon.setConfiguration("NTCIP Interface Control", "off");
                setActionResponse("NTCIP OFF");
                return id;
            } catch (Error | Exception e) {
                Log.error(LOG_ID, "Failed to set NTCIP Off");
                return -1;
            }
        }
        if (action == ntcipDisabled) {
            try {
                InformationDaemon.setConfiguration("NTCIP Interface Control", "disabled");
                setActionResponse("NTCIP DISABLED");
                return id;
            } catch (Error | Exception e) {
                Log.error(LOG_ID, "Failed to disable NTCIP");
                return -1;
            }
        }

        return id;
    }

    @Override
    public void reset() {
    }
}
