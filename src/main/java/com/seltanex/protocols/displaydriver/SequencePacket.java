package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianPacket;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A sequence to show, or the one showing: the sequence as the librarian stores it. */
public class SequencePacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 0;

	public final Sequence sequence;

	public SequencePacket(Sequence sequence) {
		this.sequence = sequence;
	}

	public SequencePacket(DataInput in) throws IOException {
		sequence = LibrarianPacket.readItem(in);
	}

	public Sequence getSequence() {
		return sequence;
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.sequencePacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sequence);
	}

	public static void writePacket(DataOutput out, int version, Sequence sequence) throws IOException {
		out.writeByte(PACKET_TYPE);
		LibrarianPacket.writeItem(out, sequence);
	}
}
