package com.seltanex.commandcenter;
public abstract class PowerUnitSpeedLimitTrailer extends PowerUnit { public static final PowerUnitSpeedLimitTrailer[] NULL_ARRAY = new PowerUnitSpeedLimitTrailer[0]; public PowerUnitSpeedLimitTrailer(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
