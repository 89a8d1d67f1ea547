package com.seltanex.commandcenter;
public abstract class PowerUnitMessageBoard extends PowerUnit { public static final PowerUnitMessageBoard[] NULL_ARRAY = new PowerUnitMessageBoard[0]; public PowerUnitMessageBoard(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
