package com.seltanex.util;

import java.io.IOException;

/**
 * Somewhere log lines can be sent as they are written (see info.Log.setRemoteLog).
 */
public interface RemoteLogTransport {
	void sendRemoteLog(String log) throws IOException;
}
