/*
 * Builds and runs a modal dialog for choosing what sits on a unit's auxiliary port, either a
 * PD300/PD310 radar with a lane range and detection window, or a compass with a correction angle,
 * plus the radar gun's speed units. The constructor builds the widgets. show(pane) registers value
 * callbacks with the pane, requests the current settings and blocks until the dialog closes.
 * Replies reach the widgets through the callbacks, updateRadarData and sensorStatus, each of which
 * defers its widget changes to the event thread. actionPerformed sends edits on Apply and starts
 * or stops the live debug stream. windowClosed unregisters the callbacks.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles its own buttons and window events; the ChangeListener method has an empty body.
 */
public class AuxiliaryPortSensorDialog implements ActionListener, WindowListener, ChangeListener
{

 
  String username, password;
  boolean canceled;
  /**
   * True from a debug start until the matching stop, so each path that stops the stream checks it
   * first and calls stopRadarDebug at most once per start.
   */
  boolean connected = false;

  JDialog dialog;

  JButton okButton, cancelButton, tuningButton, debugButton, endButton;
  private   JRadioButton mph, kph, pd300, compass;


  private   SpinnerNumberModel pd300NearModel, pd300FarModel ;
  private   SpinnerNumberModel pd300DetectionWindowModel;
  private JTextArea infoLabel, debugArea;
  private JScrollPane debugScroll;

  private JSpinner pd300LaneFarSpinner; 
  private JSpinner pd300LaneNearSpinner;
  private  JSpinner pd300DetectionWindowSpinner;
  /**
   * Cleared while the user drags the debug scroll bar and set again once the view is back at the
   * bottom of the output.
   */
  private boolean updatePosition = true;
  /**
   * Counts PD300 replies that arrive after Apply while waitForResults is set; the outcome is
   * reported when it reaches 2.
   */
  private int results = 0;
  
  //Log Identification info
  private final String LOG_ID = "AuxDialog";

  /**
   * Set when a reply echoes the lane range just applied; reset on each Apply and after each
   * report.
   */
  private boolean laneSaved = false;
  private boolean windowSaved = false;
  /**
   * Chooses between the two branches of updateRadarData: checking echoes after Apply, or loading
   * replies into the spinners.
   */
  private boolean waitForResults = false;

  /**
   * Values sent by the last Apply, kept so that echoed replies can be compared against them.
   */
  private int laneNear = 0;
  private int laneFar = 0;
  private String detectWindow = "";

  /**
   * Replaced in createGui by the model that the compass spinner actually uses.
   */
  private SpinnerNumberModel compassOffsetModel = new SpinnerNumberModel(90, -180,180,1);
  private JSpinner compassOffset;


  private CmsUnitManagementPane cmsPane;
  /**
   * Holds "PD300", "COMPASS" or the empty string; Apply sends the AUX Sensor variable only when
   * the chosen sensor differs from it.
   */
  private String currentSensorType = "";
  /**
   * Stays null until a units value is reported, so the first Apply with no report always sends the
   * units.
   */
  private String currentUnits;
  private JFrame parent;

  /**
   * Only builds the widgets; cmsPane stays null until show(pane) runs, and every button handler
   * and windowClosed depend on it.
   */
  public AuxiliaryPortSensorDialog(JFrame parent) {
    this.parent = parent;
    createGui(parent);
  }

  /**
   * Adds rows to the content pane from top to bottom; any failure is logged and stops the build,
   * leaving the later widgets null.
   */
  private void createGui(JFrame parent) {
    try {
    dialog = new JDialog(parent, TR.get("Auxiliary Port Sensor"), true); 
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(this);
    dialog.setResizable(false);    
    // Both names refer to the same content pane.
    Container panel, contentPane = panel = dialog.getContentPane();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    JPanel p;
    JLabel l;
    

    // Only MPH and KPH share a group. The PD300 and compass buttons are ungrouped, so clicking a
    // selected one clears it, and actionPerformed keeps the two exclusive by hand.
    ButtonGroup bgUnits = new ButtonGroup();

    infoLabel = new JTextArea();
    infoLabel.setText(TR.get("Press the debug button for live radar output data. Stop the output by closing the dialog or pressing the Stop Debug button. Adjust settings and save with the Apply button, otherwise changes will be lost."));

    infoLabel.setForeground(SmartzoneGuiConstants.vermillion);
    infoLabel.setBackground(SmartzoneGuiConstants.clean);
    infoLabel.setLineWrap(true);
    infoLabel.setWrapStyleWord(true);
    infoLabel.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
    
    infoLabel.setEditable(false);
    infoLabel.setPreferredSize(new Dimension(500, 80));
    infoLabel.setMaximumSize(new Dimension(500, 120));

    panel.add(infoLabel);

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);
    
    AbstractButton button;

    p.add(Box.createHorizontalStrut(8));

    p.add(new JLabel(TR.get("Radar Units:") + " "));
    p.add(Box.createHorizontalStrut(8));

    button = mph = new JRadioButton(TR.get("MPH"));
    bgUnits.add(button);
    p.add(button);
    mph.setSelected(true);
    p.add(Box.createHorizontalStrut(16));

    button = kph = new JRadioButton(TR.get("KPH"));
    bgUnits.add(button);
    p.add(button);
    kph.setSelected(false);
    p.add(Box.createHorizontalStrut(50));

    button = tuningButton = new JButton(TR.get("Tuning Fork Mode"));
    p.add(Box.createHorizontalStrut(50));
    p.add(button);

    p.add(Box.createHorizontalGlue());

    panel.add(Box.createVerticalStrut(8));

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);
    
