package com.seltanex.util;

import com.seltanex.info.Log;

import java.util.List;
import java.util.Map;

import org.jxmapviewer.viewer.GeoPosition;

public class JsonUtil {
	private static String LOG_ID = "JsonUtil";

	
	/**
	 * Given (potentially) nested json data, extract a particular piece of it based
	 * on a simple file-like path that uses '.' as a separator. 
	 * Does not support slash, [] or URI-escaping.
	 */
	public static Object delveForPath(Object baseObject, String path) {
		// For example, "a.0.b" reads key a, then list index 0, then key b.
		String[] pathParts = path.split("\\.");
		
		for(String part : pathParts) {
			Object nextObject = null;
			
			if (baseObject instanceof Map) {
				nextObject = ((Map) baseObject).get(part);
			} else if (baseObject instanceof List) {
				try {
					// A non-numeric part applied to a list leaves nextObject null, which ends the
					// walk below.
					int intPart = Integer.parseInt(part);
					nextObject = ((List) baseObject).get(intPart);
				} catch(NumberFormatException | IndexOutOfBoundsException e) {
				}
			} else {
				Log.error(LOG_ID, "bad type delving for " + path + " part=" + part + "  base=" + baseObject);
				// Reaching a non-container returns the current object, not null.
				return baseObject;
			}
				
			if (nextObject == null) {
				Log.error(LOG_ID, "nothing found delving for " + path + " part=" + part + " base=" + baseObject);
				// On a missing step the walk stops and returns the deepest object reached.
				break;
			}
			baseObject = nextObject;
		}
		return baseObject;		
	}
	
	/**
	 * Create a GeoPosition out of a place in a json tree. 
	 */
	public static GeoPosition makeGeoPosition(Object jsonNode) {
		// latitude and longitude must both be Double values. A missing key or another number type
		// gives null.
		GeoPosition result = null;
		try {
			Map m = (Map) jsonNode;
			Double lat = (Double) m.get("latitude");
			Double lon = (Double) m.get("longitude");
			
			result = new GeoPosition(lat, lon);
		} catch(Exception e) {
			Log.error(LOG_ID, "error extracting geoposition from " + jsonNode, e);
		}
		return result;
	}
	
}
