package com.seltanex.events;

/** The ambient light ("Photocell"): the raw reading of the photocell sensor file. */
public class PhotoCells extends Source
{
	public static volatile int ambientLightLevel = 0;

	public PhotoCells()
	{
		super("Photocell");
	}

	@Override
	public Integer read()
	{
		double[] p = readDevice("photocell");
		if (p == null)
		{
			return null;
		}
		ambientLightLevel = (int)p[0];
		return ambientLightLevel;
	}
}
