/*
 * Carries one file-system operation over the Info Protocol: an action code from the ACTION_
 * constants, a file name and an optional data payload. Payloads up to 64 KiB are kept in a byte
 * array. Larger ones read from the stream are spooled to a disk file, which writeFile later moves
 * or copies and getData loads on demand. The static writePacket sends type byte 28, the action,
 * the name, a four-byte length and the payload, streaming a spool file in chunks and reporting
 * progress to an optional listener. setData keeps at most one of data and spool set by clearing
 * the other.
 */
package com.seltanex.protocols.info;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ProgressListener;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class InfoFileManagementPacket extends InfoPacket {
	/** Type ID for this packet in the Info Protocol. */
	public static final int PACKET_TYPE = 28;

	/** Requests the contents of a file. */
	public static final int ACTION_GET_FILE = 0x0;

	/** When called, takes the packet file and data and saves it to the file system */
	public static final int ACTION_PUT_FILE = 0x1;

	/** Requests a directory listing. */
	public static final int ACTION_DIRECTORY_LISTING = 0x2;

	/** When called, deletes the specific file  */
	public static final int ACTION_DELETE_FILE = 0x3;

	/** When called, returns the file permissions  */
	public static final int ACTION_GET_PERMISSIONS = 0x4;

	/** When called, sets the file permissions  */
	public static final int ACTION_SET_PERMISSIONS = 0x5;

	/** When called, takes the file and sends back the filesize */
	public static final int ACTION_GET_FILE_SIZE = 0x6;

	/** Reports the size of a file. */
	public static final int ACTION_REPORT_FILE_SIZE = 0x7;

	/** When called, takes the file and sends back its MD5 */
	public static final int ACTION_GET_MD5 = 0x8;

	/** Reports the MD5 of a file. */
	public static final int ACTION_REPORT_MD5 = 0x9;

	/** Creates a directory. */
	public static final int ACTION_CREATE_DIRECTORY = 0xA;

	/** Reports an error. */
	public static final int ACTION_ERROR = 0xB;

	/** When called, takes the file and sends back its CRC32 */
	public static final int ACTION_GET_CRC32 = 0xC;

	/** Reports the CRC32 of a file. */
	public static final int ACTION_REPORT_CRC32 = 0xD;

	/** When called, appends the content of this packet to an existing file.  */
	public static final int ACTION_APPEND = 0xE;
	

	private static final String LOG_ID = "INFO_FILE_PACKET";

        /**
         * Non-null only on a packet that spooled its payload, where it is the 64 KiB copy buffer
         * that write also hands to writePacket.
         */
        private final byte[] readData;
	
	public InfoFileManagementPacket(){
		readData = null;
	}
	
	/**
	 * The len argument is not stored; the payload length is always taken from data.
	 */
	public InfoFileManagementPacket(int action, String fileName, int len, byte[] data) throws IOException {
		this.action = action;
		this.fileName = fileName;
		this.spool = null;
		this.data = data;
		readData = null;
	}
	
	public InfoFileManagementPacket(DataInput in) throws IOException {
		action = in.readUnsignedByte();
		fileName = in.readUTF();

		/*
		 * Data up to 64k is kept in RAM; anything larger is spooled
		 * to a file on disk.
		 */
		int len = in.readInt();
		// A negative length is rejected before any allocation.
		if(len < 0){
			throw new IOException("Invalid data length: " + len);
		}

		// Exactly 65536 bytes still stay in memory, while 65537 go to disk.
		if(len <= 65536){
			data = new byte[len];
			spool = null;
			readData = null;
		
			/* Only read data if data exists. */
			if (len > 0) in.readFully(data);
		} else {
			data = null;
			readData = new byte[65536];

			/*
			 * We've got to spool the data from the stream
			 * to a File so we don't chew up unreasonable
			 * amounts of memory.
			 */
			int count = 0;
			
			// Spool files go to /download when it exists; otherwise they go to a tmp directory
			// relative to the working directory, which is created if missing.
			File dir = new File("/download");
			if(!dir.exists()){
				dir = new File("tmp");
			}
			
			if(!dir.exists()){
				dir.mkdir();
			}
			
			// The spool name comes from FileUtils.calculateMD5 of the file name, so two large
			// transfers with the same name share one path, and the later one overwrites the
			// earlier.
			spool = new File(dir.getAbsolutePath() + File.separator + FileUtils.calculateMD5(fileName));

			FileOutputStream spoolStream = new FileOutputStream(spool);

			try {
				synchronized(readData){
					while(count < len){
						// Copies in pieces of at most 64 KiB; for a 150000-byte payload the reads
						// are 65536, 65536 and 18928 bytes.
						int readLen = Math.min(len - count, readData.length);
						
						/* 
						 * We've got to do it the stupid way
						 * because we can't pass a DataInput into
						 * a FileOutputStream.
						 */
						in.readFully(readData, 0, readLen);
						count += readLen;
						
						spoolStream.write(readData, 0, readLen);
					}
				}

				spoolStream.flush();
				// Syncing the file descriptor pushes the spooled bytes to disk before the stream
				// is closed; the directory is then passed to FileUtils.fsyncDirectory.
				spoolStream.getFD().sync();
			} finally {
				if(spoolStream != null) spoolStream.close();
			}
			
			FileUtils.fsyncDirectory(dir);
		}
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	public int getAction() {
		return this.action;
	}

	public void setFile(String name) {
		this.fileName = name;
	}
	public String getFile() {
		return this.fileName;
	}

	public void setData(byte[] data){
		this.data = data;
		spool = null;
	}
	public void setData(File f){
		data = null;
		spool = f;
	}
	public byte[] getData() {
		// Loads a spooled payload into memory on the first call and caches it in data, so later
		// calls skip the file; a read failure returns null and leaves data unset.
		if ( data == null && spool != null ) {
		    try {
			byte[] d = new byte[(int)spool.length()];
			DataInputStream reader = new DataInputStream(new FileInputStream(spool));
			reader.readFully(d);
			reader.close();
			data = d;
			return d;
		    } catch ( IOException ex ) {
			return null;
		    }
		}else {
		    return data;
		}
		
	}

	/**
	 * Returns the first (up to) 8 bytes of data as a long.  The bytes of the
	 * array are assumed to be sent in most-significant-first order.
	 */
	public long getDataAsLong ()
	{
	    // Builds a big-endian value from at most the first eight bytes; for bytes 0x01 0x02 the
	    // result is 258, and bytes past the eighth are ignored.
	    long     result = 0;
	    for (int long_byte = 0, byte_count = Math.min(8, data.length);
		 long_byte < byte_count;
		 long_byte++) {
		result <<= 8;
		result |= (long) (data[long_byte] & 0xff); // masks to [0,255] without sign extension
		}
	    return result;
	}

	private String fileName;
	private int action;
	private byte[] data;
	private File spool;

	/**
	 * Writes this packet's data to the given file, appending for ACTION_APPEND.
	 */
	public void writeFile(File f) throws IOException {
		// For every action except ACTION_APPEND, the target file's content is replaced.
		if(action != ACTION_APPEND) {
			if(spool != null){
				// A successful rename moves the spool into place without copying and repoints
				// spool at it; if the rename fails, the content is copied and the spool file stays
				// where it was.
				if(spool.renameTo(f)) {
					FileUtils.fsyncDirectory(f);
					spool = f;
				} else {
					FileUtils.writeFile(f, spool);
				}
			} else {
				FileUtils.writeFile(f.getPath(), data);
			}
		} else {
			if(spool != null){
				FileUtils.appendToFile(f, spool);
			} else {
				FileUtils.appendToFile(f, data);
			}
		}
	}
	
	
	/** Writes the serialized form of this packet. */
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, action, fileName, data, spool, readData, null);
	}
	
	public static void writePacket(DataOutput out, int version, int action, String fileName, byte[] data, File spool, byte[] readData) throws IOException {
	    writePacket(out, version, action, fileName, data, spool, readData, null);
	}
	

	public static void writePacket(DataOutput out, int version, int action, String fileName, byte[] data, File spool, byte[] readData, ProgressListener listener) throws IOException {
	    out.writeByte(PACKET_TYPE);
		out.writeByte(action);
		out.writeUTF(fileName);

		// With no spool, a null data array is sent as length 0 with no payload.
		if(spool == null){
			if(data == null){
				out.writeInt(0);
			} else {
				out.writeInt(data.length);
				out.write(data);
			}
		}else{
			// A missing spool file is also sent as an empty payload, so the length prefix still
			// matches the bytes that follow.
			if(!spool.exists()) {
				Log.info(LOG_ID, "We have a spool file, but it doesn't actually exist.");
				out.writeInt(0);
				return;
			}
			
			int len = (int)spool.length();
			out.writeInt(len);
			
			int count = 0;
			FileInputStream in = new FileInputStream(spool);

			if ( readData == null ) {
			    // A packet without its own buffer gets a fresh 16 KiB one.
			    readData = new byte[0x4000];
			}
			
			synchronized(readData){
				while(count < len){
					// Each read asks for at most 4000 bytes, which fits within either buffer size.
					int ret = in.read(readData, 0, Math.min(len - count, 0x0FA0));
					if(ret == -1){
						count = len;
					}else{
						count += ret;
						out.write(readData, 0, ret);
                        if ( listener != null ) {
                            // A failing listener is only printed, so progress errors never
                            // interrupt the transfer.
                            try {
                                listener.progress(count,len);
                            }catch ( Exception ex ) {
                                ex.printStackTrace();
                            }
                        }
					}
				}
			}
			
			in.close();
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fileManagementPacket(this);
	}

	@Override
	public String toString() {
		return "<" + action + ": " + fileName + ">";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFileManagementPacket)) {
			return false;
		}
		InfoFileManagementPacket o = (InfoFileManagementPacket)o1;

		// Equality looks only at the name and the action; payloads are not compared.
		return	fileName.equals(o.fileName) &&
				action == o.action;
	}

}
