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
	public Boolean showAsUnit;
	/** A route sensor's ends, and the route between them as the traffic service gave it. */
	public TSSPGeoPosition startPosition;
	public TSSPGeoPosition endPosition;
	public TSSPGeoPosition[] routePolyline;
	/** Why the traffic service gave no answer, or null. */
	public String serviceStatus;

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
