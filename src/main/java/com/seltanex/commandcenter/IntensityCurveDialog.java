/*
 * Modal dialog for choosing a 16-level intensity curve and photocell min/max values, either from
 * fixed presets or by drawing a custom curve in an IntensityCurve editor. getIntensityCurve
 * preselects a preset, shows the dialog and blocks until OK or Cancel disposes it. It then returns
 * the preset's built-in array, the edited curve for Custom, or null when canceled. Choosing a
 * preset in the combo box enables the curve editor only for Custom and loads photocell values for
 * most presets. getPresetName, getPhotocellMin and getPhotocellMax report the final choices after
 * getIntensityCurve returns.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.IntensityCurve;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class IntensityCurveDialog implements ActionListener
{
	JDialog dialog;
	JButton okButton, cancelButton;
	IntensityCurve ic;
	JComboBox choices;
	JSpinner photocellMinSpinner, photocellMaxSpinner;
	SpinnerNumberModel photocellMinModel, photocellMaxModel;

	public static final String SOLAR_POWERED = "Solar Powered";
	public static final String SOLAR_POWERED_BRIGHT = "Solar Powered (Bright)";
	public static final String LINE_POWERED_LOW = "Line Powered (Low Light Pollution)";
	public static final String LINE_POWERED_HIGH = "Line Powered (High Light Pollution)";
	public static final String LINE_POWERED_INDOOR = "Line Powered (Indoor)";
	public static final String CUSTOM = "Custom";
	
	private final String options[] = new String[] {
		SOLAR_POWERED,
		SOLAR_POWERED_BRIGHT,
		LINE_POWERED_LOW,
		LINE_POWERED_HIGH,
		LINE_POWERED_INDOOR,
		CUSTOM
	};
	
	/**
	 * True means the dialog closed without OK; getIntensityCurve sets it to true before each
	 * showing, so closing the window from its frame also counts as cancel.
	 */
	boolean canceled = false;
	
	public IntensityCurveDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, true);
		Container pane = dialog.getContentPane();
		
		JPanel presetsPane = new JPanel();
		presetsPane.setLayout(new BoxLayout(presetsPane, BoxLayout.X_AXIS));
		presetsPane.setBorder(BorderFactory.createRaisedBevelBorder());
		pane.add(presetsPane);
		
		presetsPane.add(new JLabel(TR.get("Intensity Curve:") + " "));

		choices = new JComboBox<String>(options);
		choices.addActionListener(this);
		presetsPane.add(choices);
		
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		// Starting curve of 16 evenly spaced points (2, then steps of 68 up to 1020), shown until
		// a Custom curve is loaded.
		ic = new IntensityCurve(new int[] {2, 68, 136, 204, 272, 340, 408, 476, 544, 612, 680, 748, 816, 884, 952, 1020});
		ic.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		pane.add(ic);

		pane.add(Box.createVerticalStrut(8));

		JPanel photocellPane = new JPanel();
		
		photocellPane.setLayout(new BoxLayout(photocellPane, BoxLayout.X_AXIS));
		pane.add(photocellPane);

		photocellPane.add(Box.createHorizontalGlue());
		photocellPane.add(new JLabel(TR.get("Photocell min:")));
		// Min spinner: start 1500, range 0 to 4026, step 10.
		photocellMinModel = new SpinnerNumberModel(1500, 0, 4026, 10);
		photocellMinSpinner = new JSpinner(photocellMinModel);
		photocellPane.add(photocellMinSpinner);
		photocellPane.add(Box.createHorizontalStrut(8));
		photocellPane.add(new JLabel(TR.get("Photocell max:")));
		// Max spinner: start 3750, range 1 to 4027, step 10, built with the min model passed in.
		photocellMaxModel = new SpinnerModels.LaterNumbers(3750, 1, 4027, 10, photocellMinModel);
		photocellMaxSpinner = new JSpinner(photocellMaxModel);
		photocellPane.add(photocellMaxSpinner);
		photocellPane.add(Box.createHorizontalGlue());

		pane.add(Box.createVerticalStrut(8));
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		pane.add(buttons);
		
		buttons.add(Box.createHorizontalGlue());
		
		JButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		buttons.add(button);
		buttons.add(Box.createHorizontalStrut(16));
		button = okButton = new JButton(TR.get("OK"));
		button.addActionListener(this);
		buttons.add(button);
		
		dialog.pack();
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		// Both buttons dispose the dialog, which ends the blocking setVisible in
		// getIntensityCurve; canceled tells it which button was pressed.
		if (source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
		}
		
		if (source == okButton)
		{
			canceled = false;
			dialog.dispose();
		}
		
		if (source == choices)
		{
			String chs = choices.getSelectedItem().toString();
			
			// Only Custom lets the user draw the curve; the other presets return fixed arrays.
			if (CUSTOM.equals(chs))
			{
				ic.setEnabled(true);
			} else
			{
				ic.setEnabled(false);
			}
			
			// SOLAR_POWERED_BRIGHT has no branch here, so its spinners keep their current values.
			// Line Powered Low, Line Powered High and Custom share 500/3000.
			if (SOLAR_POWERED.equals(chs))
			{
				photocellMaxModel.setValue(new Integer(3750));
				photocellMinModel.setValue(new Integer( 1500));
			} else
			if (LINE_POWERED_LOW.equals(chs))
			{
				photocellMaxModel.setValue(new Integer( 3000));
				photocellMinModel.setValue(new Integer( 500));
			} else
			if (LINE_POWERED_HIGH.equals(chs))
			{
				photocellMaxModel.setValue(new Integer( 3000));
				photocellMinModel.setValue(new Integer( 500));
			} else
			if (LINE_POWERED_INDOOR.equals(chs))
			{
				photocellMaxModel.setValue(new Integer( 1000));
				photocellMinModel.setValue(new Integer( 100));
			} else
			if (CUSTOM.equals(chs))
			{
				photocellMaxModel.setValue(new Integer( 3000));
				photocellMinModel.setValue(new Integer( 500));
			}
		}
	}
	
	/**
	 * Reflects the combo box as it was left, so it is meaningful after getIntensityCurve returns.
	 */
	public String getPresetName()
	{
		return choices.getSelectedItem().toString();
	}
	
	public int getPhotocellMin()
	{
		return photocellMinModel.getNumber().intValue();
	}
	
	public int getPhotocellMax()
	{
		return photocellMaxModel.getNumber().intValue();
	}
	
	/**
	 * preset picks the starting selection, and curve is loaded into the editor only when preset is
	 * Custom. Returns null if the dialog was canceled.
	 */
	public int[] getIntensityCurve(String preset, int[] curve)
	{
		canceled = true;
		// A null or empty preset falls back to Solar Powered.
		if (preset == null || "".equals(preset))
			preset = SOLAR_POWERED;
		if (CUSTOM.equals(preset))
			ic.setCurve(curve);
		// Selecting the preset also fires the combo box's action event, so the editor's enabled
		// state and the photocell values match it before the dialog appears.
		choices.setSelectedItem(preset);

		// The dialog is modal, so this blocks until OK or Cancel disposes it.
		dialog.setVisible(true);
		
		if (canceled)
			return null;
		
		Object choice = choices.getSelectedItem();
		
		if (SOLAR_POWERED.equals(choice))
		{
			// Each preset returns a new 16-entry array and ignores the curve editor.
			return new int[]{11, 13, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860};
		}
		
		if (SOLAR_POWERED_BRIGHT.equals(choice))
		{
			return new int[]{12, 14, 17, 20, 27, 41, 67, 104, 154, 213, 281, 360, 452, 566, 721, 946};
		}
		
		if (LINE_POWERED_LOW.equals(choice))
		{
			return new int[]{20, 86, 153, 220, 287, 354, 421, 488, 555, 622, 689, 756, 823, 890, 957, 1023};
		}
		
		if (LINE_POWERED_HIGH.equals(choice))
		{
			return new int[]{82, 144, 207, 270, 332, 395, 458, 521, 583, 646, 709, 772, 834, 897, 960, 1022};
		}
		
		if (LINE_POWERED_INDOOR.equals(choice))
		{
			return new int[]{51, 74, 98, 122, 146, 170, 194, 218, 241, 265, 289, 313, 337, 361, 385, 408};
		}
		
		// Custom, or any selection not matched above, returns the curve drawn in the editor.
		return ic.getCurve();
	}
}
