package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The sign's failed pixels and the regions jumpered out of it: whether a test was run for this
 * report (boolean), the reports (count, then x and y as shorts each) and the rectangles (count,
 * then x, y, width and height as shorts each).
 */
public class PixelFailureReportPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 12;

	/** One failed pixel. */
	public static class Report {
		public final int x, y;

		public Report(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/** A region of the sign that is jumpered out. */
	public static class Rectangle {
		public final int x, y, width, height;

		public Rectangle(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	public final boolean initiatedTest;
	public final Report[] reports;
	public final Rectangle[] rectangles;

	public PixelFailureReportPacket(DataInput in) throws IOException {
		initiatedTest = in.readBoolean();
		reports = new Report[in.readInt()];
		for (int i = 0; i < reports.length; i++) {
			reports[i] = new Report(in.readShort(), in.readShort());
		}
		rectangles = new Rectangle[in.readInt()];
		for (int i = 0; i < rectangles.length; i++) {
			rectangles[i] = new Rectangle(in.readShort(), in.readShort(), in.readShort(), in.readShort());
		}
	}

	@Override
	public void runHandler(PacketHandler handler) {
		handler.pixelFailureReportPacket(this);
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, initiatedTest, reports, rectangles);
	}

	public static void writePacket(DataOutput out, int version, boolean initiatedTest, Report[] reports,
	    Rectangle[] rectangles) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(initiatedTest);
		out.writeInt(reports.length);
		for (Report r : reports) {
			out.writeShort(r.x);
			out.writeShort(r.y);
		}
		out.writeInt(rectangles.length);
		for (Rectangle r : rectangles) {
			out.writeShort(r.x);
			out.writeShort(r.y);
			out.writeShort(r.width);
			out.writeShort(r.height);
		}
	}
}
