/*
 * Reports the unit's power source as a configuration entry with a fifteen minute sending window;
 * isReplaceable accepts any datum, and replacing keeps nothing from the datum it replaces. The
 * solar constructor stores a negative voltage so the value falls back to solar or battery.
 */
package com.seltanex.info;

public class UnitPowerSourceDatum extends UnitDatum {
	boolean solar;
	double acVoltage;
	
	public UnitPowerSourceDatum(boolean solar) {
		this.solar = solar;
		this.acVoltage = -2290.0;
	}
	
	public UnitPowerSourceDatum(double voltage) {
		this.solar = false;
		this.acVoltage = voltage;
	}

	@Override
	public long getSendingWindow() {
		return (1000000000L) * 60 * 15; 
	}

	@Override
	public String getConfigurationID() {
		return "Power Source";
	}

	@Override
	public String getConfigurationValue() {
		// Only a positive voltage is shown as AC line; for example, 229.6 is rounded by rint to
		// "acLine (230V)".
		if(acVoltage > 0) {
			return "acLine (" + ((int)Math.rint(acVoltage)) + "V)";
		} else {
			return solar ? "solar" : "battery";
		} 
	}

	@Override
	public boolean isReplaceable(UnitDatum replacement) {
		return true;
	}

	@Override
	public void replacing(UnitDatum d) {
	}

}
