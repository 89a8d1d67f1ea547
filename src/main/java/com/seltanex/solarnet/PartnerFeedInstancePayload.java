/*
 * Carries one partner feed instance's settings and status: its street and nominal position,
 * direction flags and distance for matching a unit, and the last unit position seen. getName and
 * isValid give a display name and a completeness check, both treating blank strings like null, and
 * toString serializes the whole object to JSON with Gson.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;
import com.seltanex.solarnet.messages.DtoGeoPosition;

/**
 * Settings and status of a single partner feed instance.
 */
public final class PartnerFeedInstancePayload {
    public String id;
    public String providerName;
    public String instanceName;
    public boolean isRemoved;

    /**
     * These boxed Boolean and Double fields can be null, unlike the primitive flags, which start
     * as false.
     */
    public Boolean showAsUnit;
    public Boolean showOnlyWhenAlerting;

    public String streetName;
    public DtoGeoPosition nominalPosition; // required
    public DtoGeoPosition exitVector;
    public boolean bothDirections;

    public String unitForPosition;
    public String unitForPositionSolarnetId;
     
    public String unitMatchStreetName;
    public Boolean unitMatchNorth;
    public Boolean unitMatchSouth;
    public Boolean unitMatchEast;
    public Boolean unitMatchWest;
    public Double unitMatchMaximumDistance;

    public DtoGeoPosition lastUnitPosition;
    public boolean unitPositionIsStable;
    public String statusMessage;

    public String streetMatchingResult;
    
    public DtoGeoPosition testingOverrideUnitPostion; // testing only

    public String toString() {
        return "{PartnerFeedInstancePayload: " + new Gson().toJson(this) + "}";
    }
    
    public String getName() {
        // An instanceName that is null or only whitespace falls back to id, which may itself be
        // null.
        return (instanceName != null && instanceName.trim().isEmpty() == false) ? instanceName : id;
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().length() < 1;
    }

    /**
     * Requires the instance not to be removed, non-blank id, providerName and streetName, and a
     * nominalPosition.
     */
    public boolean isValid() {
        return isRemoved == false
                && isEmpty(id) == false
                && isEmpty(providerName) == false
                && isEmpty(streetName) == false
                && nominalPosition != null;
    }
}
