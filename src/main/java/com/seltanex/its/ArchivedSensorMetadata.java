package com.seltanex.its;

/**
 * Describes one stored archive of a sensor's readings: whose it is, the day it starts, and where
 * its compressed bytes can be downloaded.
 */
public class ArchivedSensorMetadata
{
	public String sensorID;
	public String sensorName;
	/** Start of the archived period, in milliseconds since the epoch. */
	public long startDate;
	/** Size of the compressed archive, in bytes. */
	public int compressedSize;
	/** Where the compressed archive can be downloaded. */
	public String b2URL;
}
