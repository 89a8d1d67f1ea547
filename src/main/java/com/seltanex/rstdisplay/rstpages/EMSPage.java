/*
 * Shows voltage and current as read-only integer items, both starting at zero.
 */
package com.seltanex.rstdisplay.rstpages;

public class EMSPage extends CharCellPage
{
	private final static String LOG_ID = "EMSPage";
	DisplayItem voltageItem;
	DisplayItem currentItem;
	private int voltage = 0;
	private int current = 0;
	
	public EMSPage()
	{
		addOption("EMS INFO", 1, true);
		
		voltageItem = addOption("VOLTAGE", 2, false)
		.setData(voltage);
		
		currentItem = addOption("CURRENT", 2, false)
		.setData(current);
	}
	
	@Override
	public int action( DisplayItem action)
	{
		// The page has no actions and always returns 0.
		return 0;
	}

	@Override
	public void reset()
	{
		// Both fields are zeroed and then written back to their items.
		voltage = 0;
		current = 0;
		voltageItem.setData(voltage);
		currentItem.setData(current);
	}
	
	public double getCurrent() { return current; }
	/**
	 * The setters only change the fields; the items change only through setData, which here is
	 * called by the constructor and reset.
	 */
	public void setCurrent(int current)
	{
		this.current=current;
	}
	
	public double getVoltage() { return voltage; }
	public void setVoltage(int voltage)
	{
		this.voltage = voltage;
	}
}
