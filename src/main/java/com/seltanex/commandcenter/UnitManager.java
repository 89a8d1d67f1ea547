package com.seltanex.commandcenter;
public interface UnitManager { }
