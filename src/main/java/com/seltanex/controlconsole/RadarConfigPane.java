/*
 * A Swing control-console pane for editing radar and auxiliary-port settings: radar model, speed
 * units, tuning fork test mode, compass or PD300 sensor, Digi modem IDs and the GPS warning flag.
 * showPane registers the pane as the config listener for source "PD300-1". On forward navigation
 * it also asks that source for its lane and detection window and loads stored values through
 * setFromCurrent. Replies arrive in sourceConfigCommand, which fills and enables the PD300
 * spinners. OK writes each settings group to InformationDaemon configuration or to modem files,
 * then navigates away; hidePane stops the sign timer, clears test mode and unregisters the
 * listener.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.RadarSource;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SourceConfigCommandListener;
import com.seltanex.util.TextRequester;
import com.seltanex.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RadarConfigPane extends JPanel implements ControlPane, ActionListener, ChangeListener, SourceConfigCommandListener
{
    /**
     * Modem settings are kept as plain files under this device directory. The two "active" files
     * act as on/off flags by existing or not existing, one file holds the local modem ID, and the
     * other holds the remote IDs joined by tabs.
     */
    public static final File DIGI_MODEM_CONFIG_DIRECTORY = InformationDaemon.deviceFile("/st/config/modems");
    public static final File DIGI_MODEM_ACTIVE_FILE = InformationDaemon.deviceFile("/st/config/modems/active");
    public static final File DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE = InformationDaemon.deviceFile("/st/config/modems/digital_out_active");
    public static final File CONFIG_MODEMS_MY_DIGI_MODEM = InformationDaemon.deviceFile("/st/config/modems/my_digi_modem");
    public static final File CONFIG_MODEMS_REMOTE_DIGI_MODEMS = InformationDaemon.deviceFile("/st/config/modems/remote_digi_modems");

    /**
     * Configuration key whose value is "--speedlanepro" when SpeedLane Pro is chosen and an empty
     * string for DR-600; setFromCurrent and the OK handler compare against that exact flag.
     */
    public static final String RADAR_TYPE_ARGUMENTS_CONFIG_VARIABLE = "Radar Type Command-Line Arguments";

	private static final long serialVersionUID = 1L;
    
    private static final String LOG_ID = "RadarConfigPane";

    private final MediaFetcher mediaFetcher;
    
    JPanel radarPanel;
    JPanel compassPanel;
    JPanel pd300Panel;
    
    JButton okButton;
    JButton cancelButton;
    JToggleButton tuningForkButton;
    JRadioButton dr600;
    JRadioButton speedLanePro;
    JRadioButton mph;
    JRadioButton kph;
    ButtonGroup group;
    JTextField compassReading;
    SpinnerNumberModel compassOffsetModel;
    JSpinner compassOffset;
    
    /**
     * Created the first time test mode is switched on and reused afterwards. Because it reports to
     * this pane, actionPerformed tells its ticks apart by comparing the event source.
     */
    Timer signReblankTimer = null;
    
    private final JPanel gpsPanel;
    private final JCheckBox showGpsErrorCheckbox;

    private final JRadioButton sensorCompassButton;
    private final JRadioButton sensorPD300Button;
    /**
     * Spinner ranges are 0 to 120 ft in steps of 1 for the lane, and 0 to 600 s in steps of 5 for
     * the window; the values start at 0 until the PD300 source replies.
     */
    private final SpinnerNumberModel pd300NearModel = new SpinnerNumberModel(0,0,120,1);
    private final SpinnerNumberModel pd300FarModel = new SpinnerNumberModel(0,0,120,1);
    private final SpinnerNumberModel pd300DetectionWindowModel = new SpinnerNumberModel(0,0,600,5);
    private final JSpinner pd300LaneNearSpinner;
    private final JSpinner pd300LaneFarSpinner;
    /**
     * Holds the "AUX Sensor" value read by setFromCurrent, and the OK handler compares against it
     * to decide whether the sensor actually changed. It is only refreshed on forward showPane
     * calls.
     */
    private       String   currentSensorType;
    private final JSpinner pd300DetectionWindowSpinner;
    
    
    private final JPanel digiPanel;
    private final JCheckBox digimodemCheckbox;
    private final JTextField digiModemIDText;
    private       JButton    setDigiModemIDButton;
    private final JTextField digiModemDigitalOutIDsText;
    private       JButton    setDigiModemIDsButton;
    private       JButton    digiModemDebugInfoButton;
    private final JCheckBox digimodemsCheckbox;
    
    
    /**
     * Only builds the layout, top to bottom: radar, auxiliary sensor, Digi modem, GPS and the
     * OK/Cancel row. Each button and the compass spinner report to this pane. No stored values are
     * read here; showPane loads them.
     */
    public RadarConfigPane(MediaFetcher m) {
        mediaFetcher = m;
        setOpaque(true);

        JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        // RADAR 

        radarPanel = new JPanel();
        radarPanel.setLayout(new BoxLayout(radarPanel, BoxLayout.PAGE_AXIS));
        radarPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Radar")));
        panel.add(radarPanel);
        
        Box line = Box.createHorizontalBox();
        radarPanel.add(line);
        JLabel l;
        line.add(l = new JLabel(" " + TR.get("Radar model:")));
        line.add(Box.createRigidArea(new Dimension(20, 0)));
        
        // Grouping makes DR-600 and SpeedLane Pro mutually exclusive.
        group = new ButtonGroup();
        dr600 = new JRadioButton(TR.get("DR-600"));
        group.add(dr600);
        line.add(dr600);

        speedLanePro = new JRadioButton(TR.get("SpeedLane Pro"));
        group.add(speedLanePro);
        line.add(speedLanePro);
        line.add(Box.createHorizontalGlue());
        
        
        line = Box.createHorizontalBox();
        radarPanel.add(line);

        line.add(l = new JLabel(" " + TR.get("Set the radar gun:")));
        line.add(Box.createHorizontalGlue());

        // The field is reassigned here, but the radar-model buttons stay in their own group, so
        // MPH/KPH form a separate exclusive pair.
        group = new ButtonGroup();
        mph = new JRadioButton(TR.get("MPH"));
        group.add(mph);
        mph.setAlignmentX(Component.CENTER_ALIGNMENT);
        line.add(mph);

        line.add(Box.createHorizontalGlue());
        kph = new JRadioButton(TR.get("KPH"));
        group.add(kph);
        kph.setAlignmentX(Component.CENTER_ALIGNMENT);
        line.add(kph);
        
        line.add(Box.createHorizontalGlue());
        
        // Unlike the other controls, this toggle takes effect at once in actionPerformed instead
        // of waiting for OK.
        AbstractButton button = tuningForkButton = new JToggleButton(TR.get("Tuning Fork Test Mode"));
        button.setMargin(ControlConsole.buttonMargins);
        line.add(button);
        button.addActionListener(this);
        
        panel.add(new JSeparator());
        
        // Compass panel. It consists of a title line, the compass config
        // line and the PD300 config lines.
        l = new JLabel(TR.get("Auxiliary Port Sensor"));
        l.setHorizontalTextPosition(SwingConstants.CENTER);
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(l);
        panel.add(Box.createVerticalStrut(16));
        // A single group spans the compass panel and the PD300 panel, so only one auxiliary sensor
        // can be selected.
        ButtonGroup bg = new ButtonGroup();
        
        compassPanel = new JPanel(); // Dummy to hold the radio button
        compassPanel.setLayout(new BoxLayout(compassPanel,BoxLayout.LINE_AXIS));
        panel.add(compassPanel);
        
        sensorCompassButton = new JRadioButton(TR.get("Compass"));
        bg.add(sensorCompassButton);
        compassPanel.add(sensorCompassButton);
        
        compassPanel.add(Box.createVerticalGlue());
        compassPanel.add(Box.createVerticalStrut(10));
        
        l = new JLabel(" " + TR.get("Compass Correction:") + " ");
        compassPanel.add(l);
        // Starts at 90 degrees within -180 to 180; setFromCurrent overwrites it with the stored
        // "Compass Correction".
        compassOffsetModel = new SpinnerNumberModel(90, -180, 180, 1);
        compassOffset = new JSpinner(compassOffsetModel);
        compassOffset.setUI(new InlineSpinnerUI(compassOffset));
        // Every change of the offset recomputes the corrected reading shown beside it.
        compassOffset.addChangeListener(this);
        compassOffset.setPreferredSize(new Dimension(180, compassOffset.getPreferredSize().height));
        compassPanel.add(compassOffset);
        l = new JLabel(" " + TR.get("Corrected Reading:") + " ");
        compassPanel.add(l);
        compassReading = new JTextField("    0");
        fixSize(compassReading);
        compassReading.setEditable(false);
        compassPanel.add(compassReading);
        
        // Dummy container to hold 2 groups for the PD300 configuration.
        pd300Panel = new JPanel();
        pd300Panel.setLayout(new BoxLayout(pd300Panel, BoxLayout.PAGE_AXIS));
        panel.add(pd300Panel);
        
        // Add the line with the PD300 selector button
        line = Box.createHorizontalBox();
        pd300Panel.add(line);
        line.add(Box.createHorizontalStrut(16));
        
        
        sensorPD300Button = new JRadioButton(TR.get("PD300/310"));
        bg.add(sensorPD300Button);
        line.add(sensorPD300Button);
        line.add(Box.createHorizontalGlue());
        
        // 2nd line for PD300 Lane definition
        line = Box.createHorizontalBox();
        pd300Panel.add(line);
        
        line.add(new JLabel(TR.get("Lane:")+" "));
        // The lane and window spinners stay disabled until sourceConfigCommand receives real
        // values, so the user cannot edit the placeholder zeros.
        pd300LaneNearSpinner = new JSpinner(pd300NearModel);
        pd300LaneNearSpinner.setUI(new InlineSpinnerUI(pd300LaneNearSpinner));
        pd300LaneNearSpinner.setEnabled(false);
        line.add(pd300LaneNearSpinner);
        line.add(new JLabel("ft"));
        
        
        line.add(Box.createHorizontalStrut(8));
        line.add(new JLabel(TR.get("to")));
        line.add(Box.createHorizontalStrut(8));
        
        pd300LaneFarSpinner = new JSpinner(pd300FarModel);
        pd300LaneFarSpinner.setUI(new InlineSpinnerUI(pd300LaneFarSpinner));
        pd300LaneFarSpinner.setEnabled(false);
        line.add(pd300LaneFarSpinner);
        line.add(new JLabel("ft"));
        line.add(Box.createHorizontalStrut(16));
        
        line.add(new JLabel(TR.get("Detect Window:")+" "));
        pd300DetectionWindowSpinner = new JSpinner(pd300DetectionWindowModel);
        pd300DetectionWindowSpinner.setUI(new InlineSpinnerUI(pd300DetectionWindowSpinner));
        pd300DetectionWindowSpinner.setEnabled(false);
        line.add(pd300DetectionWindowSpinner);
        line.add(new JLabel("s"));
        
        line.add(Box.createHorizontalGlue());
        
        // Complete area for PD300 flag
        pd300Panel.add(Box.createVerticalStrut(32));
        
    	//
    	// digi-modem stuff
    	//
    	this.digiPanel = new JPanel();
    	this.digiPanel.setLayout(new BoxLayout(this.digiPanel, BoxLayout.PAGE_AXIS));
        panel.add(this.digiPanel);

        line = Box.createHorizontalBox();
        this.digiPanel.add(line);
        
        this.digimodemCheckbox = new JCheckBox(TR.get("Digi Radio Modem"));
        line.add(this.digimodemCheckbox);
        line.add(Box.createHorizontalStrut(24));

        line.add(new JLabel(TR.get("ID:")));
        line.add(Box.createHorizontalStrut(4));
        
        // The ID field is read-only; its text only changes through the "Set ID" prompt or
        // setFromCurrent, and it is written to disk on OK.
        this.digiModemIDText = new JTextField();
        fixSize(this.digiModemIDText);
        this.digiModemIDText.setEditable(false);
        line.add(this.digiModemIDText);
        
        button = this.setDigiModemIDButton = new JButton(TR.get("Set ID"));
        line.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
        line = Box.createHorizontalBox();
        this.digiPanel.add(line);
        
        this.digimodemsCheckbox = new JCheckBox(TR.get("Digi Radio Modem Digital Outs"));
        line.add(this.digimodemsCheckbox);
        line.add(Box.createHorizontalStrut(24));
        
        line.add(new JLabel(TR.get("IDs:")));
        line.add(Box.createHorizontalStrut(4));
        
        this.digiModemDigitalOutIDsText = new JTextField();
        fixSize(this.digiModemDigitalOutIDsText);
        this.digiModemDigitalOutIDsText.setEditable(false);
        line.add(this.digiModemDigitalOutIDsText);
        
        button = this.setDigiModemIDsButton = new JButton(TR.get("Set IDs"));
        line.add(button);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
        line = Box.createHorizontalBox();
        this.digiPanel.add(line);
        
        button = this.digiModemDebugInfoButton = new JButton(TR.get("Digi Modem Debug Info"));
        line.add(button);
        line.add(Box.createHorizontalGlue());
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        
        // End of Digi-Modem stuff
        
        panel.add(new JSeparator());
        
    	//
    	// GPS stuff
    	//
    	this.gpsPanel = new JPanel();
    	this.gpsPanel.setLayout(new BoxLayout(gpsPanel, BoxLayout.PAGE_AXIS));
        this.gpsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("GPS")));
    	panel.add(gpsPanel);
        
        line = Box.createHorizontalBox();
        this.gpsPanel.add(line);
        
        this.showGpsErrorCheckbox = new JCheckBox(TR.get("Show no-communications warning."));
        line.add(this.showGpsErrorCheckbox);
        line.add(Box.createHorizontalGlue());
        // end of GPS stuff.
        
        
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));

        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        
        bp.add(Box.createHorizontalGlue());
        button = cancelButton = new JButton(TR.get("Cancel"));
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);

        bp.add(Box.createHorizontalStrut(20));
        button = okButton = new JButton(TR.get("OK"));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));

    }

    /**
     * The height is capped at the preferred height plus 3 px, while the very large width lets
     * BoxLayout stretch the field sideways but never vertically.
     */
    private void fixSize(JTextField t) {
        Dimension d = t.getPreferredSize();
        d.height += 3;
        d.width = 10000;
        t.setMaximumSize(d);
    }

    /**
     * Handles state changes.
     */
    @Override
    public void stateChanged(ChangeEvent ev) {
        Object source = ev.getSource();
        // Rebuilds the corrected reading from the live "Compass Data" configuration and the
        // spinner offset; events from other sources are ignored.
        if (source == compassOffset) {
            int offset = compassOffsetModel.getNumber().intValue();
            int compass;
            try {
                String cd = InformationDaemon.getConfiguration("Compass Data");
                // A missing reading counts as heading 0, and so does unparsable text, through the
                // catch below.
                if ("".equals(cd)) {
                    compass = 0;
                } else {
                    // Any fractional part is cut off before parsing, so "275.6" becomes "275".
                    cd = cd.indexOf('.') < 0 ? cd : cd.substring(0, cd.indexOf('.'));
                    compass = Integer.parseInt(cd);
                }
            } catch (NumberFormatException ex) {
                compass = 0;
            }
            // Adding 360 keeps the sum positive for offsets down to -180 before the modulo. For
            // example, compass 275 with offset 90 gives (360+275+90)%360 = 5; compass 0 with
            // offset -180 gives 180.
            compassReading.setText(Integer.toString((360 + compass + offset) % 360));
        }
    }
    
    @Override
	public void actionPerformed(ActionEvent ev) 
	{
        Object source = ev.getSource();
        if (source == cancelButton) {
            ControlConsole.goBack();
        } else if (source == okButton) {
            // Set when any saved value differs from what was stored before, and used at the end to
            // choose where to navigate.
            boolean changed = false;
            
            try {
                String currentRadarTypeArgs = InformationDaemon.getConfiguration(RADAR_TYPE_ARGUMENTS_CONFIG_VARIABLE);
                
                String newRadarTypeArgs;
                // Any selection other than SpeedLane Pro is saved as the DR-600 empty-argument
                // form.
                if( speedLanePro.isSelected() )
                {
                    newRadarTypeArgs = "--speedlanepro";
                }
                else
                {
                    newRadarTypeArgs = "";
                }
                
                InformationDaemon.setConfiguration(RADAR_TYPE_ARGUMENTS_CONFIG_VARIABLE, newRadarTypeArgs);
                
                changed |= !currentRadarTypeArgs.equals(newRadarTypeArgs);
            }
            catch( Exception | Error ex )
            {
                Log.error(LOG_ID, ex);
            }
            
            // When the stored units cannot be read, current stays null, so either selection then
            // counts as a change.
            String current;
            try {
                current = InformationDaemon.getRadarGunUnits();
            } catch (IOException ex) {
                current = null;
            }
            try {
                if (mph.isSelected()) {
                    InformationDaemon.setRadarGunUnits("MPH");
                    changed |= !"MPH".equals(current);
                } else if (kph.isSelected()) {
                    InformationDaemon.setRadarGunUnits("KPH");
                    changed |= !"KPH".equals(current);
                } else {
                    // With neither unit selected the handler stops here and the pane stays open.
                    // Settings that follow, including compass correction, sensor and modem files,
                    // are not written, while the radar type above has already been saved.
                    mediaFetcher.showText(TR.get("You must select one of MPH or KPH in order to configure the radar gun."));
                    return;
                }
                // The compass correction is saved only after the units succeed, and it is not
                // counted as a change.
                InformationDaemon.setConfiguration("Compass Correction", compassOffsetModel.getNumber().toString());
            } catch (IOException ex) {
                Log.error(LOG_ID, ex);
                mediaFetcher.showText(TR.get("Unable to save your selection: ") + ex);
            }
            
            try
            {
                InformationDaemon.setConfiguration("Display No GPS Communication Error",
                        showGpsErrorCheckbox.isSelected() ? "true" : "false");
                
            }
            catch( Exception ex )
            {
                Log.error(LOG_ID, ex);
            }
            
            // Auxiliary Sensor with <compass> or <PD300> sensor.
            // When the compass option is selected, we must switch to the
            // /usr/bin/aux_serial_devices Sensor Command.
            // The sensor command is only written when it differs from the
            // current one, so as not to restart sensors needlessly.
            
            try
            {
                // The sensor command is rewritten only when it differs from currentSensorType, so
                // an unchanged sensor is not restarted.
                if(sensorCompassButton.isSelected())
                {
                    Log.info(LOG_ID, "Auxiliary Sensor is a compass.");
                    boolean sensor_changed = !"/usr/bin/aux_serial_devices".equals(currentSensorType);
                    changed |= sensor_changed;
                    if (sensor_changed)
                        InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/aux_serial_devices");
                }
                if(sensorPD300Button.isSelected())
                {
                    Log.info(LOG_ID, "Auxiliary Sensor is a PD300.");
                    boolean sensor_changed = !"/usr/bin/run_hr-pd300.sh".equals(currentSensorType);
                    changed |= sensor_changed;
                    if (sensor_changed)
                        InformationDaemon.setConfiguration("AUX Sensor", "/usr/bin/run_hr-pd300.sh");
                    
                    // The lane and window are sent to the running PD300 only when it was already
                    // the active sensor; switching to PD300 only writes the sensor command.
                    if (!sensor_changed) {
                        // The argument is passed as two integer distances in ft.
                        int near = pd300NearModel.getNumber().intValue();
                        int far  = pd300FarModel.getNumber().intValue();
                        // The smaller distance always goes first, so near 40 and far 12 give the
                        // argument "12:40".
                        String arg = String.format("%d:%d", Math.min(near, far), Math.max(near, far));
                        DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "setLane1", arg);
                        DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "setDetectionWindow",
                                Integer.toString(pd300DetectionWindowModel.getNumber().intValue()));
                    }
                }
            }
            catch( Exception | Error ex )
            {
                Log.error(LOG_ID, ex);
            }
            
            

            
            try {
            	// The checkbox controls the flag file: when checked, the directory is created, the
            	// ID is written and the flag file gets "true"; when unchecked, the flag file is
            	// deleted if present.
            	if(this.digimodemCheckbox.isSelected()) {
            		(InformationDaemon.deviceFile("/st/config/modems")).mkdirs();
            		FileUtils.writeFile(CONFIG_MODEMS_MY_DIGI_MODEM, this.digiModemIDText.getText());
            		FileUtils.writeFile(DIGI_MODEM_ACTIVE_FILE, "true");
            	} else {
            		if(RadarConfigPane.DIGI_MODEM_ACTIVE_FILE.exists())
            			RadarConfigPane.DIGI_MODEM_ACTIVE_FILE.delete();
            	}
            }
            catch( Exception | Error ex )
            {
                Log.error(LOG_ID, ex);
            }
            
            try {
            	if(this.digimodemsCheckbox.isSelected()) {
            		(InformationDaemon.deviceFile("/st/config/modems")).mkdirs();
            		String text = this.digiModemDigitalOutIDsText.getText();
            		// Commas and semicolons become spaces, and runs of whitespace become single
            		// tabs, so "12, 34;56" is stored as "12\t34\t56".
            		text = text.replaceAll(",", " ");
                    text = text.replaceAll(";", " ");
            		FileUtils.writeFile(CONFIG_MODEMS_REMOTE_DIGI_MODEMS, Utilities.join("\t", text.split("\\s+")));
            		FileUtils.writeFile(DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE, "true");
            	} else {
            		if(RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists())
            			RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.delete();
            	}
            }
            catch( Exception | Error ex )
            {
                Log.error(LOG_ID, ex);
            }
            

            // Navigation goes forward with ControlConsole.go(52) only when something changed;
            // otherwise the user simply goes back.
            if (changed) {
                ControlConsole.go(52);
            } else {
                ControlConsole.goBack();
            }
        } else if (source == tuningForkButton) {
            try {
                // Stores the toggle state, then blinks every sign once so the user sees the mode
                // take effect.
                InformationDaemon.setConfiguration("Tuning Fork Test Mode", tuningForkButton.isSelected() ? "true" : "false");
                if (tuningForkButton.isSelected()) {
                    // Signs are blinked one after another: each is switched off, held off for 500
                    // ms, then switched back on.
                    for (DisplayDriver d : DisplayController.dc.displayDrivers) {
                        d.setSignOn(false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            // Not important.
                        }
                        d.setSignOn(true);
                    }
                    if (signReblankTimer == null) {
                        // A javax.swing.Timer repeats by default, so the blink recurs every 50 s
                        // until test mode is turned off or the pane is hidden.
                        signReblankTimer = new Timer(50000, this);
                    }
                    signReblankTimer.start();
                } else {
                    if (signReblankTimer != null) {
                        signReblankTimer.stop();
                    }
                }
            } catch (Exception ex) {
                mediaFetcher.showText(TR.get("Unable to set Tuning Fork Test mode."));
            }
        } else if (source == signReblankTimer) {
            // Each timer tick repeats the same sequential blink of every display.
            for (DisplayDriver d : DisplayController.dc.displayDrivers) {
                d.setSignOn(false);
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    // Not important.
                }
                d.setSignOn(true);
            }
        } else if (source == this.setDigiModemIDButton) {
        	// The prompt is prefilled with the current ID. The answer only updates the text field;
        	// nothing is saved until OK.
        	mediaFetcher.getString(TR.get("Digi Modem ID"), new TextRequester() {
				
				@Override
				public void handleText(String text) {
					RadarConfigPane.this.digiModemIDText.setText(text);
				}
			}, this.digiModemIDText.getText());
        } else if(source == this.setDigiModemIDsButton) {
        	mediaFetcher.getString(TR.get("Digi Modem Digital Output IDs"), new TextRequester() {
				
				@Override
				public void handleText(String text) {
					RadarConfigPane.this.digiModemDigitalOutIDsText.setText(text);
				}
			}, this.digiModemDigitalOutIDsText.getText());
        } else if(source == this.digiModemDebugInfoButton){
        	// Opens another console pane with ControlConsole.go(75) for the modem debug
        	// information.
        	ControlConsole.go(75);
        }
	}

	/**
	 * The button should show the correct state when you select this pane.
	 */
    private void setFromCurrent() {
        // Enables the radar panel only when RadarSource reports that the gun is configurable.
        if (RadarSource.gunIsConfigurable) {
            radarPanel.setEnabled(true);
        } else {
            radarPanel.setEnabled(false);
        }
        
        // Only the exact "--speedlanepro" value selects SpeedLane Pro; any other value, including
        // an empty one, selects DR-600.
        boolean isSpeedLanePro = "--speedlanepro".equals(InformationDaemon.getConfiguration(RADAR_TYPE_ARGUMENTS_CONFIG_VARIABLE));
        if( isSpeedLanePro )
        	speedLanePro.setSelected(true);
        else
        	dr600.setSelected(true);
        try {
            String units = InformationDaemon.getRadarGunUnits();
            // If the stored units match neither string, the unit buttons keep their previous
            // selection.
            if( "MPH".equals(units) ) {
                mph.setSelected(true);
            }
            if( "KPH".equals(units) ) {
                kph.setSelected(true);
            }
        } catch (IOException ex) {
            mediaFetcher.showText(TR.get("Unable to determine the current setting."));
        }
        // This is the value the OK handler later compares against. Anything other than the PD300
        // script path, including null, selects the compass.
        currentSensorType = InformationDaemon.getConfiguration("AUX Sensor");
        Log.info(LOG_ID, "current sensor is %s", currentSensorType);
        if (currentSensorType != null && currentSensorType.equals("/usr/bin/run_hr-pd300.sh")) {
            sensorPD300Button.setSelected(true);
        }
        else {
            sensorCompassButton.setSelected(true);
        }
        try {
            // Non-numeric stored text is logged, and the spinner keeps its previous value.
            compassOffsetModel.setValue(new Integer(InformationDaemon.getConfiguration("Compass Correction")));
        } catch (NumberFormatException ex) {
            Log.error(LOG_ID, ex);
        }
        
        // Configure digi modem portion
        
        try {
        	// The checkboxes mirror whether the flag files exist, and the ID fields are filled
        	// only when their files can be read.
        	this.digimodemCheckbox.setSelected(RadarConfigPane.DIGI_MODEM_ACTIVE_FILE.exists());
        	
        	if(RadarConfigPane.CONFIG_MODEMS_MY_DIGI_MODEM.canRead()) {
        		this.digiModemIDText.setText(FileUtils.slurp(RadarConfigPane.CONFIG_MODEMS_MY_DIGI_MODEM));
        	}
        }
        catch( Exception | Error ex )
        {
            Log.error(LOG_ID, ex);
        }
        
        // Do the same for digi modem digital outs
        
        try {
        	this.digimodemsCheckbox.setSelected(RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists());
        	
        	if(RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS.canRead()) {
        		this.digiModemDigitalOutIDsText.setText(FileUtils.slurp(RadarConfigPane.CONFIG_MODEMS_REMOTE_DIGI_MODEMS));
        	}
        }
        catch( Exception | Error ex )
        {
            Log.error(LOG_ID, ex);
        }

        // Configure GPS panel.
        
        this.showGpsErrorCheckbox.setSelected("true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")));
        
    }
	
    @Override
	public void showPane(boolean forward) {
        // The listener is registered on every show, including a backward return, and hidePane
        // removes it.
        ControlConsole.setCenter(this, null);
        
        DisplayController.dc.sourceDaemon.addConfigCommandListener("PD300-1", this);

        // Queries the PD300 and reloads stored values only on forward navigation, so edits are
        // kept when returning from a sub-pane such as the debug info or an ID prompt.
        if( forward ) {        
            DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "getLane1", "");
            DisplayController.dc.sourceDaemon.sendConfigCommand("PD300-1", "getDetectionWindow", "");
            setFromCurrent();
            // A synthetic change event from the spinner refreshes the corrected compass reading
            // from the newly loaded offset.
            stateChanged(new ChangeEvent(compassOffset));
        }
        
        
	}

	@Override
	public void hidePane() {
        // Leaving the pane always ends test mode: it stops the blink timer, clears the toggle and
        // stores "false", whatever the previous state.
        if (signReblankTimer != null) {
            signReblankTimer.stop();
        }
        if (tuningForkButton.isSelected()) {
            tuningForkButton.setSelected(false);
        }
        try {
            InformationDaemon.setConfiguration("Tuning Fork Test Mode", "false");
        } catch (Exception|Error ex) {
            Log.error(LOG_ID,
                      "Trouble resetting tuning fork test mode: ",
                      ex);
        }
        
        DisplayController.dc.sourceDaemon.removeConfigCommandListener("PD300-1", this);
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	@Override
	public boolean switchTextLanguage() {
		// Returns false, and no labels are rebuilt here.
		return false;
	}

	@Override
	public void dispose() {
	}

	/**
	 * Receives a config command from the "PD300-1" source and updates the
	 * PD300 controls.
	 * <p>
	 * Handled commands: <br>
	 * - getLane1 / setLane1: The argument holds two comma-separated distances in ft. <br>
	 * - getDetectionWindow / setDetectionWindow: The argument is an integer
	 * number of seconds. <br>
	 *
	 * @param id
	 * @param conf
	 * @param arg
	 */
	 @Override
	 public void sourceConfigCommand(String id, String conf, String arg) {
	     Log.info(LOG_ID, "sourceConfigCommand(%s, %s, %s)", id, conf, arg);
	     // Only replies from "PD300-1" are handled. Get and set replies update the controls the
	     // same way, so a set confirmation also refreshes them.
	     if ("PD300-1".equals(id)) {
	         if ("setLane1".equals(conf) || "getLane1".equals(conf)) {
	             try {
	                     // At least two parts are needed and any extra parts are ignored; for
	                     // example, "12,40" sets near to 12 and far to 40. Text that is not a
	                     // number, or a value outside the model range, throws, and the error is
	                     // logged with no change.
	                     String [] parts = arg.split(",");
	                     if (parts.length > 1) {
	                         pd300NearModel.setValue(Integer.valueOf(parts[0]));
	                         pd300FarModel.setValue(Integer.valueOf(parts[1]));
	                         pd300LaneNearSpinner.setEnabled(true);
	                         pd300LaneFarSpinner.setEnabled(true);
	                     }
	             } catch (final Exception | Error ex) {
	                     Log.error(LOG_ID, id + ":" + conf + ":" + arg, ex);
	             }
	         }
	         if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
	             try {
	                     // A valid integer within 0 to 600 updates the window and enables its
	                     // spinner; any other argument is logged and skipped.
	                     pd300DetectionWindowModel.setValue(Integer.valueOf(arg));
	                     pd300DetectionWindowSpinner.setEnabled(true);
	             } catch (final Exception | Error ex) {
	                     Log.error(LOG_ID, id + ":" + conf + ":" + arg, ex);
	             }
	         }
	     }
	 }
	 
}
