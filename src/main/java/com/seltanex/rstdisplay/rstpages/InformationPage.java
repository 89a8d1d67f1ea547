/*
 * Builds a read-only status screen of labelled rows and fills it with readings gathered from the
 * battery monitor, InformationDaemon settings, GPS, the temperature source and a version file. The
 * constructor adds every row in display order and keeps references to the rows whose text changes;
 * it then calls seekData, and reset calls it again. seekData clears the string fields, reads each
 * source inside its own try block, and writes all the strings into the rows only at the end.
 * getTime and getDate share one Calendar field, and each sets its time before reading from it.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.events.BatterySource;
import com.seltanex.events.TemperatureSource;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.util.GpsPosition;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;

public class InformationPage extends CharCellPage
{
    private static final String LOG_ID = "RSTSLT InformationPage";

    /**
     * Rows whose text seekData rewrites; rows added without a kept reference are fixed headings.
     */
    private DisplayItem timeItem;
    private DisplayItem dateItem;
    private DisplayItem photocellItem;
    private DisplayItem photocellValueItem;
    private DisplayItem batteryItem;
    private DisplayItem loadItem;
    private DisplayItem solarItem;
    private DisplayItem chargeItem;
    private DisplayItem cellItem;
    private DisplayItem cellItem2;
    private DisplayItem cellItem3;
    private DisplayItem signalItem;
    private DisplayItem gpsItem;
    private DisplayItem latItem;
    private DisplayItem lonItem;
    private DisplayItem ethernetIPItem;
    private DisplayItem ethernetIPValueItem;
    private DisplayItem ethernetMacItem;
    private DisplayItem ethernetMacValueItem;
    private DisplayItem upTimeItem;
    private DisplayItem upTimeValueItem;
    private DisplayItem currentRunItem;
    private DisplayItem currentRunValueItem;
    private DisplayItem lifetimeRunItem;
    private DisplayItem lifetimeRunValueItem;
    private DisplayItem compassItem;

    private DisplayItem signPanelItem;
    private DisplayItem bitrateItem;
    private DisplayItem tempItem;
    private DisplayItem versionItem;

    /**
     * These start as "N/A", but seekData clears every one except photoCellValue before gathering,
     * so a source that fails mid-refresh leaves its row empty rather than "N/A".
     */
    private String time= "N/A";
    private String dateTime= "N/A";
    private String photoCell = "N/A";
    private String photoCellValue = "N/A";
    private String battery = "N/A";
    private String batteryLoad = "N/A";
    private String solar = "N/A";
    private String solarCharge = "N/A";
    private String cellConnected = "N/A";
    private String cellSignal = "N/A";
    private String gps = "N/A";
    private String gpsLat = "N/A";
    private String gpsLon = "N/A";
    private String ethernetIPLabel = "N/A";
    private String ethernetIP = "N/A";
    private String ethernetMacLabel = "N/A";
    private String ethernetMac = "N/A";
    private String upTimeLabel= "N/A";
    private String upTime= "N/A";
    private String runTimeLabel = "N/A";
    private String runTime = "N/A";
    private String lifeTimeLabel = "N/A";
    private String lifeTime = "N/A";
    private String compass = "N/A";
    private String bitrate = "N/A";
    private String temperature = "N/A";
    private String version = "N/A";

    final boolean READ_ONLY = true;
    /**
     * Shared by getTime and getDate, which each call setTimeInMillis before reading any field.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final String[] MONTHS = {"JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER"};

    public InformationPage(RSTSLTInterface ui)
    {
        this.ui = ui;

        // Puts up a loading message before the constructor's seekData call, which does the slow
        // gathering.
        RSTSLTInterface.inProgress("LOADING...");
        addOption("INFORMATION", 1, true);
        timeItem = addOption("TIME", 2, false);
        dateItem = addOption("DATE", 2, false);
        addOption("PHOTOCELL LIMITS", 2, false);
        // This row has an empty label; seekData puts the photocell limits text into it, while the
        // row after keeps its label and gets the raw reading through setData.
        photocellItem = addOption("", 2, false);
        photocellValueItem = addOption("PHOTOCELL", 2, false);
        batteryItem = addOption("BATTERY", 2, false);
        loadItem = addOption("LOAD", 3, false);
        solarItem = addOption("SOLAR", 2, false);
        chargeItem = addOption("CHARGE", 3, false);
        addOption("CELLULAR", 2, false);
        // Three unlabelled cellular rows: cellItem gets the status, and cellItem2 and cellItem3
        // are filled only when the status parses into four tokens.
        cellItem = addOption("", 3, false);
        cellItem2 = addOption("", 3, false);
        cellItem3 = addOption("", 3, false);
        signalItem = addOption("SIGNAL",3, false);
        gpsItem = addOption("GPS POSITION", 2, false);
        latItem = addOption("", 3, false);
        lonItem = addOption("", 3, false);
        ethernetIPItem = addOption("ETHERNET IP", 2, true);
        ethernetIPValueItem = addOption("", 3, false);
        ethernetMacItem = addOption("ETHERNET MAC", 2, false);
        ethernetMacValueItem = addOption("", 3, false);
        upTimeItem = addOption("UP TIME", 2, false);
        upTimeValueItem = addOption("", 3, false);
        currentRunItem = addOption("CURRENT RUN TIME", 2, false);
        currentRunValueItem = addOption("", 3, false);
        lifetimeRunItem = addOption("LIFETIME RUN TIME", 2, false);
        lifetimeRunValueItem = addOption("", 3, false);
        compassItem = addOption("COMPASS", 2, false);
        signPanelItem = addOption("SIGN PANEL", 2, false);
        bitrateItem = addOption("BITRATE", 3, false);
        addOption("TEMPERATURE", 2, false);
        tempItem = addOption("", 3, false);
        addOption("SOFTWARE VERSION", 2, false);
        versionItem = addOption("", 2, false);

        // Filling here means the page has values before its first reset.
        seekData();
    }

    @Override
    public void reset()
    {
        seekData();
    }

    @Override
    public void seekData()
    {
        try {
            // The battery rows keep their labels so that values can be appended to them; every
            // other field is emptied.
            time = "";
            dateTime = "";
            photoCell = "";
            battery = "BATTERY:";
            batteryLoad = "LOAD:";
            solar = "SOLAR:";
            solarCharge = "CHARGE:";
            cellConnected = "";
            cellSignal = "";
            gps = "";
            gpsLat = "";
            gpsLon = "";
            ethernetIPLabel = "";
            ethernetIP = "";
            ethernetMacLabel = "";
            ethernetMac = "";
            upTimeLabel = "";
            upTime = "";
            runTimeLabel = "";
            runTime = "";
            lifeTimeLabel = "";
            lifeTime = "";
            compass = "";
            bitrate = "";
            temperature = "";
            version = "";

            // Exactly two decimals, so a reading of 12.5 shows as "12.50"; the separator follows
            // the default locale.
            NumberFormat f = NumberFormat.getInstance();
            f.setMinimumFractionDigits(2);
            f.setMaximumFractionDigits(2);

            tempFormat = NumberFormat.getInstance();
            tempFormat.setMinimumFractionDigits(1);
            tempFormat.setMaximumFractionDigits(1);

            try {
                // With EMS data, all four rows get a value and a unit. Without it, only the
                // battery row gets a value, from BatterySource, with no unit suffix, and the other
                // three read N/A.
                if (DisplayController.dc.batteryMonitor.haveEmsData()) {
                    battery += f.format(DisplayController.dc.batteryMonitor.getBatteryVoltage()) + "V";
                    batteryLoad += f.format(DisplayController.dc.batteryMonitor.getAmpsConsumed()) + "A";
                    solar += f.format(DisplayController.dc.batteryMonitor.getSolarVoltage()) + "V";
                    solarCharge += f.format(DisplayController.dc.batteryMonitor.getChargingAmps()) + "A";
                } else {
                    battery += f.format(BatterySource.currentVoltage);
                    batteryLoad = "LOAD:N/A";
                    solar = "SOLAR:N/A";
                    solarCharge = "CHARGE:N/A";
                }
            } catch (Error | Exception lowVoltage) {
                Log.error(LOG_ID,"Error gathering EMS and battery data", lowVoltage);
            }

            String tempLon ="";
            String tempLat ="";
            // getLocation returns "lat lon" separated by one space, a translated "No Fix", or "N/A
            // N/A".
            String tempGPS = getLocation();
            String latlon[] = tempGPS.split(" ");

            // Only exactly two tokens count as coordinates. If TR.get returns "No Fix" unchanged,
            // it also splits into two tokens, and "No" and "Fix" appear on the two rows.
            if (latlon.length == 2) {

                tempLat = tempGPS.split(" ")[0];
                tempLon = tempGPS.split(" ")[1];

            } else {

                tempLon = "N/A";
                tempLat = "N/A";
            }

            // If getTime throws, the date and photocell strings are not read in this pass;
            // photoCellValue then keeps its previous value because it is not cleared.
            try {
                time = getTime();
                dateTime = getDate();
                photoCell = InformationDaemon.getConfiguration("Current Photocell Limits");
                photoCellValue = InformationDaemon.getConfiguration("Raw Photocell Reading");
            } catch (Error | Exception timeFail) {
                Log.error(LOG_ID,"Error with time gathering", timeFail);
            }

            // This call has no try of its own, so an exception here reaches the outer catch and no
            // row is updated in this pass.
            cellConnected = InformationDaemon.getConfiguration("Cellular Status");

            //parse for signal status
            try {

                // Splits on single whitespace characters. For a four-token status such as "A B Cxy
                // (D)", the rows get "A", then "C" (the third token minus its last two
                // characters), then "D" (the text between the parentheses of the fourth token).
                String cellValues[] = cellConnected.split("\\s");

                if (cellValues.length == 4) {
                    cellConnected = cellValues[0];
                    cellItem.setText(cellConnected);

                    // When the row reference is null, a new row is appended to the page instead of
                    // updating one in place.
                    if (cellItem2 == null) {
                        cellItem2 = addOption(cellValues[2].substring(0, cellValues[2].length() - 2), 2, false);
                    }
                    else cellItem2.setText(cellValues[2].substring(0, cellValues[2].length() - 2));

                    if (cellItem3 == null) {
                        cellItem3 = addOption(cellValues[3].substring(cellValues[3].indexOf("(") + 1, cellValues[3].indexOf(")")), 2, false);
                    }
                    else cellItem3.setText(cellValues[3].substring(cellValues[3].indexOf("(") + 1, cellValues[3].indexOf(")")));
                } else {
                    // Any other token count drops the two extra rows, and cellItem later shows the
                    // whole status string.
                    removeOption(cellItem2);
                    removeOption(cellItem3);
                }
            } catch (Error | Exception parseFail) {
                Log.error(LOG_ID,"Error parsing cellular signal data", parseFail);
            }

            try {
                // A failure is ignored, so the row reads "SIGNAL: " with nothing after it.
                cellSignal = InformationDaemon.getConfiguration("Modem Signal Strength");
            } catch (Error | Exception noCellSignal) {
            }

            gpsLat = tempLat;
            gpsLon = tempLon;

            try {
                ethernetMac = InformationDaemon.getMACAddress();
                ethernetIP = InformationDaemon.getIPAddress();

                // Null results become "N/A" so that the toUpperCase calls below do not throw.
                if(ethernetIP==null) ethernetIP="N/A";
                if(ethernetMac==null) ethernetMac="N/A";
            } catch (Error | Exception ip_mac_fail) {
                Log.error(LOG_ID,"Error gathering IP and MAC address details", ip_mac_fail);
            }

            try {
                // Shortens the uptime, for example "2 days 3 hours 15 minutes" becomes "2 d 3 h 15
                // m" and then "2d3h15m"; a singular "1 day" stays as "1day".
                upTime += InformationDaemon.getSystemUptime();
                upTime = upTime.replace("days","d");
                upTime = upTime.replace("hours","h");
                upTime = upTime.replace("minutes","m");
                upTime = upTime.replaceAll("\\s","");
            } catch (Error | Exception upTimeFail) {
                Log.error(LOG_ID,"Error parsing system uptime", upTimeFail);
            }

            try {
                runTime += InformationDaemon.getConfiguration("Current Runtime");
                lifeTime += InformationDaemon.getConfiguration("Lifetime Runtime");
            } catch (Error | Exception runTimeFail) {
                Log.error(LOG_ID,"Error gethering system runtime info", runTimeFail);
            }

            try {
                // A failure is ignored and the compass row stays empty.
                compass = "COMPASS:" + InformationDaemon.getConfiguration("Compass Reading");
            } catch (Error | Exception compassFail) {
            }

            //BITRATE
            try{
                bitrate += DisplayController.getSignPanelCurrentBitrate();
            } catch (Error | Exception bitrateFail) {
                Log.error(LOG_ID,"Error gathering panel bitrate",bitrateFail);
            }

            try{
                // The offset is added to Fahrenheit as is and scaled by 5/9 for Celsius, so an
                // offset of 9 adds 9.0F and 5.0C. Temperature and version share this try, so a
                // temperature failure skips reading the version as well.
                temperature = tempFormat.format(TemperatureSource.currentTempF + TemperatureSource.temperatureOffset) + "F" + "/" + tempFormat.format(TemperatureSource.currentTempC + (5.0*TemperatureSource.temperatureOffset)/9.0) + "C";
                // Only the first line of the version file is used; getText returns "?.?" when the
                // file cannot be read.
                version = getText(InformationDaemon.deviceFile("/etc/solartech/version").getPath());
            } catch (Error | Exception tempSourceFail) {
                Log.error(LOG_ID,"Error gathering temp source information", tempSourceFail);
            }

            // All rows are written only after every source has been read. Everything is uppercased
            // except the battery rows and the photocell value, which is set as data rather than
            // text.
            timeItem.setText(time.toUpperCase());
            dateItem.setText(dateTime.toUpperCase());
            photocellItem.setText(photoCell.toUpperCase());
            photocellValueItem.setData(photoCellValue);
            batteryItem.setText(battery);
            loadItem.setText(batteryLoad);
            solarItem.setText(solar);
            chargeItem.setText(solarCharge);
            cellItem.setText(cellConnected.toUpperCase());
            signalItem.setText("SIGNAL: " + cellSignal.toUpperCase());
            latItem.setText(gpsLat);
            lonItem.setText(gpsLon);
            ethernetIPValueItem.setText(ethernetIP.toUpperCase());
            ethernetMacValueItem.setText(ethernetMac.toUpperCase());
            upTimeValueItem.setText(upTime.toUpperCase());
            currentRunValueItem.setText(runTime.toUpperCase());
            lifetimeRunValueItem.setText(lifeTime.toUpperCase());
            compassItem.setText(compass.toUpperCase());
            bitrateItem.setText(bitrate.toUpperCase());
            tempItem.setText(temperature.toUpperCase());
            versionItem.setText(version.toUpperCase());
        }
        catch (Error | Exception InfoPageError) {
            Log.error(LOG_ID,"Error fetching system info for information page ", InfoPageError);
        }
    }

    /**
     * timeFormat is rebuilt on each getTime call; tempFormat is set in seekData with one decimal
     * place.
     */
    private NumberFormat timeFormat;
    private NumberFormat tempFormat;

    /**
     * Uses the stored time from ui.setTimePage when that page exists and the stored value is
     * nonzero. Otherwise it uses the daemon's current time in seconds, multiplied by 1000 to get
     * milliseconds. Returns a 24-hour "HH:mm" with zero padding, so 9:05 becomes "09:05".
     */
    public String getTime() {
        if (ui.setTimePage != null) {
            long now = ui.setTimePage.getStoredTime();

            timeFormat = NumberFormat.getInstance();
            timeFormat.setMinimumIntegerDigits(2);
            timeFormat.setGroupingUsed(false);
            timeFormat.setMinimumFractionDigits(0);
            timeFormat.setMaximumFractionDigits(0);

            // A stored time of zero means none is set.
            if (now == 0L) {
                now = InformationDaemon.getCurrentTime() * 1000L;
            }
            Calendar c = calendar;
            c.setTimeInMillis(now);

            return timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + timeFormat.format(c.get(Calendar.MINUTE));
        } else {

            timeFormat = NumberFormat.getInstance();
            timeFormat.setMinimumIntegerDigits(2);
            timeFormat.setGroupingUsed(false);
            timeFormat.setMinimumFractionDigits(0);
            timeFormat.setMaximumFractionDigits(0);

            long now = InformationDaemon.getCurrentTime() * 1000L;
            Calendar c = calendar;
            c.setTimeInMillis(now);

            return timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + timeFormat.format(c.get(Calendar.MINUTE));
        }
    }

    /**
     * Picks the time the same way as getTime and returns month/day/year without zero padding.
     * Calendar.MONTH counts from zero, so month index 2 shows as 3.
     */
    public String getDate() {
        if (ui.setTimePage != null) {
            long now = ui.setTimePage.getStoredTime(); // in case there is a stored time/date

            if (now == 0L) now = InformationDaemon.getCurrentTime() * 1000L;
            Calendar c = calendar;
            c.setTimeInMillis(now);

            return (c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DAY_OF_MONTH)+"/"+c.get(Calendar.YEAR);
        } else {
            long now = InformationDaemon.getCurrentTime() * 1000L;
            Calendar c = calendar;
            c.setTimeInMillis(now);

            return (c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DAY_OF_MONTH)+"/"+c.get(Calendar.YEAR);
        }
    }

    /**
     * Returns only the first line of the file. On an IOException it logs the error and returns
     * "?.?".
     */
    private String getText(String fn)
    {
        try
        {
            BufferedReader r=new BufferedReader(new FileReader(fn));
            String text=r.readLine();
            r.close();
            return text;
        }
        catch (IOException e)
        {
            Log.error("RSTSLT InformationPage","Unable to get file date", e);
            return "?.?";
        }
    }

    /**
     * Returns a translated "No Fix" when there is no position, the lock quality is zero or less,
     * or fewer than two fields come back. It returns "N/A N/A" only when something throws, which
     * includes a reading too short for formatGpsReading.
     */
    public String getLocation()
    {
        try {

            GpsPosition position = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
            if (position == null) return TR.get("No Fix");

            if (position.lockQuality > 0) {
                // The first field of the ", "-separated text is latitude and the second is
                // longitude.
                String data[] = position.toOldInfoVariableFormat().split(", ");

                if (data.length < 2) return TR.get("No Fix");

                String latitude = formatGpsReading(data[0], true);
                String longitude = formatGpsReading(data[1], false);

                return latitude+" "+longitude;
            } else {
                return TR.get("No Fix");
            }
        } catch (Error | Exception gpsError) {
            Log.error(LOG_ID,"Error gathering location", gpsError);
        }

        return "N/A N/A";
    }

    /**
     * Replaces a leading sign with a hemisphere letter, or prefixes N or E when there is no sign,
     * then puts a decimal point six characters from the end. For example, latitude "+12345678"
     * becomes "N12345678" and then "N12.345678". r must be non-empty and at least six characters
     * long after the letter is added, or substring throws.
     */
    private String formatGpsReading(String r, boolean lat) {
        String first = r.substring(0, 1);

        if (lat) {
            if (first.equals("-")) {
                r = r.replace("-", "S");
            } else if (first.equals("+")) {
                r = r.replace("+", "N");
            } else {
                r = "N" + r;
            }
        } else {
            if (first.equals("-")) {
                r = r.replace("-", "W");
            } else if (first.equals("+")) {
                r = r.replace("+", "E");
            } else {
                r = "E" + r;
            }
        }

        int dp = r.length()-6;
        return r.substring(0,dp) + "." + r.substring(dp);
    }

    /**
     * No row on this page acts; every item returns the page's own id.
     */
    @Override
    public int action(DisplayItem action)
    {
        return id;
    }
}
