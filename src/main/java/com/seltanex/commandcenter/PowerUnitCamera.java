package com.seltanex.commandcenter;
public abstract class PowerUnitCamera extends PowerUnit { public static final PowerUnitCamera[] NULL_ARRAY = new PowerUnitCamera[0]; public PowerUnitCamera(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