    p.add(Box.createHorizontalStrut(8));

    button = compass = new JRadioButton("Compass");
    compass.addActionListener(this);
    compass.setSelected(false);
    p.add(button);
    p.add(Box.createHorizontalGlue());

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);
    
    p.add(Box.createHorizontalStrut(8));

    l = new JLabel(TR.get("Compass Correction:") + " ");
    p.add(l);

    // Starts at 12 until compassRunnable loads the reported correction, which is limited to the
    // range -180 to 180.
    compassOffsetModel = new SpinnerNumberModel(12, -180,180,1);
    compassOffset = new JSpinner(compassOffsetModel);
    compassOffset.setUI(new InlineSpinnerUI(compassOffset));
    compassOffset.setEnabled(false);
    // Stays disabled until the compass is selected, either by the user or by auxRunnable.
    compassOffset.setPreferredSize(new Dimension(180,10));
    p.add(compassOffset);
    p.add(Box.createHorizontalGlue());

    panel.add(Box.createVerticalStrut(30));

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);

    p.add(Box.createHorizontalStrut(8));

    button = pd300= new JRadioButton("PD300/PD310");
    pd300.addActionListener(this);
    pd300.setSelected(false);
    pd300.setEnabled(true);
    p.add(button);
    p.add(Box.createHorizontalGlue());

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);
    
    p.add(Box.createHorizontalStrut(8));

    p.add(new JLabel(TR.get("Lane:") + " "));

    // With the text field not editable, the value changes only through the arrows, in steps of 1
    // from 0 to 120 ft; the far spinner below works the same way.
    pd300NearModel = new SpinnerNumberModel(0,0,120,1);
    pd300LaneNearSpinner = new JSpinner(pd300NearModel);
    ((JSpinner.DefaultEditor)pd300LaneNearSpinner.getEditor()).getTextField().setEditable(false);
    pd300LaneNearSpinner.setUI(new InlineSpinnerUI(pd300LaneNearSpinner));
    pd300LaneNearSpinner.setEnabled(false);
    pd300LaneNearSpinner.setPreferredSize(new Dimension(160,10));
    p.add(pd300LaneNearSpinner);
    p.add(new JLabel("ft"));
    p.add(Box.createHorizontalStrut(16));

    p.add(new JLabel(TR.get("to")));
    p.add(Box.createHorizontalStrut(16));

    pd300FarModel = new SpinnerNumberModel(0,0,120,1);
    pd300LaneFarSpinner = new JSpinner(pd300FarModel);
    ((JSpinner.DefaultEditor)pd300LaneFarSpinner.getEditor()).getTextField().setEditable(false);
    pd300LaneFarSpinner.setUI(new InlineSpinnerUI(pd300LaneFarSpinner));
    pd300LaneFarSpinner.setEnabled(false);
    pd300LaneFarSpinner.setPreferredSize(new Dimension(180,10));
    p.add(pd300LaneFarSpinner);
    p.add(new JLabel("ft"));
    p.add(Box.createHorizontalStrut(8));


    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    panel.add(p);

    p.add(Box.createHorizontalStrut(8));
    p.add(new JLabel(TR.get("Detect Window:") + " "));
    // Detection window from 0 to 600 seconds in steps of 5.
    pd300DetectionWindowModel = new SpinnerNumberModel(0, 0, 600, 5);
    pd300DetectionWindowSpinner = new JSpinner(pd300DetectionWindowModel);
    ((JSpinner.DefaultEditor)pd300DetectionWindowSpinner.getEditor()).getTextField().setEditable(false);
    pd300DetectionWindowSpinner.setUI(new InlineSpinnerUI(pd300DetectionWindowSpinner));
    pd300DetectionWindowSpinner.setEnabled(false);
    pd300DetectionWindowSpinner.setPreferredSize(new Dimension(180,10));
    p.add(pd300DetectionWindowSpinner);
    p.add(new JLabel("sec"));
    p.add(Box.createHorizontalGlue());
    p.add(Box.createVerticalStrut(16));


    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    contentPane.add(p);

    p.add(Box.createHorizontalGlue());

    button = cancelButton = new JButton(TR.get("Cancel"));
    button.addActionListener(this);
    p.add(button);
    p.add(Box.createHorizontalStrut(10));

    button = okButton = new JButton(TR.get("Apply"));
    button.addActionListener(this);
    p.add(button);
    p.add(Box.createHorizontalStrut(10));

    // Enabled only while the PD300 is selected and no debug stream is running.
    button = debugButton = new JButton(TR.get("View Debug Presence Data"));
     debugButton.setEnabled(false);
    button.addActionListener(this);
    p.add(button);
    p.add(Box.createHorizontalStrut(10));

    button = endButton = new JButton(TR.get("Stop Debug"));
     endButton.setEnabled(false);
    button.addActionListener(this);
    p.add(button);
    p.add(Box.createHorizontalStrut(10));

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    contentPane.add(p);

    debugArea = new JTextArea();
    debugArea.setText("");

    debugArea.setForeground(SmartzoneGuiConstants.vermillion);
    debugArea.setBackground(SmartzoneGuiConstants.clean);
    debugArea.setLineWrap(true);
    debugArea.setWrapStyleWord(true);
    debugArea.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));

    
    debugArea.setSize(new Dimension(500, 300));
    // Disabled so the user cannot type into it; sensorStatus only appends to it.
    debugArea.setEnabled(false);

    debugScroll = new JScrollPane(debugArea);
    debugScroll.setPreferredSize(new Dimension(500,300));
    debugScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    debugScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    
    // Stop following new output while the user drags the scroll bar; resume once it is back at the bottom
    debugScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
      {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) 
                {
                    // At the bottom, value plus extent equals the maximum; for example, with
                    // maximum 1000 and extent 300, a value of 700 means the view shows the last
                    // lines.
                    JScrollBar sbr = (JScrollBar)e.getAdjustable();
                    int extent = sbr.getModel().getExtent();
                    if(sbr.getValueIsAdjusting() && updatePosition)
                      {
                        updatePosition = false;
                      }
                    if((sbr.getValue()+extent) == sbr.getMaximum() && ! updatePosition)
                      {
                        updatePosition = true;
                      }
                }            
      });
    

    p.add(debugScroll);
    
    // A null argument centers the dialog on the screen rather than on the parent frame.
    dialog.setSize(500,700);
    dialog.setLocationRelativeTo(null);



    } catch (Error|Exception e) { Log.error(LOG_ID, "Error insantiating AuxiliaryPortSensorDialog"); }

  }

  boolean test = false;

  @Override
  public void actionPerformed(ActionEvent ev) {
    
    Object source = ev.getSource();
    // The connected check ignores a second press while a stream is already running.
    if (source == debugButton && !connected) {
      debugArea.append("Connecting to sensor...\n");
      connected = true;
      debugButton.setEnabled(false);
      endButton.setEnabled(true);
      cmsPane.startRadarDebug();
    }
    
    if (source == endButton && connected) {
      cmsPane.stopRadarDebug();
      connected = false;
      endButton.setEnabled(false);
      debugButton.setEnabled(true);

    }

    // The two sensor buttons are not grouped, so selecting the PD300 clears the compass here, and
    // deselecting it turns off every PD300 control.
    if (source == pd300) {
      //If PD300 is selected
      if (pd300.isSelected()) {
        //Compass is no longer selected... so disable compass offset spinner
        compass.setSelected(false);
        compassOffset.setEnabled(false);
        
        //Enable the lane and detection window spinners;
        pd300LaneFarSpinner.setEnabled(true);
        pd300LaneNearSpinner.setEnabled(true);
        pd300DetectionWindowSpinner.setEnabled(true);

        // Debug becomes available, but the Stop button keeps its current state.
        debugButton.setEnabled(true);
      }
      //if PD300 gets unselected
      else {
        //Disable debug and stop debug button
        if (connected) {
          cmsPane.stopRadarDebug();
          connected = false;
        }
        endButton.setEnabled(false);
        debugButton.setEnabled(false);

        //Disable the lane and detection window spinners
        pd300LaneFarSpinner.setEnabled(false);
        pd300LaneNearSpinner.setEnabled(false);
        pd300DetectionWindowSpinner.setEnabled(false);
      }
    }
    // Mirrors the PD300 branch: the compass takes over, and any PD300 debug stream is stopped
    // because its buttons get disabled.
    if (source == compass) {
      if (compass.isSelected()) {
        compassOffset.setEnabled(true);
        pd300.setSelected(false);

        pd300LaneFarSpinner.setEnabled(false);
        pd300LaneNearSpinner.setEnabled(false);
        pd300DetectionWindowSpinner.setEnabled(false);

        if (connected) {
          cmsPane.stopRadarDebug();
          connected = false;
        }

        debugButton.setEnabled(false);
        endButton.setEnabled(false);
      }
      else {
        compassOffset.setEnabled(false);
      }
    }

    if (source == kph) {
    }

    // Apply sends only the settings for the sensor that is selected, followed by the units if they
    // differ from the last reported value.
    if (source == okButton) {
      //Parse data from the form 
      try {
        

      //This is where we handle settings if the PD300 is selected
      if (pd300.isSelected()) {
        //Lets set the flags for receiving result packets to true
        waitForResults = true;
        windowSaved = false;
        laneSaved = false;
        results = 0;

        // The AUX Sensor variable is sent only when the sensor type changes; repeated Applies with
        // the PD300 send just the two commands.
        boolean sensor_changed = !"PD300".equals(currentSensorType);
        if(sensor_changed)
          {
            cmsPane.sendConfigurationVariable("AUX Sensor","/usr/bin/run_hr-pd300.sh");
            currentSensorType = "PD300";
          }

        
        // The chained assignments store the sent values in fields that updateRadarData later
        // compares against the echoes.
        int near = laneNear = pd300NearModel.getNumber().intValue();
        int far = laneFar = pd300FarModel.getNumber().intValue();
        String window = detectWindow = Integer.toString(pd300DetectionWindowModel.getNumber().intValue());

        //Send the lanes ordered from closest to furthest
        String lane = String.format("%d:%d", Math.min(near,far), Math.max(near, far));

        cmsPane.sendCommand("Set PD300 Lane1", lane);
        cmsPane.sendCommand("Set PD300 Detection Window", window);

      }
      

      //This is where we handle saving setttings if Compass is selected
      if (compass.isSelected()) {
        boolean sensor_changed = !"COMPASS".equals(currentSensorType);
        if(sensor_changed)
          {
            cmsPane.sendConfigurationVariable("AUX Sensor","/usr/bin/aux_serial_devices");
            currentSensorType = "COMPASS";
          }

        // Unlike the sensor type, the correction is sent on every Apply while the compass is
        // selected, whether or not it changed.
        cmsPane.sendConfigurationVariable("Compass Correction", compassOffsetModel.getNumber().toString());
      }

      //This is where we handle saving radar gun units only if a change has occured
        if(mph.isSelected() && !"MPH".equals(currentUnits)) 
          {
            cmsPane.sendConfigurationVariable("Radar Gun Units", "MPH");
          }
        else if(kph.isSelected() && !"KPH".equals(currentUnits)) 
          {
            cmsPane.sendConfigurationVariable("Radar Gun Units", "KPH");

          }
      

      } catch(Error|Exception e)  {
        //Log messages	
        Log.error(LOG_ID,"Error saving values");
        JOptionPane.showMessageDialog(dialog, 
                                      TR.get("Error saving values"), 
                                      TR.get("Error saving values"), 
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
        
    // The stream is stopped and connected is cleared before dispose, so windowClosed does not stop
    // it a second time.
    if (source == cancelButton) {
      canceled = true;
      if(connected)
        {
          cmsPane.stopRadarDebug();
          connected=false;
        }
      dialog.dispose();
    } 
    
  }

  /**
   * Receives the reported AUX Sensor value. Only the exact PD300 script path selects PD300 mode;
   * any other value, including null, selects compass mode. Widget changes and currentSensorType
   * are set on the event thread.
   */
  private AugmentedRunnable<String> auxRunnable = new AugmentedRunnable<String>() {
      public void run(final String o) {
        if("/usr/bin/run_hr-pd300.sh".equals(o)) {
          SwingUtilities.invokeLater(() -> {
              currentSensorType = "PD300";
              pd300.setSelected(true);
              
              compass.setSelected(false);
              compassOffset.setEnabled(false);
              pd300LaneFarSpinner.setEnabled(true);
              pd300LaneNearSpinner.setEnabled(true);
              pd300DetectionWindowSpinner.setEnabled(true);
              debugButton.setEnabled(true);
              endButton.setEnabled(false);
            });
        }
        else {
          SwingUtilities.invokeLater(() -> {
              currentSensorType = "COMPASS";
              compass.setSelected(true);
              compassOffset.setEnabled(true);
                  
              pd300.setSelected(false);
              pd300LaneFarSpinner.setEnabled(false);
              pd300LaneNearSpinner.setEnabled(false);
              pd300DetectionWindowSpinner.setEnabled(false);
              debugButton.setEnabled(false);
              endButton.setEnabled(false);
              
            });

        }
      }
    };
  /**
   * Parses the reported correction, for example "15" becomes 15, while a non-numeric value or null
   * makes parseInt throw and sets the spinner to 0.
   */
  private AugmentedRunnable<String> compassRunnable = new AugmentedRunnable<String>() {
      public void run(String o) {
        try {
          final int offset = Integer.parseInt(o);
          SwingUtilities.invokeLater(() -> compassOffset.setValue(offset));
        }
        catch(Error|Exception e) {
          SwingUtilities.invokeLater(() -> compassOffset.setValue(0));
        }
          
      }
    };
  /**
   * currentUnits is set on the calling thread right away, and only the radio button change is
   * deferred; any value other than "MPH" or "KPH" leaves both unchanged.
   */
  private AugmentedRunnable<String> radarGunUnitsRunnable = new AugmentedRunnable<String>() {
      public void run(String s) {
        if("MPH".equals(s)) {
          currentUnits = s;
          SwingUtilities.invokeLater(() -> mph.setSelected(true));
        }
        if("KPH".equals(s)) {
          currentUnits = s;
          SwingUtilities.invokeLater(() -> kph.setSelected(true));
        }
      }
    };
  


  /**
   * Must be called before the user can act on the dialog, since it supplies the pane that every
   * handler uses.
   */
  public void show(CmsUnitManagementPane pane) {
    try {
      /*Get current Sensor settings and radar units mode*/
      cmsPane = pane;
      // The callbacks are registered before the requests go out, so replies find their handlers;
      // windowClosed removes the same instances under the same keys.
      cmsPane.configurationVariableQueue.add("AUX Sensor", auxRunnable);
      cmsPane.configurationVariableQueue.add("Compass Correction", compassRunnable);
      cmsPane.configurationVariableQueue.add("Radar Gun Units", radarGunUnitsRunnable);
      cmsPane.requestConfigurationVariable("AUX Sensor");
      cmsPane.requestConfigurationVariable("Compass Correction");      
      cmsPane.requestConfigurationVariable("Radar Gun Units");

      //Get the lane and detection window data from PD300 Sensor;
      cmsPane.sendCommand("Get PD300 Detection Window", "");
      cmsPane.sendCommand("Get PD300 Lane1", "");

      // Clears any echo tracking left from an earlier showing of the dialog.
      waitForResults = false;
      results = 0;
      laneSaved = false;
      windowSaved = false;
      //Show the dialog
      dialog.setVisible(true);      
      
    }
    catch(Error|Exception e) {
      Log.error(LOG_ID,"Error fetching aux port variables:",e);
    }
    
  }

  /**
   * Data packets are appended as they arrive, while result messages get a newline after them; both
   * byte arrays are decoded with the platform's default charset.
   */
  public void sensorStatus(MsgRadarSensorProxy msg) {
    SwingUtilities.invokeLater(() -> {
        if(msg.isDataPacket) {
          debugArea.append(new String(msg.data));
        }
        else
          debugArea.append(new String(msg.result)+"\n");
      });
  }

  /**
   * After Apply it checks that the replies echo the sent values; otherwise it loads the reported
   * values into the spinners.
   */
  public void updateRadarData(EventsSourceConfigurationCommandPacket packet) {
    Log.info(LOG_ID, "updateRadarData(%s)", packet);
    SwingUtilities.invokeLater(() -> {
        //Handle getting back results after saving data to the PD
         if (waitForResults) {
           // Counted before the command is checked, so any reply counts toward the two, including
           // unrecognized or unparsable ones.
           results++;
           //Get the result command and argument
           //To trace the set command back to the value we will examine the argument or result keyword 
           String conf = packet.command;
           String arg = packet.argument;
           
           if("setLane1".equals(conf) || "getLane1".equals(conf)) {
             try {
               String [] parts = arg.split(":");
               // The reply counts as saved only if it echoes the values just applied, compared in
               // the closest-to-furthest order they were sent in; fewer than two fields leaves laneSaved
               // false.
               if(parts.length > 1 && Math.min(laneNear, laneFar) == Integer.valueOf(parts[0]) && Math.max(laneNear, laneFar) == Integer.valueOf(parts[1])) {
                 laneSaved = true;
               }
             }
             catch(Exception|Error e) {
               Log.error(LOG_ID,"Error parsing PD300 data packet:",e);
             }
           }
           else if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
             try {                 
               // This is a plain string comparison, so "30" matches the stored "30" but "030" does
               // not.
               if(detectWindow.equals(arg)) {
                 windowSaved = true;
               }
             }
             catch(Exception| Error ex) { 
               Log.error(LOG_ID,"Error parsing PD300 data packet:");
             }
           }

           // Two replies end the check, whichever commands they were; a missing match on either
           // value reports a failure.
           if(results == 2) {
             if(!laneSaved || !windowSaved) {
               JOptionPane.showMessageDialog(dialog, TR.get("Failed to save PD300 settings"), TR.get("Error"), JOptionPane.ERROR_MESSAGE);
             }
             else {
               JOptionPane.showMessageDialog(dialog, TR.get("PD300 settings saved successfully."));
             }
               // Clearing the flags sends later replies to the loading branch.
               windowSaved = false;
             laneSaved = false;
               waitForResults = false;
             results = 0;
           }
         }
         else {
          //Get the result command and argument
           //To trace the set command back to the value we will examine the argument or result keyword 
           String conf = packet.command;
           String arg = packet.argument;

               if("setLane1".equals(conf) || "getLane1".equals(conf)) {
                 try {
                   // getLane1 answers "near,far"; setLane1 echoes the "near:far" it was sent.
                   String [] parts = arg.split("[,:]");
                   if(parts.length > 1) {                   
                     //Get the result of the query and update the spinners as well as the displays
                     pd300NearModel.setValue(Integer.valueOf(parts[0]));
                     pd300FarModel.setValue(Integer.valueOf(parts[1]));

                     pd300LaneNearSpinner.setEnabled(true);
                     pd300LaneFarSpinner.setEnabled(true);
                   }
                 }
                 catch(Exception|Error e) {
                   Log.error(LOG_ID,"Error parsing PD300 data packet:",e);
                 }
               }
               else if ("getDetectionWindow".equals(conf) || "setDetectionWindow".equals(conf)) {
                 try {
                   // A reply such as "30" sets the window to 30 seconds; a non-numeric reply is
                   // caught and logged, and the spinner keeps its value.
                   pd300DetectionWindowModel.setValue(Integer.valueOf(arg));
                   pd300DetectionWindowSpinner.setEnabled(true);
                 }
                 catch(Exception| Error ex) { 
                   Log.error(LOG_ID,"Error parsing PD300 data packet:");
                 }
               }
           
       }
    });
  }

  // WindowListener methods.
  @Override
  public void windowActivated(WindowEvent ev) { }
  /**
   * Runs after dispose, whether from Cancel or the window's close button; it unregisters the three
   * callbacks and stops any debug stream that is still running.
   */
  @Override
  public void windowClosed(WindowEvent ev) {
    cmsPane.configurationVariableQueue.remove("AUX Sensor", auxRunnable);
    cmsPane.configurationVariableQueue.remove("Compass Correction", compassRunnable);
    cmsPane.configurationVariableQueue.remove("Radar Gun Units", radarGunUnitsRunnable);
    if(connected)
      {
        cmsPane.stopRadarDebug();
        connected=false;
      }
  }
  @Override
  public void windowClosing(WindowEvent ev) { }
  @Override
  public void windowDeactivated(WindowEvent ev) { }
  @Override
  public void windowDeiconified(WindowEvent ev) { }
  @Override
  public void windowIconified(WindowEvent ev) { }
  @Override
  public void windowOpened(WindowEvent ev) { }


  /**
   * Not registered with any component in this class, and its body is empty.
   */
  @Override
  public void stateChanged(ChangeEvent ev) {
  }
}
