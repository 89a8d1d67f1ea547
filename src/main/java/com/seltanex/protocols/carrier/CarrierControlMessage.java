package com.seltanex.protocols.carrier;

/**
 * Base of all carrier control messages (channel 0). Each subclass dispatches itself to its
 * handler method in invoke. On the wire a message is its class's simple name, its JSON, and an
 * optional binary blob (see CarrierControlProtocol).
 */
public abstract class CarrierControlMessage
{
	/**
	 * By default there is no binary payload. Subclasses that carry one override this and
	 * binaryBlob as a pair.
	 */
	public byte[] getBinaryBlob()
	{
		return null;
	}

	public void binaryBlob(byte[] data)
	{
	}

	public abstract void invoke(CarrierControlPacketHandler h);
}
