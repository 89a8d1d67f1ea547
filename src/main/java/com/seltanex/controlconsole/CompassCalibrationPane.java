/*
 * Swing pane that records which way the board faces and then runs the compass install calibration
 * on the first display driver. The constructor picks one of two warning texts depending on whether
 * the stored calibration value splits into three underscore-separated parts. It then builds a
 * bearing selector and the Cancel and Calibrate buttons. Pressing Calibrate runs the calibration
 * synchronously; on success the same button becomes "Return", and a second press leaves the pane.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CompassCalibrationPane extends JPanel implements ControlPane, ActionListener
{
    private static final long serialVersionUID = 1L;
    private MediaFetcher mediaFetcher;
    private JButton okButton, cancelButton, calibrateButton;
    private JLabel orientationLabel;
    private JTextArea warn;
	private JComboBox<String> compassList;
	/**
	 * The bearing strings passed to compassInstallCalibration, indexed by the combo box selection.
	 */
	private String[] compassSet = {"N","NE","E","SE","S","SW","W","NW" };
    /**
     * Set after a successful calibration so the next Calibrate press navigates back instead of
     * calibrating again.
     */
    boolean complete = false;
    
    public CompassCalibrationPane(MediaFetcher mediaFetcher) 
    {
        this.mediaFetcher = mediaFetcher;


        setOpaque(true);
        
        setLayout( new BoxLayout(this, BoxLayout.PAGE_AXIS) );


        // Three underscore-separated parts are taken to mean an install calibration already
        // exists, which selects the recalibration warning instead of the first-time instructions.
        String installCalibrationData = InformationDaemon.getConfiguration("CompassInstallCalibration");
        if(installCalibrationData.split("_").length != 3)
            warn = new JTextArea(TR.get("Solar Technology, Inc. First time compass install calibration. Please clarify below which direction the compass is bearing when calibration is performed. This routine will take about 2 minutes and will interrupt other functionality. If successful, next time accessing this page the calibrator will be notified. This should only be done by Solar Technology employees upon compass installation or performed with the assistance of support V4. \n\nMake sure the board is facing precisely toward the selected bearing."));
        else 
            warn = new JTextArea( TR.get("WARNING Solar Technology, Inc. This compass has already been install calibrated. If compass data is incorrect and the module needs calibrating, please contact customer support. With the guidance of Solar Technology Inc please enter the compass bearing below as accurately as possible. The calibration routine will take up to two mintues and will prevent other operations. \n\nAre you sure you want to recalibrate the compass?"));
        warn.setEditable(false);
        warn.setLineWrap(true);
        warn.setWrapStyleWord(true);
        
        warn.setAlignmentX(Component.CENTER_ALIGNMENT);
        warn.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        warn.setMargin(new Insets(4, 8, 4, 8));
        add(warn);

        // Any Error or Exception while building the controls replaces the warning with a generic
        // failure message, so the pane still shows with whatever was added before the failure.
        try { 
        	JPanel test = new JPanel();
        	compassList = new JComboBox<String>(compassSet);
        	compassList.setSize(200, compassList.getPreferredSize().height);
			compassList.setSelectedIndex(0);
			// Sizes the combo from a seven-character prototype and caps its maximum size, so
			// BoxLayout does not stretch it across the panel.
			compassList.setPrototypeDisplayValue("1234567");
			compassList.setMaximumSize(compassList.getPreferredSize());
			// The combo's own action events also arrive in actionPerformed but match neither
			// button, so a selection change triggers nothing.
			compassList.addActionListener(this);
			test.add(Box.createVerticalStrut(200));
			orientationLabel = new JLabel(TR.get("Current Compass Bearing: "));
        	test.add(orientationLabel);
        	test.add(compassList);
			
			add(test);
			
			
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        add(Box.createVerticalGlue());
        add(bp);
        bp.add(Box.createHorizontalGlue());
		
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.CANCEL_COLOR);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(20));
        button = okButton = new JButton(TR.get("Calibrate"));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.OK_COLOR);
        bp.add(button);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(8));
        } catch(Error | Exception e) {warn.setText(TR.get("Something went wrong"));}
    }	
	
	@Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

		if(source == cancelButton) 
		{
            ControlConsole.goBack();
		}

		if(source == okButton) 
		{
            // After success the Calibrate button acts as Return, so a second press only leaves the
            // pane.
            if ( complete )
            {
                ControlConsole.goBack();
                return;
            }
            warn.setText(TR.get("Please wait up to 2 minutes..."));
			compassList.setVisible(false);
            orientationLabel.setVisible(false);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            // The calibration call below blocks the event thread, so the wait message and hidden
            // controls are painted now; without this the screen would not update until the call
            // returned.
            paintImmediately(getVisibleRect());
		    // Sends the selected bearing, e.g. index 2 sends "E", to the first display driver and
		    // blocks until it reports success or failure.
		    boolean success = DisplayController.dc.displayDrivers[0].compassInstallCalibration(compassSet[compassList.getSelectedIndex()]);
			// Buttons are re-enabled whatever the result so the user can retry or cancel; on
			// failure the selector and its label stay hidden.
			okButton.setEnabled(true);
			cancelButton.setEnabled(true);
		    if(success)
		    {
			warn.setText(TR.get("Complete"));
            compassList.setVisible(false);
            orientationLabel.setVisible(false);
			okButton.setText("Return");
			complete=true;
    	    }
		    else
		    {
			warn.setText(TR.get("Something went wrong, try again or open a support ticket"));
			complete=false;
		    }
		}
	}

    @Override
    public void showPane(boolean forward)
    {
        ControlConsole.setCenter(this, null);
		
    }
	
    public void hidePane()
    {
    }
	
    public JComponent getJComponent()
    {
        return this;
    }

    public boolean switchTextLanguage()
    {
        return false;
    }

    @Override
    public void dispose() {
    }
}
