package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the Info Protocol's packets. On the wire each packet is its type byte followed by its
 * body; readPacket reads the type byte and has the matching packet read the rest.
 */
public abstract class InfoPacket {

	/** Writes the type byte and the body. */
	public abstract void write(DataOutput out, int version) throws IOException;

	public abstract void runHandler(InfoPacketHandler h);

	/** Reads one packet (type byte first). An unknown type leaves its body unread and throws. */
	public static InfoPacket readPacket(DataInput in, int version) throws IOException {
		int type = in.readUnsignedByte();
		switch(type) {
		case InfoComponentInformationPacket.PACKET_TYPE:     return new InfoComponentInformationPacket(in);
		case InfoConfigurationVariablePacket.PACKET_TYPE:    return new InfoConfigurationVariablePacket(in);
		case InfoSetTimePacket.PACKET_TYPE:                  return new InfoSetTimePacket(in);
		case InfoErrorPacket.PACKET_TYPE:                    return new InfoErrorPacket(in);
		case InfoFontListRequestPacket.PACKET_TYPE:          return new InfoFontListRequestPacket(in);
		case InfoFontListPacket.PACKET_TYPE:                 return new InfoFontListPacket(in);
		case InfoFontPacket.PACKET_TYPE:                     return new InfoFontPacket(in);
		case InfoFileManagementPacket.PACKET_TYPE:           return new InfoFileManagementPacket(in);
		case InfoSetPhotocellLimitsPacket.PACKET_TYPE:       return new InfoSetPhotocellLimitsPacket(in);
		case InfoEmsDataLogRequestPacket.PACKET_TYPE:        return new InfoEmsDataLogRequestPacket(in);
		case InfoEmsDataLogPacket.PACKET_TYPE:               return new InfoEmsDataLogPacket(in);
		case InfoEmsCurrentDataPacket.PACKET_TYPE:           return new InfoEmsCurrentDataPacket(in, version);
		case InfoSensorLogPacket.PACKET_TYPE:                return new InfoSensorLogPacket(in);
		default:
			throw new IOException("Unsupported info packet type " + type);
		}
	}
}
