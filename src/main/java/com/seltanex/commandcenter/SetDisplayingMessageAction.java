package com.seltanex.commandcenter;
public class SetDisplayingMessageAction extends MessageBoardAction { }
