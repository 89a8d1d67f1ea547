package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * This handles the GUI for setting a unit's time/date.
 */
public class DateTimeDialog implements ActionListener, ObjectNotifiable
{
	/**
	 * The list must be filled before createGui(), which builds the timezone dropdown from it.
	 */
	private static final String LOG_ID = "TIME_DIALOG";
	
    private JDialog dialog;
	private JButton cancelButton, setTimeButton, fromLocalButton;
	private JComboBox timezoneDropdown, ampmDropdown;
    private SpinnerDateModel dateModel;
    private SpinnerNumberModel hourModel, minuteModel;
    private JSpinner dateSpinner;
    
    private CmsUnitManagementPane cmsPane; // Used to send updates.
    
    private Vector<String> timezones = new Vector<String>(512); // We'll read possible timezones from a database.

    /**
     * Constructor- just assigns the CmsUnitManagementPane so we can send
     * updates, then gets a list of timezones and sets up the GUI, then requests
     * the time and date from the unit.
     * If there are no timezones that we read from the database, then don't
     * show the GUI, since there was likely an error message already displayed.
     */
    public DateTimeDialog(JFrame parent, CmsUnitManagementPane cms)
    {
        cmsPane = cms;
        getTimeZones();
        // With no timezones the dialog is never created and no time is requested, so show()
        // depends on at least one timezone having been read.
        if (timezones.size() > 0)
        {
            createGui(parent);
            // The listener is added before requestTime() so the unit's reply has somewhere to go.
            // Every close path in actionPerformed removes it again.
            cmsPane.addTimeListener(this);
            cmsPane.requestTime();
        }
    }
    
    /**
     * Show our GUI.
     */
    public void show()
    {
		dialog.setVisible(true);
    }    
    
    /**
     * This creates our whole GUI.
     */
    public void createGui(JFrame parent)
    {
        // Create the dialog and layout manager.
        dialog = new JDialog(parent, TR.get("Set the Date & Time on ") + cmsPane.unitName, false);
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        // Create the combo box for timezones.
		timezoneDropdown = new JComboBox(timezones);
        pane.add(timezoneDropdown);
        timezoneDropdown.setEditable(false);
        
        // Create a little visual separation.
		pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
		pane.add(Box.createVerticalStrut(8));
        
        // Setup the date spinner and layout components horizontally.
        JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		pane.add(line);
        // Only the date part of this value is read back when sending. Hour and minute come from
        // their own spinners.
        dateSpinner = new JSpinner(dateModel = new SpinnerDateModel());
        dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy"));
        line.add(new JLabel(TR.get("Date: ")));
	    line.add(dateSpinner);
        
        // Layout our hour/minute spinners and am/pm dropdown horizontally.
        line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		pane.add(line);
        line.add(new JLabel(TR.get("Hour: ")));
	    // The range is 0-23 so 24 Hour mode can use the value directly. In AM/PM mode 1-12 is
	    // expected and converted when sending.
	    line.add(new JSpinner(hourModel = new SpinnerNumberModel(0,0,23,1)));
        line.add(Box.createHorizontalStrut(16));
	    line.add(new JSpinner(minuteModel = new SpinnerNumberModel(0,0,59,1)));
	    line.add(Box.createHorizontalStrut(16));
	    line.add(ampmDropdown = new JComboBox(new String[] {TR.get("AM"), TR.get("PM"), TR.get("24 Hour")}));
        ampmDropdown.setEditable(false);
        
        // Setup the "Set Date/Time" button, then separate it from the components above.
        pane.add(Box.createVerticalStrut(16));
        pane.add(setTimeButton = new JButton(TR.get("Set Time")));
        setTimeButton.addActionListener(this);
        setTimeButton.setAlignmentX(0.5f);        
        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
		pane.add(Box.createVerticalStrut(8));
        
        // Create a button to set the time to that of the current computer's time, and separate it from others.
        pane.add(fromLocalButton = new JButton(TR.get("Set Time From This Computer's Clock")));
        fromLocalButton.addActionListener(this);
        fromLocalButton.setAlignmentX(0.5f);
		pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
		pane.add(Box.createVerticalStrut(8));
        
        // And at the very bottom, create a cancel button to close the dialog.
        pane.add(cancelButton = new JButton(TR.get("Cancel")));
        cancelButton.addActionListener(this);
        cancelButton.setAlignmentX(0.5f);
        
        // And pack it up and release it.
        dialog.pack();
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // Should we set the current time according to what the users has set?
        if (source == setTimeButton)
        {
            try 
            {
                String tz = timezoneDropdown.getSelectedItem().toString();
                // Year, month and day are read in the computer's zone, as the spinner shows them.
                Calendar c = Calendar.getInstance();
                c.setTime(dateModel.getDate());
                
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                
                int hour = hourModel.getNumber().intValue();
                int minute = minuteModel.getNumber().intValue();
                // With 24 Hour selected, both flags are false and the hour is used unchanged. For
                // example, PM 3 becomes 15, PM 12 stays 12, and AM 12 becomes 0.
                boolean pm = TR.get("PM").equals(ampmDropdown.getSelectedItem());
                boolean am = TR.get("AM").equals(ampmDropdown.getSelectedItem());
                
                // Add 12 if PM, unless the hour is already 12 or more.
				if (pm && hour < 12) hour += 12;
				
				// If we're on AM, and it's midnight, then set to 0 instead of 12
				if (am && hour == 12) hour = 0;
                
                // Create a calendar at the desired time. An ID that TimeZone does not recognise
                // gives GMT.
                c = Calendar.getInstance(TimeZone.getTimeZone(tz));
                // set() leaves seconds and milliseconds as getInstance() gave them, so the result
                // keeps the current clock's seconds.
                c.set(year, month, day, hour, minute);
                Log.info(LOG_ID, "Setting time to %Tc", c);
                
                // Send command to set unit's time.
				cmsPane.setTime(c.getTimeInMillis() / 1000L, tz);
				cmsPane.removeTimeListener(this);
				dialog.dispose();
            }
            catch (IOException ex)
            {
				// Display an error if we couldn't set the time for some reason.
				cmsPane.alert(TR.get("Unable to set time: ") + ex);
            }
		}
        
        // Should we set the time to that of this computer's current time.
		if (source == fromLocalButton)
		{    
            try 
            {
                Log.info(LOG_ID,"DateTimeDialog: setting time from local.");
				// The current instant does not depend on a zone. The selected zone is sent along
				// with it as the unit's zone.
				cmsPane.setTime(System.currentTimeMillis() / 1000L, timezoneDropdown.getSelectedItem().toString());
				cmsPane.removeTimeListener(this);
				dialog.dispose();
                System.out.println("DateTimeDialog: Finished.");
            }
            catch (IOException ex)
            {
				// Display an error if we couldn't set the time for some reason.
				cmsPane.alert(TR.get("Unable to set time: ") + ex);
            }
        }
        
        // Just dispose the dialog if the user cancelled.
		if (source == cancelButton)
		{
			cmsPane.removeTimeListener(this);
			dialog.dispose();
		}
    }
    
