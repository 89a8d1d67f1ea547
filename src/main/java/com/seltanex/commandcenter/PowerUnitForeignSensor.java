package com.seltanex.commandcenter;
public abstract class PowerUnitForeignSensor extends PowerUnit { public static final PowerUnitForeignSensor[] NULL_ARRAY = new PowerUnitForeignSensor[0]; public PowerUnitForeignSensor(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
