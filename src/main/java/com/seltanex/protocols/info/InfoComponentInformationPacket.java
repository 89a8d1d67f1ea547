/*
 * Represents one component-information message of the Info Protocol: five strings that describe a
 * device. A sender builds it from values and calls write, which hands off to the static
 * writePacket so callers can also serialize without an instance. A receiver builds it from a
 * DataInput instead. The wire layout is a type byte of 0 followed by category, id, url,
 * description and notes, each as a modified-UTF-8 string with a two-byte length prefix. runHandler
 * dispatches the parsed packet to the matching InfoPacketHandler callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Handles special details regarding specific Traffic Ware components. */

public class InfoComponentInformationPacket extends InfoPacket {

	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 0x0;


	/** Short string describing the category of component for this packet.
         * (e.g., "DMS", "VMS", etc.) */
	private final String category;

	/** Short string identifying the specific device for this packet. */
	private final String id;

	/** Device-specific support URL. */
	private final String url;

	/** Device-specific description string, probably the model name and/or number. */
	private final String description;

	/** Any arbitrary detailed notes about the device. */
	private final String notes;


	/** Creates a Component Information Packet with the provided inforamtion. [READY_TO_SEND] */
	public InfoComponentInformationPacket(String category, String id, String url, String description, String notes) {
		this.category = category;
		this.id = id;
		this.url = url;
		this.description = description;
		this.notes = notes;
	}


	/** Creates a Component Information Packet by reading the data fields
         * from the datastream. [MESSAGE_ONLY] */
	public InfoComponentInformationPacket(DataInput in) throws IOException {
		// Read order must match writePacket exactly; swapping two reads would silently shift every
		// later field into the wrong member.
		this.category = in.readUTF();
		this.id = in.readUTF();
		this.url = in.readUTF();
		this.description = in.readUTF();
		this.notes = in.readUTF();
	}


	/** Returns this packet's category string. [MESSAGE_ONLY] */
	public String getCategory() {
		return this.category;
	}

	/** Returns this packet's device id string. [MESSAGE_ONLY] */
	public String getId() {
		return this.id;
	}

	/** Returns this packet's URL string. [MESSAGE_ONLY] */
	public String getUrl() {
		return this.url;
	}

	/** Returns this packet's description string. [MESSAGE_ONLY] */
	public String getDescription() {
		return this.description;
	}

	/** Returns this packet's notes string. [MESSAGE_ONLY] */
	public String getNotes() {
		return this.notes;
	}


	/** Writes the data for this packet to the datastream. [READY_TO_SEND] */
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, category, id, url, description, notes);
	}
	

	/** Static version of {@link #write} that writes the given values as 
	 * an info component information packet to the data output. */
	public static void writePacket(DataOutput out, int version, String category, String id, String url, String description, String notes) throws IOException {
		// The version argument is accepted but not used, so the layout is the same for every
		// protocol version.
		out.writeByte(PACKET_TYPE);

		// writeUTF throws on a null string and on one whose encoding exceeds 65535 bytes, so every
		// field must be non-null and fairly short.
		out.writeUTF(category);
		out.writeUTF(id);
		out.writeUTF(url);
		out.writeUTF(description);
		out.writeUTF(notes);
	}
	

	/** Runs the handler method associated with this particular packet type. [MESSAGE_ONLY] */
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.componentInformationPacket(this);
	}


	@Override
	public String toString() {
		return "Category: " + category + "\nId: " + id + "\nurl: " + url + "\ndesc: " + description + "\nnotes: " + notes;
	}

	
	@Override
	public boolean equals(Object o1) {
		// A null argument fails the instanceof test and yields false.
		if(!(o1 instanceof InfoComponentInformationPacket))
			return false;
		
		InfoComponentInformationPacket o = (InfoComponentInformationPacket) o1;
		
		// All five strings are compared by content, so a null field on this side would throw
		// NullPointerException.
		return category.equals(o.category) &&
			id.equals(o.id) &&
			url.equals(o.url) &&
			description.equals(o.description) &&
			notes.equals(o.notes);
	}

}
