package com.seltanex.protocols.carrier;

import java.io.IOException;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Asks the server to fetch a file by URL. The response carries the file's bytes as the binary blob
 * with their CRC32 checksum, or the error that stopped the fetch.
 */
public class MsgGetRemoteFile extends RequestResponseMessage
{
	URL url;
	long checksum;
	String exception;
	transient byte[] data;

	public void requestURL(URL url)
	{
		this.url = url;
		isRequest(true);
	}

	public URL getURL()
	{
		return url;
	}

	/** The last part of the URL's path, e.g. "b.jar" for http://host/a/b.jar; "" without a URL. */
	public String getFileName()
	{
		if (url == null)
			return "";
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean hasData()
	{
		return data != null;
	}

	public byte[] getData()
	{
		return data;
	}

	public long getChecksum()
	{
		return checksum;
	}

	/** Makes this message the response carrying the file's bytes and their checksum. */
	public void setData(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		this.data = data;
		checksum = crc.getValue();
		isRequest(false);
	}

	public boolean hasException()
	{
		return exception != null;
	}

	public Exception getException()
	{
		return exception == null ? null : new IOException(exception);
	}

	/** Makes this message the response reporting why the file could not be fetched. */
	public void setException(Exception ex)
	{
		exception = String.valueOf(ex);
		isRequest(false);
	}

	@Override
	public byte[] getBinaryBlob()
	{
		return data;
	}

	@Override
	public void binaryBlob(byte[] blob)
	{
		data = blob;
	}

	@Override
	public void invoke(CarrierControlPacketHandler h)
	{
		h.getRemoteFile(this);
	}
}
