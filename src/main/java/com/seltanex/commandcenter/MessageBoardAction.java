package com.seltanex.commandcenter;
public abstract class MessageBoardAction { }
