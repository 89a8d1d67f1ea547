/*
 * Carries one font-list string between peers. writePacket emits type byte 17 and then the string
 * in modified UTF-8. The stream constructor reads only the string, so the type byte must already
 * be consumed before it runs.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 17;

    private final String text;

    public InfoFontListPacket(String text) {
        this.text = text;
    }

    public InfoFontListPacket(DataInput in) throws IOException {
        text = in.readUTF();
    }

    public String getText() {
        return text;
    }

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, text);
	}

	public static void writePacket(DataOutput out, int version, String text) throws IOException {
		switch (version) {
                    // Every protocol version falls through to this one layout.
                    default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(text);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fontListPacket(this);
	}

	@Override
	public String toString() {
                return text;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFontListPacket))
			return false;
		InfoFontListPacket o = (InfoFontListPacket)o1;
                // Equality rests on the text alone.
                return text.equals(o.text);
	}

}
