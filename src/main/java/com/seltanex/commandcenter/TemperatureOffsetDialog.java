package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;

/** Asks for the correction the unit adds to its temperature readings ("Temperature Offset", degrees C). */
public class TemperatureOffsetDialog extends BatteryVoltageOffsetDialog
{
	public TemperatureOffsetDialog(JFrame parent)
	{
		super(parent, "Temperature Offset", TR.get("Offset (\u00b0C):"), 50.0, 0.5);
	}
}
