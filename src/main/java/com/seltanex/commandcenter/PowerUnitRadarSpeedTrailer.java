package com.seltanex.commandcenter;
public abstract class PowerUnitRadarSpeedTrailer extends PowerUnit { public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0]; public PowerUnitRadarSpeedTrailer(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
