package com.seltanex.commandcenter;
public interface ControlCenterTab { }
