package com.seltanex.commandcenter;
public abstract class PowerUnitSolarTrak extends PowerUnit { public static final PowerUnitSolarTrak[] NULL_ARRAY = new PowerUnitSolarTrak[0]; public PowerUnitSolarTrak(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
