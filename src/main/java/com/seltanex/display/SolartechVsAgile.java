package com.seltanex.display;

/**
 * Which brand this build is for. Exactly one of the two flags is set.
 */
public class SolartechVsAgile
{
	public static final boolean solartech = true;
	public static final boolean agility = !solartech;
}
