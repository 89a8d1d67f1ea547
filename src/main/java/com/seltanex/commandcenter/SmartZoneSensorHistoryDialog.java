/*
 * Shows a chart of one sensor's readings over time. The constructor copies the identifying fields
 * from an ItsSource and builds a hidden non-modal dialog. The Export button only sends a
 * MsgSensorRecords request with those fields through CommandCenter. The chart fills when setData
 * is called, and setData also shows the dialog unless the visible flag is set, a flag that the
 * window listener methods clear when the dialog closes or loses focus.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.JChart;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SmartZoneSensorHistoryDialog implements WindowListener, ActionListener
{
	public static final String LOG_ID = "SmartZoneSensorHistoryDialog";

	JDialog dialog;
	/**
	 * Set by setData when it shows the dialog; cleared by windowClosed, windowClosing and
	 * windowDeactivated, so the next setData calls setVisible again.
	 */
	public boolean visible = false;

	private JButton okButton;
	private JButton exportButton;
	private Object cancelButton;
	private JLabel titleLabel;
	private JChart chart;
	final String unitName;
	final String sensorID;
	final int sensorType;
	final int readingType;
	final int lane;
	String units;

	public SmartZoneSensorHistoryDialog (MsgItsDataSources.ItsSource source)
	{
		this.unitName = source.name;
		this.sensorID = source.getSensorId();
		this.readingType = source.readingType;
		this.sensorType = source.sensorType;
		this.lane = source.lane;
		this.units = source.getUnits();

		createGUI();
	}

	public void createGUI()
	{
		dialog = new JDialog((JFrame)null, TR.get("Unit Sensor Logs"), false);

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		Box line = Box.createHorizontalBox();
		contentPane.add(line);


		line.add(Box.createHorizontalGlue());

		line.add(titleLabel = new JLabel("Data"));

		line.add(Box.createHorizontalGlue());

		// A single data series, drawn in black and labelled with the sensor's units.
		chart = new JChart("", units, null, new String[]{units}, new Color[] {Color.BLACK});

		contentPane.add(chart);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

		contentPane.add(p);

		AbstractButton button = exportButton = new JButton(TR.get("Export Data..."));
		button.addActionListener(this);
		p.add(button);

		p.add(Box.createHorizontalGlue());

		button = okButton = new JButton(TR.get("Done"));
		button.addActionListener(this);
		p.add(button);

		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		if (scr.width > 1366)
			dialog.setSize(1800, 720);

		// Widths above 1300 get 1300x680, widths above 1020 get 1020x680 and anything smaller gets
		// 790x480; this chain sets the final size in every case.
		if(scr.width > 1300) dialog.setSize(1300, 680);
		else if(scr.width > 1020) dialog.setSize(1020, 680);
		else dialog.setSize(790, 480);
	}

	@Override
	public void actionPerformed (ActionEvent ev)
	{
		Object source = ev.getSource();

		// Export sends the request and returns; nothing is drawn here.
		if (source == exportButton)
			requestSensorRecords();
		else if (source == okButton) {
			dialog.dispose();
			return;
		} else if (source == cancelButton) {
			dialog.dispose();
			return;
		}
	}

	public void requestSensorRecords()
	{
		MsgSensorRecords msg = new MsgSensorRecords();
		msg.sensorID = sensorID;
		msg.sensorType = sensorType;
		msg.readingType = readingType;
        msg.lane = lane;

		try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	public void setData(final long[] dates, final double[] data )
	{
		// Each date goes through %tc, so it is taken as epoch milliseconds and shown as a full
		// date and time; there is one label per date, with the readings supplied as a separate
		// array.
		String[] x_values = new String[dates.length];
		for( int i=0 ; i < x_values.length ; i++ )
		{
			x_values[i] = String.format("%tc", dates[i]);
		}

		chart.setXValues(x_values);
		chart.setDataSet( 0, data);
		chart.repaint();

		// The first call, or any call after the window lost focus or closed, makes the dialog
		// visible again.
		if  (visible == false) {
			visible = true;
		    dialog.setVisible(true);
		}
	}

	@Override
	public void windowClosed (WindowEvent ev) {
		dialog.dispose();
		visible = false;
	}

	@Override
	public void windowActivated (WindowEvent ev) {}
	@Override
	public void windowClosing (WindowEvent ev) {
		visible = false;
	}
	@Override
	public void windowDeactivated (WindowEvent ev){
		visible = false;
	}
	@Override
	public void windowDeiconified (WindowEvent ev) {}
	@Override
	public void windowIconified (WindowEvent ev) {}
	@Override
	public void windowOpened (WindowEvent ev) {}
}
