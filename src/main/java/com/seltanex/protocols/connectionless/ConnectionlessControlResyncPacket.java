/*
 * Reads and writes the six-byte resync control packet: type byte 0, then a flag byte, then
 * newPacketNumber in four bytes through Utilities.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.Utilities;

public class ConnectionlessControlResyncPacket extends ConnectionlessControlPacket
{
	public boolean highPriority;
	public boolean dropEarlierPackets;
	public boolean dropAllPackets;
	public long newPacketNumber;
	
	public ConnectionlessControlResyncPacket()
	{
		
	}
	
	public ConnectionlessControlResyncPacket(byte[] packet)
	{
		// Bit 0x01 is high priority, 0x02 drop earlier and 0x04 drop all; other bits are ignored,
		// so a flag byte of 0x05 sets highPriority and dropAllPackets.
		int flags = (packet[1]&0xFF);
		
		highPriority = (flags & 0x01) == 0x01;
		dropEarlierPackets = (flags & 0x02) == 0x02;
		dropAllPackets = (flags & 0x04) == 0x04;
		
		newPacketNumber = (long)(Utilities.parseInt(packet, 2, true));
	}
	
	public byte[] getControlPacket()
	{
		byte[] packet = new byte[6];
		
		packet[0] = 0;
		packet[1] = (byte)((highPriority?1:0)|(dropEarlierPackets?2:0)|(dropAllPackets?4:0));
		
		// Only the low 32 bits of newPacketNumber fit in the four bytes.
		Utilities.storeInt(packet, 2, true, (int)newPacketNumber);
		
		return packet;
	}
	
	public int getPacketID()
	{
		return 0;
	}
	
	public String toString()
	{
		return String.format("{resync: h=%b de=%b da=%b %d}", highPriority, dropEarlierPackets, dropAllPackets, newPacketNumber);
	}
}
