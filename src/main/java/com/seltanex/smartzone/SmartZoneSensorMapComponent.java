package com.seltanex.smartzone;

import com.seltanex.commandcenter.AbstractMapComponent;

import java.awt.Point;
import java.util.HashSet;
import java.util.Set;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * A SmartZone sensor that no unit carries, shown on the SmartZone map by itself at the position of
 * its first reading: its label and the readings of its sources. The map knows it by its sensor's
 * name, which also keys its position hint.
 */
public class SmartZoneSensorMapComponent implements CalloutMapComponent.Owner
{
	private final SmartZoneMapPage mapPage;
	private final String name;
	private final GeoPosition geoPosition;
	private final CalloutMapComponent mapComponent;
	/** The qualified ids of the sources shown. */
	private final Set<String> sources = new HashSet<>();
	private boolean selected;

	/** A null or empty label shows the sensor's name. */
	public SmartZoneSensorMapComponent(SmartZoneMapPage mapPage, String label, SourceMapData smd)
	{
		this.mapPage = mapPage;
		name = smd.getHostSensor().name;
		geoPosition = new GeoPosition(smd.getSource().latitude, smd.getSource().longitude);
		mapComponent = new CalloutMapComponent(this, null, label != null && !label.isEmpty() ? label : name);
		addReading(smd);
	}

	/** The map adds its sources again each time it is rebuilt; a source shown already is not added twice. */
	public void addReading(SourceMapData smd)
	{
		if (sources.add(smd.getSource().getQualifiedSourceId()))
			smd.getMapComponentProvider().addSubComponents(mapComponent.getSubComponentContainer());
	}

	public String getName()
	{
		return name;
	}

	public GeoPosition getGeoPosition()
	{
		return geoPosition;
	}

	public AbstractMapComponent getSmartZoneMapComponent()
	{
		return mapComponent;
	}

	@Override
	public SmartZoneMapPage getMapPage()
	{
		return mapPage;
	}

	@Override
	public boolean isSelected()
	{
		return selected;
	}

	/** Selection goes into the map page's selected entries. */
	@Override
	public void setSelected(boolean selected)
	{
		this.selected = selected;
		if (selected)
			mapPage.selectUnit(this);
		else
			mapPage.unselectUnit(this);
		mapComponent.repaint();
	}

	@Override
	public void savePositionHint(Point arrow)
	{
		mapPage.addSensorLocationHint(name, arrow);
	}

	@Override
	public String toString()
	{
		return name + " " + geoPosition;
	}
}
