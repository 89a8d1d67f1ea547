/*
 * Carries one named font as raw bytes. writePacket emits type byte 25, the name in modified UTF-8,
 * a 4-byte size and then the bytes. The stream constructor reads these fields back after the type
 * byte, and writeData saves the bytes to a file.
 */
package com.seltanex.protocols.info;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class InfoFontPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 25;

	String fontName;
	int size;
	byte[] fontData;

	public InfoFontPacket(String fontName, int size, byte[] fontData) {
        this.fontName = fontName;
        this.size = size;
        this.fontData = fontData;
    }

	public InfoFontPacket(DataInput in) throws IOException {
		fontName = in.readUTF();
		size = in.readInt();
		fontData = readData(in, size);
	}

	private static byte[] readData(DataInput in, int size) throws IOException {
		if (size < 0)
			throw new IOException("Invalid font data size: " + size);
		// The buffer is capped at 64 KiB, so a large declared size is read in steps rather than
		// allocated at once; for size 150000 the loop reads 65536, 65536, then 18928 bytes. A size
		// of zero skips the loop and yields an empty array.
		byte[] chunk = new byte[Math.min(size, 65536)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public String getName()
	{
		return fontName;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getRawFontData()
	{
		return fontData;
	}

	public void writeData(File f) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(fontData);
		// Forces the bytes to the storage device before closing.
		fos.getFD().sync();
		fos.close();
	}



	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, fontName, size, fontData);
	}

	public static void writePacket(DataOutput out, int version, String fontName, int size, byte[] fontData) throws IOException {
		switch (version) {
                    default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(fontName);
			// The size is written as passed rather than taken from fontData, so it must equal
			// fontData.length for a reader to stop at the right byte.
			out.writeInt(size);
			out.write(fontData);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fontPacket(this);
	}

	@Override
	public String toString() {
		return "fontName: " + fontName + " size: " + size + " fontDat: " + Arrays.toString(fontData);
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFontPacket))
			return false;
		InfoFontPacket o = (InfoFontPacket)o1;
		return fontName.equals(o.fontName) &&
			   size == o.size &&
				Arrays.equals(fontData, o.fontData);
	}

}
