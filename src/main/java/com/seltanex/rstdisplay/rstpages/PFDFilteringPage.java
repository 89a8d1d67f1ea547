/*
 * Offers three actions that set the "PFD Filter" setting through InformationDaemon to "on", "test"
 * or "off" and print a line to standard output. Each returns 55 on success and -1 if the write
 * throws; any other item returns the page id.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class PFDFilteringPage extends CharCellPage
{
    DisplayItem pfdFiltered;
    DisplayItem pfdTest;
    DisplayItem pfdRaw;

    private static final String LOG_ID = "RST PFD Filtering";

    public PFDFilteringPage() {
        addOption("PFD FILTERING", 1, true);

        pfdFiltered = addOption("FILTERED", 2, false).addAction();
        pfdTest = addOption("TEST", 2, false).addAction();
        pfdRaw = addOption("RAW", 2, false).addAction();
    }

    @Override
    public int action (DisplayItem action)
    {
        try
        {
            if (action == pfdFiltered)
            {
                System.out.println("FILTERED PFD ON");
                try {
                    InformationDaemon.setConfiguration("PFD Filter", "on");
                    return 55;
                } catch (Error | Exception pfdError) {
                    Log.error(LOG_ID, "Error turning PFD Filter on", pfdError);
                    return -1;
                }
            }

            if (action == pfdTest)
            {
                System.out.println("TEST PFD");
                try {
                    InformationDaemon.setConfiguration("PFD Filter", "test");
                    return 55;
                } catch (Exception e) {
                    Log.error(LOG_ID, "Unable to modify Pixel Failure Detection Filtering", e);
                    return -1;
                }
            }

            if (action == pfdRaw)
            {
                System.out.println("RAW PFD");
                try {
                    InformationDaemon.setConfiguration("PFD Filter", "off");
                    return 55;
                } catch (Exception ex) {
                    Log.error(LOG_ID, "Error turning PFD Filter off", ex);
                    return -1;
                }
            }
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID,"Error with saving PFD action: ", e);
            return -1;
        }

        return id;

    }
}
