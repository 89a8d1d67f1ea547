package com.seltanex.commandcenter;
public interface CmsManager { }
