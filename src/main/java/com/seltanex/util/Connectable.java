package com.seltanex.util;

import com.seltanex.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Something that runs over a connection's streams, such as a protocol registered on a carrier
 * channel.
 */
public interface Connectable
{
	public void connect(Connection c, InputStream in, OutputStream out);
}
