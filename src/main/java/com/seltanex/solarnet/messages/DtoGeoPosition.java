package com.seltanex.solarnet.messages;

/**
 * A latitude / longitude pair, in degrees, as carried in messages.
 */
public class DtoGeoPosition
{
	private double latitude;
	private double longitude;

	public DtoGeoPosition()
	{
	}

	public DtoGeoPosition(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
