/*
 * Finds the nearest major road for each geo cluster, one Overpass query at a time, and reports
 * each match to a SmartZoneMapPage. The constructor queues one action per cluster and starts the
 * first. Each response or error reports to the caller, clears currentAction and starts the next
 * query. When the queue is empty and nothing is in flight, streetMatchingComplete is called. The
 * actionsToPerform monitor guards the queue and currentAction, and the callbacks read
 * currentAction before clearing it.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.info.Log;
import com.seltanex.streetmatch.OpenStreetMapHelper;
import com.seltanex.streetmatch.OpenStreetMapOverpassClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jxmapviewer.viewer.GeoPosition;

public class StreetMapMatcher implements OpenStreetMapOverpassClient.OverpassResponseListener
{
	private static String LOG_ID = "StreetMapMatcher";
	private static boolean debug = false;
	private SmartZoneMapPage caller;
	
	/**
	 * Matching is by substring, so types such as "motorway_link" or "primary_link" also pass.
	 */
	private static String roadTypesToMatch[] = {"motorway", "primary", "secondary", "tertiary"}; 
	
	public static class InitializationAction
	{
		 public SmartZoneMapPage.GeoClusters.GeoCluster geoClusterToMatch;
	}

	private List<InitializationAction> actionsToPerform = new ArrayList<>();

	private InitializationAction currentAction;
	
	private void addAction(SmartZoneMapPage.GeoClusters.GeoCluster geoClusterToMatch) {
		InitializationAction action = new InitializationAction();
		action.geoClusterToMatch = geoClusterToMatch;
		
		synchronized (actionsToPerform) {
			actionsToPerform.add(action);
		}
	}

	/**
	 * Starts the next pending action, or reports completion when none are left
	 */
	private void performAction() {


		// Let's see if we have any work to do.
		InitializationAction actionToStart = null;
		synchronized (actionsToPerform) {
			// Starts at most one query at a time: with one in flight this does nothing. With none
			// in flight and an empty queue it reports completion, and for an empty lookups list
			// that happens inside the constructor.
			if (currentAction != null || actionsToPerform.size() < 1) {
				if (currentAction==null && actionsToPerform.size()<1)	// no work left
					caller.streetMatchingComplete();
			} else {
				currentAction = actionsToPerform.get(0);
				actionsToPerform.remove(0);
				actionToStart = currentAction;
			}
		}
		
		// The query is built and submitted outside the lock.
		if( actionToStart != null ) {
			OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(this, OpenStreetMapOverpassClient.makeQueryString(
				currentAction.geoClusterToMatch.nominalGeoPosition.getLatitude(),
				currentAction.geoClusterToMatch.nominalGeoPosition.getLongitude()));
			CommandCenter.ioThreadPool.submit(overpassClient);
		}
	}
	
	public void actionComplete() {
		synchronized (actionsToPerform) {
			currentAction = null;
		}
		
		performAction();
	}
	
	
	public StreetMapMatcher(List<SmartZoneMapPage.GeoClusters.GeoCluster> lookups, SmartZoneMapPage caller)
	{
		this.caller = caller;
		
		for (SmartZoneMapPage.GeoClusters.GeoCluster gc: lookups)
		{
			addAction(gc);
		}
		
		// Start the lookups
		performAction();
	}
	
	@Override
	public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response)
	{
		GeoPosition position = currentAction.geoClusterToMatch.nominalGeoPosition;

		List<OpenStreetMapHelper.OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(response);
		// Roads are keyed by distance from the cluster's nominal position. Equal distances are
		// nudged by 0.0001 until a free key is found, so two roads at 12.5 become 12.5 and 12.5001
		// and neither is dropped.
		Map<Double, OpenStreetMapHelper.OsmRoad> sortedRoads = new TreeMap<>();
		for (OpenStreetMapHelper.OsmRoad r: roads)
		{
			if (!roadTypeIsInteresting(r.highwayType))
				continue;
			double d = OpenStreetMapHelper.distancePointToPolyline(SmartZoneMapDrawUtil.toDtoGeoPosition(position), r.geoPoints);
			while (sortedRoads.get(d) != null)
			{
				d +=0.0001;		// avoid collisions by distorting floating point number slightly
			}
			sortedRoads.put( d, r);
		}
		
		String mes = "Found roads for " + currentAction.geoClusterToMatch.toString();
		OpenStreetMapHelper.OsmRoad foundRoad = null;
		// Keeps the nearest road, but a farther motorway-type road replaces a non-motorway choice,
		// and an exact "motorway" also replaces a chosen "motorway_link". With no matching roads,
		// foundRoad stays null and null is reported.
		for (Map.Entry<Double, OpenStreetMapHelper.OsmRoad> e: sortedRoads.entrySet())
		{
			if (foundRoad == null)
			{
				foundRoad = e.getValue();
			}
			else if ( ("motorway".equals(e.getValue().highwayType) && !"motorway".equals(foundRoad.highwayType)) ||
					  (e.getValue().highwayType.contains("motorway") && !foundRoad.highwayType.contains("motorway")) )
			{
				foundRoad = e.getValue();
			}
			if (debug)
			{
				mes += "\nd="+e.getKey() 
					+ "   " + e.getValue().speedLimit 
					+ "  "+e.getValue().highwayType + " "+e.getValue().label;
			}
		}
		
		if (debug)
		{
			Log.info(LOG_ID, "\n\n\n"+mes+"\n");
		}
		caller.foundStreetForCluster(currentAction.geoClusterToMatch, foundRoad);
		actionComplete();
		
	}

	@Override
	public void setOverpassError(Exception errorException)
	{
		Log.info(LOG_ID, "got error" + errorException);
		// A failed lookup reports a null road for this cluster and still moves on to the next.
		caller.foundStreetForCluster(currentAction.geoClusterToMatch, null);
		actionComplete();
	}
	
	/**
	 * A null road type is never interesting.
	 */
	private static boolean roadTypeIsInteresting(String roadType)
	{
		if (roadType != null)
		{
			for (String rt: roadTypesToMatch)
			{
				if (roadType.contains(rt))
					return true;
			}
		}
		return false;
	}


}
