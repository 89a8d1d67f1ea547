/*
 * Swing pane that shows a read-only snapshot of device status in a fifteen-row InformationTable,
 * with Refresh and Finished buttons. refresh() pulls each row from static fields of the battery,
 * photocell and temperature sources and from InformationDaemon configuration keys, formatting
 * time, temperature, voltage and GPS text on the way. showPane() asks the daemon to poll modem
 * signal strength every second before the first refresh. hidePane() sets the rate back to 86400
 * seconds, so those two calls are meant to be paired around the pane's visible period.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.events.PhotoCells;
import com.seltanex.events.TemperatureSource;
import com.seltanex.gui.InformationTable;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class CheckStatusPane
    extends JPanel
    implements ControlPane, ActionListener
{
    /**
     * Stored from the constructor but not otherwise read in this class.
     */
    private MediaFetcher mediaFetcher;
    JButton refreshButton;
    JButton okButton;
    JLabel timeLabel;
    JLabel dateLabel;
    JLabel temperatureLabel;
    JLabel photocellLabel;
    JLabel voltageLabel;
    JLabel uptimeLabel;
    JLabel currentRuntimeLabel;
    JLabel lifetimeRuntimeLabel;
    JLabel tempFLabel, tempCLabel;
    /**
     * timeFormat pads hours and minutes to two digits with no fraction; tempFormat prints exactly
     * one decimal place.
     */
    NumberFormat timeFormat, tempFormat;

    InformationTable table;
    private String tempF;
    private String tempC;

    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 must stay January.
     */
    private final String [] MONTHS = new String[]
        {
            TR.get("January"),
            TR.get("February"),
            TR.get("March"),
            TR.get("April"),
            TR.get("May"),
            TR.get("June"),
            TR.get("July"),
            TR.get("August"),
            TR.get("September"),
            TR.get("October"),
            TR.get("November"),
            TR.get("December")
        };

    boolean started = false;

    // Row indices in the information table.
    private static final int TIME = 0;
    private static final int DATE = 1;
    private static final int PHOTOCELL = 2;
    private static final int BATTERY = 3;
    private static final int TEMP = 4;
    private static final int MAC = 5;
    private static final int IP = 6;
    private static final int UPTIME = 7;
    private static final int CURRENT_RUNTIME = 8;
    private static final int LIFETIME_RUNTIME = 9;
    private static final int MODEM_TYPE = 10;
    private static final int SIGNAL_STRENGTH = 11;
    private static final int SIGNAL_QUALITY = 12;
    private static final int GPS = 13;
    private static final int COMPASS = 14;

    public CheckStatusPane(MediaFetcher mediaFetcher)
    {
        this.mediaFetcher = mediaFetcher;

        timeFormat = NumberFormat.getInstance();
        timeFormat.setMinimumIntegerDigits(2);
        timeFormat.setMaximumFractionDigits(0);
        tempFormat = NumberFormat.getInstance();
        tempFormat.setMinimumFractionDigits(1);
        tempFormat.setMaximumFractionDigits(1);

        Border border = BorderFactory.createEmptyBorder(2, 4, 8, 4);
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        JLabel label;
        label = new JLabel(TR.get("System Status"));
        label.setBorder(border);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setAlignmentX(0.00f);
        add(label);

        // The label order here fixes the row numbers that refresh() writes to by index, so
        // inserting or reordering a label shifts every later row.
        table = new InformationTable
            (
             new String [] 
             {
                 TR.get("Time:"),
                 TR.get("Date:"),
                 TR.get("Photocell:"),
                 TR.get("Battery Voltage:"),           
                 TR.get("Temperature:"),
                 TR.get("MAC Address:"),
                 TR.get("IP Address:"),
                 TR.get("Up-Time:"),
                 TR.get("Current Run-Time:"),
                 TR.get("Lifetime Run-Time:"),
                 TR.get("Serial Modem Type:"),
                 TR.get("Signal Strength:"),
                 TR.get("Signal Quality:"),
                 TR.get("GPS Position:"),
                 TR.get("Compass Reading:")
             },
             ControlConsole.classicInterface
             );
        add(table);
        
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        bp.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Vertical glue pushes the button row to the bottom; horizontal glue before the buttons
        // right-aligns them.
        add(Box.createVerticalGlue());
        add(bp);
        bp.add(Box.createHorizontalGlue());
        
        JButton button;
        refreshButton = button = new JButton(TR.get("Refresh"));
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        okButton = button = new JButton(TR.get("Finished"));
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(16));
    }	

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        // Refresh re-reads every value; Finished returns to the previous pane through
        // ControlConsole.
        if(source == refreshButton) {
            refresh();
        }
        if(source == okButton) {
            ControlConsole.goBack();
        }		
    }

    /**
     * Rebuilds every table row from the current sources. Nothing is cached between calls, so
     * values are only as fresh as the last Refresh press or showPane.
     */
    private void refresh()
    {
        Calendar c = Calendar.getInstance();

        // Shows the 24-hour time followed by the 12-hour form, e.g. 14:05 becomes "14:05 (2:05
        // PM)"; Calendar.HOUR is 0 at noon and midnight, so that case is printed as 12.
        table.setText(0, timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) 
                      + ":" 
                      + timeFormat.format(c.get(Calendar.MINUTE)) 
                      + " ("
                      + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))
                      + ":" 
                      + timeFormat.format(c.get(Calendar.MINUTE)) 
                      + " "
                      + (c.get(Calendar.AM_PM) == 0 ? TR.get("AM") : TR.get("PM")) 
                      + ")");

        table.setText(1, c.get(Calendar.DAY_OF_MONTH)
                         + " "
                         + MONTHS[c.get(Calendar.MONTH)]
                         + " "
                         + c.get(Calendar.YEAR));	

        table.setText(2, Integer.toString(PhotoCells.ambientLightLevel)
                         + " (" 
                         + InformationDaemon.getConfiguration("Current Photocell Limits") 
                         + ")");

        // Truncates the Double text to five characters rather than rounding, e.g. 12.3456 becomes
        // "12.34"; shorter strings are shown as they are.
        String batteryVoltage = Double.toString(BatterySource.currentVoltage);
        if ( batteryVoltage.length() > 5 ) {
            table.setText(3, batteryVoltage.substring(0, 5));
        } else {
            table.setText(3, batteryVoltage );
        }

        // The Fahrenheit offset is added directly, while the Celsius reading gets 5/9 of it, e.g.
        // an offset of 9 adds 9F and 5C.
        table.setText( 4, new StringBuilder()
                          .append(tempFormat.format( TemperatureSource.currentTempF + TemperatureSource.temperatureOffset ))
                          .append("F")
                          .append(" / ")
                          .append(tempFormat.format(  TemperatureSource.currentTempC + (5.0* TemperatureSource.temperatureOffset/9.0) ))
                          .append("C")
                          .toString()
                     );

        // Missing MAC or IP values show as empty text, while a missing uptime shows the literal
        // "NULL".
        String mac = InformationDaemon.getMACAddress();
        table.setText(5, (mac != null) ? mac : "");

        String ip = InformationDaemon.getIPAddress();
        table.setText(6, ((ip != null) ? ip : ""));

        String uptime = InformationDaemon.getSystemUptime();
        table.setText(7, (uptime != null) ? uptime : "NULL");

        table.setText(8, InformationDaemon.getConfiguration("Current Runtime" ) + " " + TR.get("hours"));
        table.setText(9, InformationDaemon.getConfiguration("Lifetime Runtime") + " " + TR.get("hours"));
        table.setText(10, InformationDaemon.getConfiguration("Modem Information"));
        table.setText(11, InformationDaemon.getConfiguration("Modem Signal Strength"));
        table.setText(12, InformationDaemon.getConfiguration("Modem Signal Quality"));
        // Pre-set so the error message has text to print even if fetching the configuration itself
        // throws.
        String reading = "[exception while fetching reading]";
        try
        {
            reading = InformationDaemon.getConfiguration("GPS Data");   
            if(reading == null || "".equals(reading))     
            {
                table.setText(13, TR.get("N/A")); // No GPS data available
            }
            else
            {
                if("No Fix".equals(reading)==true)
                {
                    table.setText(13, TR.get("No Fix"));
                }
                else
                {
                    // Expects "latitude, longitude" split on comma-space; a reading without a
                    // second part throws, and the catch below then shows "No Fix".
                    String data[] = reading.split(", ");		// latitude, longitude
                    String latitude = formatGpsReading(data[0], true);
                    String longitude = formatGpsReading(data[1], false);
                    table.setText(13, latitude + " " + longitude);
                }
            }                 
        }
        catch (Exception ex)
        {
            table.setText(13, TR.get("No Fix"));
            System.out.println ("Error processing gps line \"" + reading + "\"");
        }

        reading = "[exception while fetching reading]";
        try
        {
            reading = InformationDaemon.getConfiguration("Compass Reading");
            if(reading == null || "".equals(reading))
            {
                table.setText(14, TR.get("N/A")); // No compass data available
            }
            else
            {
                table.setText(14, reading);
            }
        }
        catch (Exception ex)
        {
            table.setText(14, TR.get("No Heading"));
            System.out.println ("Error processing compass line \"" + reading + "\"");     
        }
    }

    /**
     * Converts a signed integer reading to a hemisphere letter plus decimal degrees, assuming six
     * implied decimal places: "-33123456" becomes "S33123456", then dp = 9 - 6 = 3 gives
     * "S33.123456". An unsigned value gets N or E prefixed.
     */
    private String formatGpsReading(String r, boolean lat)
    {
        // An empty string makes this substring call throw, which refresh() catches and reports as
        // "No Fix".
        String first = r.substring(0,1);
	           
        if(lat==true)	// true -> latitude
        {
            if(first.equals("-"))
                r = r.replace("-", "S");
            else if(first.equals("+"))
                r = r.replace("+", "N");
            else
                r = "N" + r;        // No + or -
        }
        else
        {                
            if(first.equals("-"))
                r = r.replace("-", "W");
            else if(first.equals("+"))
                r = r.replace("+", "E");
            else
                r = "E" + r;        // No + or -
        }
        
        // The sign has already been replaced or prefixed with a letter, so the length includes
        // that letter and only the last six characters become the fraction.
        int dp = r.length() - 6;	// six digits after the decimal point
        String ret = r.substring(0, dp) + "." + r.substring(dp);        
        return ret;
    }

    /**
     * Raises the modem polling rate before refreshing so the signal rows update while the pane is
     * open. A failure to change the rate is ignored and the pane is still shown.
     */
    public void showPane(boolean forward)
    {
        ControlConsole.setCenter(this, null);
		
        // Set the one-second signal strength update rate.
        try 
            {
                // This will cause the daemon to check signal strength every second.
                InformationDaemon.setConfiguration("Modem Signal Rate", "1");	// 1 second 
            }
        catch(IOException ex)
            {
            }

        refresh();
    }
	
    /**
     * Restores daily signal polling; like showPane, an IOException here is swallowed.
     */
    public synchronized void hidePane()
    {
        // Set the signal rate back to once per day.
        try 
            {
                InformationDaemon.setConfiguration("Modem Signal Rate", "86400");	// one day
            }
        catch(IOException ex)
            {
            }
    }
	
    public JComponent getJComponent()
    {
        return this;
    }

    public boolean switchTextLanguage() {
        return false;
    }
    
    public void dispose() {
    }
}
