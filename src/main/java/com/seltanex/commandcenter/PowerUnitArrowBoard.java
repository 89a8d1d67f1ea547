package com.seltanex.commandcenter;
public abstract class PowerUnitArrowBoard extends PowerUnit { public static final PowerUnitArrowBoard[] NULL_ARRAY = new PowerUnitArrowBoard[0]; public PowerUnitArrowBoard(MapPage m, com.seltanex.smartzone.SmartZoneMapPage s, Object p, UnitData d, com.seltanex.net.MessageBoardCommunicator c) { super(m,s,d,c);} }