    /**
     * Upon receiving an update, this method makes sure the timezone is the same
     * as the units, which will probably never change, and sets the date and
     * time information to that of the unit's.
     */
    public void notify(Object o)
    {
        // Only InfoSetTimePacket objects are expected here; anything else throws
        // ClassCastException.
        InfoSetTimePacket p = (InfoSetTimePacket)o;
        
        // Set timezone.
        String zone = p.getTimeZone();
        // On this non-editable combo box, a zone ID that is not in the list leaves the selection
        // unchanged.
        timezoneDropdown.setSelectedItem(zone);
        
        // Create a calendar with the unit's timezone.
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(zone));
        // The packet time is in seconds, and 1000L keeps the product in long arithmetic.
        c.setTimeInMillis(p.getTime() * 1000L);
        
        // Set the date in our model. The spinner shows dates in this computer's zone, so it is
        // given the unit's calendar day (at noon, clear of DST gaps) in that zone.
		Calendar shown = Calendar.getInstance();
		shown.clear();
		shown.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0);
		dateModel.setValue(shown.getTime());
		minuteModel.setValue(new Integer(c.get(Calendar.MINUTE)));
		
		// Can't have a 0 hour, use 12 instead.
		int h = c.get(Calendar.HOUR);
		hourModel.setValue(new Integer(h > 0 ? h : 12));
		
		// Set the AM/PM dropdown to the correspondent value.
		if (c.get(Calendar.AM_PM) == Calendar.AM) ampmDropdown.setSelectedItem(TR.get("AM"));
		else ampmDropdown.setSelectedItem(TR.get("PM"));
    }

    /**
     * This looks for timezones.txt in disk, then jar. If both are missing,
     * it reports an error. This populates our timezones Vector.
     */
    private void getTimeZones()
    {
        try
        {
            // A timezones.txt in the working directory takes precedence over the one on the
            // classpath. Each line becomes one entry, blank lines included.
            File f = new File("timezones.txt");
            String line;
			if (f.exists())
			{
				BufferedReader in = new BufferedReader(new FileReader(f));
				while((line = in.readLine()) != null) timezones.add(line);
				in.close();
			}
			else
			{
				// We'll look in the jar if the database isn't in disk.
				InputStream tzs = DateTimeDialog.class.getResourceAsStream("/timezones.txt");
				if (tzs != null)
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(tzs));
					while((line = in.readLine()) != null) timezones.add(line);
					in.close();
				}
				else
				{// Sad, the database can't be read and we're hosed, let's at least not crash.
					// The list stays empty here, so the constructor skips the GUI after this
					// alert.
					cmsPane.removeTimeListener(this);
					cmsPane.alert(TR.get("Unable to load available timezones. The database was not found."));
				}
			}
        }
        catch (IOException ex)
        {
			ex.printStackTrace();
			cmsPane.removeTimeListener(this);
			cmsPane.alert(TR.get("Unable to load available timezones: ") + ex);
        }
    }
}
