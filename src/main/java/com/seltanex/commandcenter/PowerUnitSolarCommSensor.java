package com.seltanex.commandcenter;
public abstract class PowerUnitSolarCommSensor extends PowerUnit { public static final PowerUnitSolarCommSensor[] NULL_ARRAY = new PowerUnitSolarCommSensor[0]; public PowerUnitSolarCommSensor(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
