package com.seltanex.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * File and stream helpers. Numbers are big-endian, as DataOutput writes them. A "UTF" string is
 * written as DataOutput.writeUTF writes it (an unsigned short length); a "long UTF" string is an
 * int byte count followed by that many UTF-8 bytes, so it may be longer than 64 KB.
 */
public final class FileUtils {

	private FileUtils() {}

	public static String slurp(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static String slurp(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return slurp(in);
		}
	}

	public static String slurp(String filename) throws IOException {
		return slurp(new File(filename));
	}

	/** The whole file, or "" when it can't be read. */
	public static String slurpAnyway(File f) {
		try {
			return slurp(f);
		} catch (IOException ex) {
			return "";
		}
	}

	/** The first line of the file, or "" when the file is missing, empty or unreadable. */
	public static String slurpFirstLine(File f) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line = r.readLine();
			return line == null ? "" : line;
		} catch (IOException ex) {
			return "";
		}
	}

	/** Reads a /proc or /sys file, whose reported length is 0, up to its end. */
	public static String slurpProcFile(String filename) throws IOException {
		return slurp(filename);
	}

	public static void writeFile(File f, String contents) throws IOException {
		writeFile(f, contents.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeFile(String filename, String contents) throws IOException {
		writeFile(new File(filename), contents);
	}

	public static void writeFile(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
			out.getFD().sync();
		}
	}

	public static void writeFile(String filename, byte[] data) throws IOException {
		writeFile(new File(filename), data);
	}

	public static void writeFile(File f, InputStream in) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
			out.getFD().sync();
		}
	}

	public static void writeFile(String filename, InputStream in) throws IOException {
		writeFile(new File(filename), in);
	}

	/** Copies the file source to f. */
	public static void writeFile(File f, File source) throws IOException {
		try (InputStream in = new FileInputStream(source)) {
			writeFile(f, in);
		}
	}

	public static void appendToFile(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write(data);
			out.getFD().sync();
		}
	}

	public static void appendToFile(File f, String line) throws IOException {
		appendToFile(f, line.getBytes(StandardCharsets.UTF_8));
	}

	public static void appendToFile(String filename, String line) throws IOException {
		appendToFile(new File(filename), line);
	}

	public static void appendToFile(File f, File source) throws IOException {
		try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(f, true)) {
			in.transferTo(out);
			out.getFD().sync();
		}
	}

	/** Deletes the file; returns whether it is gone. */
	public static boolean deleteFile(File f) {
		return f.delete() || !f.exists();
	}

	/** Deletes the directory with everything below it; returns whether it is gone. */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) {
				if (c.isDirectory() && !Files.isSymbolicLink(c.toPath())) deleteDirectory(c);
				else c.delete();
			}
		}
		return deleteFile(dir);
	}

	/**
	 * Flushes a directory entry to disk. Given a file, its parent directory is synced, so that a
	 * newly written or renamed file survives a power cut.
	 */
	public static void fsyncDirectory(File f) throws IOException {
		File dir = f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
		if (dir == null) return;
		try (FileChannel ch = FileChannel.open(dir.toPath(), StandardOpenOption.READ)) {
			ch.force(true);
		} catch (IOException ex) {
			// Some platforms can't open a directory for reading; there is nothing to sync then.
			if (dir.exists() && !System.getProperty("os.name", "").toLowerCase().contains("win")) throw ex;
		}
	}

	/** The MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String calculateMD5(String s) {
		return Utilities.getMD5(s);
	}

	/** Writes the stack of every live thread. */
	public static void writeAllStackTraces(OutputStream out) {
		PrintStream p = new PrintStream(out, true, StandardCharsets.UTF_8);
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			p.printf("\"%s\" id=%d %s%s\n", t.getName(), t.getId(), t.getState(), t.isDaemon() ? " daemon" : "");
			for (StackTraceElement el : e.getValue()) p.println("\tat " + el);
			p.println();
		}
		p.flush();
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		out.write(new byte[] { (byte)(v >>> 24), (byte)(v >>> 16), (byte)(v >>> 8), (byte)v });
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		writeInt(out, (int)(v >>> 32));
		writeInt(out, (int)v);
	}

	public static int readInt(InputStream in) throws IOException {
		byte[] b = readFully(in, 4);
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static long readLong(InputStream in) throws IOException {
		return ((long)readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	/** As DataOutput.writeUTF; null is written as "". */
	public static void writeUTF(OutputStream out, String s) throws IOException {
		new DataOutputStream(out).writeUTF(s == null ? "" : s);
	}

	public static String readUTF(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	/** An int byte count, then the string's UTF-8 bytes; null is written as "". */
	public static void writeLongUTF(OutputStream out, String s) throws IOException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		writeInt(out, b.length);
		out.write(b);
		out.flush();
	}

	public static String readLongUTF(InputStream in) throws IOException {
		int len = readInt(in);
		if (len < 0) throw new IOException("Negative string length " + len);
		return new String(readFully(in, len), StandardCharsets.UTF_8);
	}

	private static byte[] readFully(InputStream in, int len) throws IOException {
		byte[] b = in.readNBytes(len);
		if (b.length < len) throw new EOFException("Stream ended " + (len - b.length) + " bytes short");
		return b;
	}
}
