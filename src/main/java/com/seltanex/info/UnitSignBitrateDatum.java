/*
 * Carries the bitrate of one numbered sign string as a configuration entry named after that
 * string. Only a datum for the same string number can replace it, and replacing copies the other
 * datum's bitrate into this one.
 */
package com.seltanex.info;

public class UnitSignBitrateDatum extends UnitDatum {
	public int stringNumber;
	public int bitrate;
	
	public UnitSignBitrateDatum(int stringNumber, int bitrate) {
		this.stringNumber = stringNumber;
		this.bitrate = bitrate;
	}

	@Override
	public long getSendingWindow() {
		return (1000000000L) * 60 * 5; // 5 minutes
	}

	@Override
	public String getConfigurationID() {
		// For string 2 the ID is "Sign String 2 Bitrate", so each string gets its own
		// configuration entry.
		return "Sign String "+stringNumber+" Bitrate";
	}

	@Override
	public String getConfigurationValue() {
		return Integer.toString(bitrate);
	}

	@Override
	public void replacing(UnitDatum d) {
		if(d instanceof UnitSignBitrateDatum) {
			this.bitrate = ((UnitSignBitrateDatum)d).bitrate;
		}
	}

	@Override
	public boolean isReplaceable(UnitDatum replacement) {
		// Only a bitrate datum for the same string number qualifies.
		if(replacement instanceof UnitSignBitrateDatum
				&& ((UnitSignBitrateDatum)replacement).stringNumber == this.stringNumber) return true;
		return false;
	}
	
    @Override
    public String toString() {
    	return "{bitrate["+stringNumber+"]: "+bitrate+"}";
    }

}
