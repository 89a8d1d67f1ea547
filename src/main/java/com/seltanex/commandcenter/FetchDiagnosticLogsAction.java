package com.seltanex.commandcenter;
public class FetchDiagnosticLogsAction extends MessageBoardAction { }
