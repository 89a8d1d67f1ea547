package com.seltanex.events;

/**
 * The unit's temperature ("Temperature", whole degrees Fahrenheit with the offset, for the
 * schedules) from the temperature sensor file (tenths of a degree Celsius). The "Temperature
 * Offset" setting is in degrees Fahrenheit; the current readings are kept without it.
 */
public class TemperatureSource extends Source
{
	public static volatile double currentTempC = Double.NaN;
	public static volatile double currentTempF = Double.NaN;
	public static volatile double temperatureOffset = 0;

	public TemperatureSource()
	{
		super("Temperature");
	}

	@Override
	public Integer read()
	{
		temperatureOffset = configurationNumber("Temperature Offset");
		double[] t = readDevice("temperature");
		if (t == null)
		{
			return null;
		}
		currentTempC = t[0] / 10;
		currentTempF = currentTempC * 9 / 5 + 32;
		return (int)Math.round(currentTempF + temperatureOffset);
	}
}
