package com.seltanex.util;

/** Told about a configuration command or its reply for a data source (e.g. a radar): source id, command and argument. */
public interface SourceConfigCommandListener
{
	void sourceConfigCommand(String id, String conf, String arg);
}
