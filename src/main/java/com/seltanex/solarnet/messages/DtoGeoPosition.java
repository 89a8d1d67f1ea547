package com.seltanex.solarnet.messages;

import java.math.BigDecimal;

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

	/** "lat, lon" in plain decimals, as TrafficServiceComponent.parseGeoPositionString reads it. */
	@Override
	public String toString()
	{
		return BigDecimal.valueOf(latitude).toPlainString() + ", " + BigDecimal.valueOf(longitude).toPlainString();
	}
}
