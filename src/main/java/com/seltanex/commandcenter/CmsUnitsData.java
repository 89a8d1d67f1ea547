package com.seltanex.commandcenter;
public class CmsUnitsData { }
