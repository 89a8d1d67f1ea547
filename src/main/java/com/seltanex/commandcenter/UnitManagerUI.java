package com.seltanex.commandcenter;
public interface UnitManagerUI { }
