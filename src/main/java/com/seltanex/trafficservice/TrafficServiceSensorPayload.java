package com.seltanex.trafficservice;

/**
 * One traffic service sensor: a virtual sensor whose readings come from a traffic service provider.
 */
public class TrafficServiceSensorPayload
{
	public String id;
	public String serviceProviderId;
	public TrafficServiceClientInfo clientInfo;
	public String sensorName;
	public Integer readingType;

	public String getName()
	{
		return sensorName;
	}

	/**
	 * A latitude / longitude pair, in degrees.
	 */
	public static class TSSPGeoPosition
	{
		private double latitude;
		private double longitude;

		public TSSPGeoPosition(double latitude, double longitude)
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
}
