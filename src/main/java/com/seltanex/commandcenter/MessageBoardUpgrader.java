package com.seltanex.commandcenter;
public class MessageBoardUpgrader { }
