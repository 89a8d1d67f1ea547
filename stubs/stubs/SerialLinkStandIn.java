// Stand-in for a sign UART (sign port 0 or 1) and its native link library, which can't be had
// here: SerialLink.open gives it where the native library can't load. What the unit transmits
// waits for the panel's end (panelReceive), and what the panel's end sends (panelSend) is what
// the unit receives; both are mirrored to SerialLinkTcpLogger like the native link's traffic.
// Sign power and reset go to the static SerialLink calls (the output pins).
package stubs;

import com.seltanex.display.SerialLink;
import com.seltanex.display.SerialLinkTcpLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialLinkStandIn extends SerialLink
{
	private final int port;
	private final SerialLinkTcpLogger tcpLogger;
	private final LinkedBlockingQueue<byte[]> toPanel = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Byte> fromPanel = new LinkedBlockingQueue<>();
	private volatile int speed = 9600;

	public SerialLinkStandIn(int port)
	{
		if (port < 0 || port > 1) throw new IllegalArgumentException("Only two signs are currently supported.");
		this.port = port;
		tcpLogger = SerialLinkTcpLogger.getInstance(port);
	}

	@Override
	public void close()
	{
	}

	@Override
	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getSpeed()
	{
		return speed;
	}

	@Override
	public boolean transmitData(byte[] data)
	{
		tcpLogger.logControllerData(data);
		toPanel.add(data.clone());
		return data.length > 0;
	}

	/** Waits up to the timeout for the first byte, then takes what has come, up to the buffer's end. */
	@Override
	public int receiveData(byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis)
	{
		int count = 0;
		try
		{
			Byte b = fromPanel.poll(timeoutSeconds * 1000L + timeoutMillis, TimeUnit.MILLISECONDS);
			for (; b != null; b = offset + count < buffer.length ? fromPanel.poll() : null)
			{
				buffer[offset + count++] = b;
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		tcpLogger.logPanelData(buffer, offset, count);
		return count;
	}

	@Override
	public int receiveAll(byte[] buffer, int offset, int timeoutSeconds, int timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L + timeoutMillis;
		int pos = offset;
		for (long left; pos < buffer.length && (left = end - System.currentTimeMillis()) > 0; )
		{
			pos += receiveData(buffer, pos, (int)(left / 1000), (int)(left % 1000));
		}
		return pos - offset;
	}

	@Override
	public void setReceiveDebug(boolean on)
	{
	}

	@Override
	public void resetSign()
	{
		SerialLink.resetSign(port);
	}

	@Override
	public void setSignPower(boolean on)
	{
		SerialLink.setSignPower(port, on);
	}

	/** The panel's end: the next data transmitted, waiting up to the timeout; null if none came. */
	public byte[] panelReceive(long timeoutMillis) throws InterruptedException
	{
		return toPanel.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** The panel's end: sends the bytes to the unit. */
	public void panelSend(byte[] data)
	{
		for (byte b : data)
		{
			fromPanel.add(b);
		}
	}
}
