package com.seltanex.rstdisplay.rstpages;

/**
 * A page that holds options to enable or disable an SLT
 */
public class SLTEnableDisablePage extends CharCellPage {

    DisplayItem sltEnable;
    DisplayItem sltDisable;

    public SLTEnableDisablePage() {
        super();
        // Title
        addOption("ENABLE/DISABLE", PAGE_TITLE, true);

        sltEnable = addOption("ENABLE", PAGE_ACTION, false).addAction();
        sltDisable = addOption("DISABLE", PAGE_ACTION, false).addAction();
    }

    @Override
    public int action(DisplayItem action) {

        if (action == sltEnable) {
            // Enable SLT
        }
        if (action == sltDisable) {
            // Disable SLT
        }

        // Every selection, including enable and disable, returns this page's id.
        return id;
    }

}
