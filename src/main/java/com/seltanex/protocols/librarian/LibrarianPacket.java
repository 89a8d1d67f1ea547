package com.seltanex.protocols.librarian;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One librarian message. Its write starts with the type byte that LibrarianProtocol.readPacket
 * switches on, followed by its fields. Most packets go both ways: a client sends one to change the
 * library (sendItem sends an item insertion), and the serving end sends the same kind back as its
 * reply (requestItem is answered with an item insertion).
 */
public abstract class LibrarianPacket {

	/** Hands the packet to the handler's callback for its kind. Requests have no callback. */
	public void runHandler(LibrarianPacketHandler handler) {}

	public abstract void write(DataOutput out) throws IOException;

	/**
	 * Makes on the given protocol the call that sends this packet; this is how the serving end
	 * answers it (see LibrarianProtocol.answerWith). Acknowledgements do nothing.
	 */
	public void invoke(LibrarianProtocol librarian) throws IOException {}

	/** Reads a sequence as its write wrote it: block type 0 is a Message, 1 a nested sequence. */
	public static Sequence readItem(DataInput in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
		case 0:  return new Message(in);
		case 1:  return new NestedSequence(in);
		default: throw new IOException("Unknown sequence block type (" + type + ")");
		}
	}

	/** Sequences travel and are stored in format version 1, the one with annotations. */
	public static void writeItem(DataOutput out, Sequence item) throws IOException {
		item.write(out, 1);
	}

	public static String[] readStrings(DataInput in) throws IOException {
		String[] s = new String[in.readInt()];
		for (int i = 0; i < s.length; i++) s[i] = in.readUTF();
		return s;
	}

	public static void writeStrings(DataOutput out, String[] s) throws IOException {
		out.writeInt(s.length);
		for (String x : s) out.writeUTF(x);
	}
}
