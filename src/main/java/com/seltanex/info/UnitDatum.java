package com.seltanex.info;

/**
 * A piece of unit data (a configuration ID and its value) waiting to be sent to the server. Times
 * are System.nanoTime based: a sending window of 1e9 is one second after creationTime.
 */
public abstract class UnitDatum {
	/** The kind of data, as the server knows it. */
	public int dateTypeID;
	public long creationTime = System.nanoTime();

	/** How long, in nanoseconds after creation, this datum may wait before it is sent. */
	public abstract long getSendingWindow();

	public abstract String getConfigurationID();

	public abstract String getConfigurationValue();

	/** Whether the newer datum may take this one's place in the queue; by default, same kind. */
	public boolean isReplaceable(UnitDatum replacement) {
		return replacement != null && replacement.getClass() == getClass();
	}

	/** Called on the datum that takes the place of d, to carry over what it needs from d. */
	public void replacing(UnitDatum d) {
	}
}
