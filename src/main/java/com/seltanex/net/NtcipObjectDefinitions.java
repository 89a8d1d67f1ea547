package com.seltanex.net;

/**
 * NTCIP objects known by name, as OidObjects ready to read or write.
 */
public class NtcipObjectDefinitions {
	/**
	 * An object no sign implements (a group number past the end of the DMS node); NtcipQuirks lists
	 * it as unsupported by default, so it is never asked for.
	 */
	public OidObject fake1 = new OidObject("1.3.6.1.4.1.1206.4.2.3.99.1.0", "fake1", 0);
}
