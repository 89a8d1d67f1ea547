package com.seltanex.smartzone;

import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Receives a polyline: the points clicked on the SmartZone map (SmartZoneMapPage.mouseCapturePolyline)
 * or a route from the route service.
 */
public interface PolylineListener
{
	void setPolyline(List<GeoPosition> points);

	/** The capture was ended before all its points were given. */
	void actionCanceled();

	/** No polyline could be had, for the given reason. */
	void cancelWithError(Exception errorException);
}
