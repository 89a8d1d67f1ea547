package com.seltanex.commandcenter;

import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.Icon;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * One kind of traffic service sensor, shown inside a TrafficServiceComponent and on the SmartZone
 * map. TrafficServiceProviderFactory creates implementations by reflection, so they need the
 * constructors it looks up.
 */
public interface TrafficServiceProvider
{
	Component createGui();

	void makeInitialRequests();

	/** Starts defining the sensor on the map. */
	void startProcess();

	void setSelected(boolean isSelected);

	void populateMessage(TrafficServiceSensorPayload payload);

	/** The settings as saved on SolarNet; changes are counted against them. */
	void setSavePointData(TrafficServiceSensorPayload payload);

	/** The traffic service's answer to a call made for this sensor. */
	void setServiceResponse(TrafficServiceSensorPayload payload);

	/** The latest reading and its time, both null when there is none. */
	void setNewReadingValue(Long timestamp, Integer value);

	boolean hasUnsavedChanges();

	boolean shouldShowUnit();

	boolean shouldShowPolyline();

	List<GeoPosition> getRoutePolyline();

	GeoPosition getNominalPosition();

	/** The direction the callout should keep away in, or null. */
	GeoPosition getEscapeVector();

	Color getHighlightColor();

	Icon getIcon();

	AbstractMapComponent getSmartZoneMapComponent();

	String getSensorId();

	int getReadingType();

	long getNextReadTime();

	void setNextReadTime(long time);
}
