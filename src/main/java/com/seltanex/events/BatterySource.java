package com.seltanex.events;

/**
 * The battery voltage ("BatteryVoltage", in tenths of a volt for the schedules) from the
 * battery_voltage sensor file (millivolts), corrected by the "Battery Voltage Offset" setting and
 * by the drop the backlight causes. A unit with an energy management system also has the ems file:
 * battery volts, load amps, solar volts and charging amps.
 */
public class BatterySource extends Source
{
	/** Below this the batteries are bad. */
	public static final double BAD_VOLTAGE = 11.0;
	/** Below this the batteries are weak. */
	public static final double WEAK_VOLTAGE = 11.8;

	/** Volts the backlight pulls the reading down by (set by the console's backlight). */
	public static volatile double backlightOffset = 0;
	/** The last corrected reading, in volts; NaN until there is one. */
	public static volatile double currentVoltage = Double.NaN;

	private volatile double[] ems;

	public BatterySource()
	{
		super("BatteryVoltage");
	}

	@Override
	public Integer read()
	{
		ems = readDevice("ems");
		double[] mv = readDevice("battery_voltage");
		if (mv == null)
		{
			return null;
		}
		currentVoltage = mv[0] / 1000 + configurationNumber("Battery Voltage Offset") + backlightOffset;
		return (int)Math.round(currentVoltage * 10);
	}

	/** True also while there is no reading. */
	public static boolean batteriesAreInOKShape()
	{
		return !(currentVoltage < BAD_VOLTAGE);
	}

	public static boolean batteriesAreInGoodShape()
	{
		return !(currentVoltage < WEAK_VOLTAGE);
	}

	public boolean haveEmsData()
	{
		double[] e = ems;
		return e != null && e.length >= 4;
	}

	private double ems(int i)
	{
		return haveEmsData() ? ems[i] : 0;
	}

	public double getBatteryVoltage()
	{
		return ems(0);
	}

	public double getAmpsConsumed()
	{
		return ems(1);
	}

	public double getSolarVoltage()
	{
		return ems(2);
	}

	public double getChargingAmps()
	{
		return ems(3);
	}
}
