/*
 * Keeps a unit's frequently changing sign and power state in one document keyed by the unit's own
 * ID string. getData loads it from the primary or the nearest member and, when nothing is stored,
 * returns a fresh unsaved instance carrying that ID, so it never returns null and the first save()
 * creates the document. equals compares every reading field but not the ID.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.util.Arrays;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class AssetTransientData {

	@Id
	public String id; // the ID is the unit's ID, so that we can easily find it.

	/**
	 * Negative defaults mark values not yet reported; -500 °F lies below absolute zero, so it
	 * cannot be a real reading.
	 */
	@Property("b")  public double batteryVoltage = -1;
	@Property("f")  public boolean flashingBeaconsAreFlashing = false;
	@Property("p")  public int failedPixelCount = 0;

	@Property("l")  public long lifetimeRuntime = -1;
	@Property("r")  public long runtime = -1;
	/**
	 * Unlike uptimeTime, this has no explicit default and starts at 0.
	 */
	@Property("rt") public long runtimeTime;

	@Property("u")  public long uptime = -1;
	@Property("ut") public long uptimeTime = -1;

	@Property("t")  public double temperatureFahrenheit = -500;

	@Property("pl") public int photocellLimitsLower = -1;
	@Property("ph") public int photocellLimitsUpper = -1;
	@Property("c") public int photocell = -1;

	/**
	 * Each array has four slots; the String arrays start as four nulls, and equals compares them
	 * element by element with Arrays.equals.
	 */
	@Property("s") public int[] signPanelStatus = new int[4];
	@Property("o") public String[] overrideMessage = new String[4];
	@Property("y") public String[] nowPlaying = new String[4];

	@Property("pt") public int pattern = -1;
	@Property("a") public int adaptiveBlankingLevel = -1;
	@Property("n") public boolean ntcipActive = false;

	public void save() {
		// W1 only waits for the primary's acknowledgement, a lighter guarantee than the W2 used by
		// AssetData.
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W1);
	}

	public static AssetTransientData getData(String unitID, boolean primary) {
		Query<AssetTransientData> query = (Query<AssetTransientData>) SolarNetServer.getMorphiaDS().createQuery(AssetTransientData.class);
		// Nearest may reach a secondary that lags behind, so callers that must see their own
		// recent save should pass primary as true.
		query.useReadPreference(primary ? ReadPreference.primary() : ReadPreference.nearest());
		query.filter("_id =", unitID);

		AssetTransientData ret = query.get();
		// With no stored document the fields keep their defaults, and nothing is written until
		// save() is called.
		if(ret==null){
			ret = new AssetTransientData();
			ret.id = unitID;
		}

		return ret;
	}

	@Override
		public boolean equals(Object o) {
			if(o == null || !(o instanceof AssetTransientData)) return false; 
			else {
				AssetTransientData atd = (AssetTransientData) o;
				return ((batteryVoltage == atd.batteryVoltage) &&
						(flashingBeaconsAreFlashing == atd.flashingBeaconsAreFlashing) &&
						(failedPixelCount == atd.failedPixelCount) &&
						(lifetimeRuntime == atd.lifetimeRuntime) &&
						(runtime == atd.runtime) &&
						(runtimeTime == atd.runtimeTime) &&
						(uptime == atd.uptime) &&
						(uptimeTime == atd.uptimeTime) &&
						(temperatureFahrenheit == atd.temperatureFahrenheit) &&
						(photocellLimitsLower == atd.photocellLimitsLower) &&
						(photocellLimitsUpper == atd.photocellLimitsUpper) &&
						(photocell == atd.photocell) &&
						Arrays.equals(signPanelStatus, atd.signPanelStatus) &&
						Arrays.equals(overrideMessage, atd.overrideMessage) &&
						Arrays.equals(nowPlaying, atd.nowPlaying) &&
						(pattern == atd.pattern) &&
						(adaptiveBlankingLevel == atd.adaptiveBlankingLevel) &&
						(ntcipActive == atd.ntcipActive));
			}
		}
}
