package com.seltanex.info;

import com.seltanex.util.GpsPosition;

public final class UnitPositionDatum extends UnitDatum {
	GpsPosition position;
	double distanceMovedFromPreviousPosition;
	
	public UnitPositionDatum(GpsPosition pos, double distance_moved) {
		dateTypeID = 14;
		position = pos;
		distanceMovedFromPreviousPosition = distance_moved;
	}

	@Override
	public long getSendingWindow() {
		// Windows are 1e9 per second, so these are 15, 5, 2 and 1 minutes; more movement means a
		// shorter window.
		if(distanceMovedFromPreviousPosition < 10) {
			return (1000000000L) * 60 * 15;
		} else if(distanceMovedFromPreviousPosition < 50) {
			return (1000000000L) * 60 * 5;
		} else if(distanceMovedFromPreviousPosition < 100) {
			return (1000000000L) * 60 * 2;
		} else {
			return (1000000000L) * 60 * 1;
		}
	}
	
    @Override
    public boolean isReplaceable(UnitDatum datum) {
    	if(datum instanceof UnitPositionDatum) {
    		GpsPosition new_pos = ((UnitPositionDatum)datum).position;
    		
    		// If the new postion is practically the same as the old position, they are repleaceable.
    		if(position.distance(new_pos) < (position.uncertainty + new_pos.uncertainty + 20)) {
    			return true;
    		} 
    		
    		// Otherwise data created less than one minute apart, on the same 1e9-per-second scale,
    		// are still replaceable.
    		if(Math.abs(creationTime - datum.creationTime) < 1000000000L * 60) {
    			return true;
    		}

    		// A newer position that falls due no later than this one takes its place, so an older
    		// position is never sent after a newer one.
    		if(datum.creationTime + datum.getSendingWindow() <= creationTime + getSendingWindow()) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	@Override
	public String getConfigurationID() {
		return "Location";
	}

	@Override
	public String getConfigurationValue() {
		return position.toInfoVariableFormat();
	}
	
	@Override
	public void replacing(UnitDatum d) {
		if(d instanceof UnitPositionDatum) {
			// Distances add up across replacements, so small moves together can shorten the
			// sending window.
			this.distanceMovedFromPreviousPosition += ((UnitPositionDatum)d).distanceMovedFromPreviousPosition;
		}
	}
}
