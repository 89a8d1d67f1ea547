package com.seltanex.commandcenter;
public interface CmsUnitManager { }
