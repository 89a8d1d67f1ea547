package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Protocol for reading and changing a message library. Each call sends one packet; the replies
 * arrive as packets handed to the listeners. Over a pair of streams, start() reads the other
 * side's packets on a thread of its own. Subclasses carry the packets otherwise
 * (EmbededLibrarianProtocol in a secure session, LocalLibrarianProtocol in-process).
 *
 * The serving end of a connection is the same class with answerWith set: each packet that arrives
 * is made into the call that sent it, on a protocol that answers from a library.
 */
public class LibrarianProtocol implements Runnable {
	private static final String LOG_ID = "Librarian";

	protected DataInputStream in;
	protected DataOutputStream out;
	private final Object sendLock = new Object();
	protected final CopyOnWriteArrayList<LibrarianPacketHandler> listeners = new CopyOnWriteArrayList<>();
	private volatile LibrarianProtocol answerer;
	protected volatile boolean closed = false;

	protected LibrarianProtocol() {}

	public LibrarianProtocol(InputStream in, OutputStream out) {
		this.in = new DataInputStream(in);
		this.out = new DataOutputStream(new BufferedOutputStream(out));
	}

	/** Starts reading the other side's packets. */
	public void start() {
		Thread t = new Thread(this, "LibrarianProtocol");
		t.setDaemon(true);
		t.start();
	}

	/** Reads and dispatches packets until the stream ends or the protocol is closed. */
	@Override
	public void run() {
		try {
			while (!closed) dispatchPacket(readPacket(in));
		} catch (EOFException ex) {
		} catch (IOException ex) {
			if (!closed) Log.warn(LOG_ID, ex);
		}
	}

	public void close() {
		closed = true;
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
		try {
			if (out != null) out.close();
		} catch (IOException e) {
		}
	}

	public static LibrarianPacket readPacket(DataInput in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
		case 0:  return new LibrarianQueryPacket(in);
		case 1:  return new LibrarianLibraryListPacket(in);
		case 2:  return new LibrarianItemRequestPacket(in);
		case 3:  return new LibrarianLibraryItemRequestPacket(in);
		case 4:  return new LibrarianItemInsertionPacket(in);
		case 5:  return new LibrarianLibraryItemInsertionPacket(in);
		case 6:  return new LibrarianInsertionAcknowledgementPacket(in);
		case 9:  return new LibrarianItemListPacket(in);
		case 10: return new LibrarianLibraryItemListPacket(in);
		case 11: return new LibrarianItemDeletionPacket(in);
		case 12: return new LibrarianDeletionAcknowledgementPacket(in);
		case 13: return new LibrarianLibraryCreationPacket(in);
		case 14: return new LibrarianLibraryDeletionPacket(in);
		case 15: return new LibrarianRenameLibraryPacket(in);
		case 17: return new LibrarianActiveLibraryPacket(in);
		case 19: return new LibrarianLibraryFontRestrictionListPacket(in);
		case 20: return new LibrarianLibraryFontRestrictionListInsertionPacket(in);
		case 21: return new LibrarianLibraryFontRestrictionListDeletionPacket(in);
		case 22: return new LibrarianErrorPacket(in);
		case 24: return new LibrarianLibraryReadOnlyFlagPacket(in);
		case 26: return new LibrarianSpecialEffectsEnabledPacket(in);
		case 28: return new LibrarianAuxiliaryLibraryListPacket(in);
		case 29: return new LibrarianAuxiliaryLibraryAttachmentPacket(in);
		case 30: return new LibrarianAuxiliaryLibraryDetachmentPacket(in);
		case 31: return new LibrarianNoSuchSequencePacket(in);
		default: throw new IOException("Unsupported librarian packet (id 0x" + Integer.toHexString(type) + ")");
		}
	}

	/**
	 * Hands a packet that arrived to every listener, or, on a serving end, makes it into its call
	 * on the answering protocol. A handler that throws does not keep the packet from the others.
	 */
	public void dispatchPacket(LibrarianPacket packet) {
		LibrarianProtocol a = answerer;
		if (a != null) {
			try {
				packet.invoke(a);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
			return;
		}
		for (LibrarianPacketHandler h : listeners) {
			try {
				packet.runHandler(h);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	/**
	 * Makes this the serving end: from now on each packet that arrives is made, through
	 * LibrarianPacket.invoke, into the same call on librarian, which is expected to send its
	 * replies back through this protocol (see librarian.LibrarianServer).
	 */
	public void answerWith(LibrarianProtocol librarian) {
		answerer = librarian;
	}

	/** Sends one packet to the other side. */
	public void send(LibrarianPacket p) throws IOException {
		synchronized (sendLock) {
			if (out == null || closed) throw new IOException("The librarian connection is closed.");
			p.write(out);
			out.flush();
		}
	}

	public void addListener(LibrarianPacketHandler handler) {
		listeners.addIfAbsent(handler);
		handler.setProtocolHandler(this);
	}

	public void removeListener(LibrarianPacketHandler handler) {
		listeners.remove(handler);
	}

	public void requestLibraryList() throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.LIBRARY_LIST, ""));
	}

	public void sendLibraryList(String[] list) throws IOException {
		send(new LibrarianLibraryListPacket(list));
	}

	/** Inserts the item into the active library. */
	public void sendItem(Sequence item) throws IOException {
		send(new LibrarianItemInsertionPacket(item));
	}

	public void sendLibraryItem(String library, Sequence item) throws IOException {
		send(new LibrarianLibraryItemInsertionPacket(item, library));
	}

	/** Asks for an item of the active library; the reply is an item insertion or no-such-sequence packet. */
	public void requestItem(String itemName) throws IOException {
		send(new LibrarianItemRequestPacket(itemName));
	}

	public void requestLibraryItem(String library, String itemName) throws IOException {
		send(new LibrarianLibraryItemRequestPacket(library, itemName));
	}

	public void requestItemList() throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.ITEM_LIST, ""));
	}

	public void requestLibraryItemList(String library) throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.LIBRARY_ITEM_LIST, library));
	}

	public void sendItemList(String[] list) throws IOException {
		send(new LibrarianItemListPacket(list));
	}

	public void sendLibraryItemList(String library, String[] list) throws IOException {
		send(new LibrarianLibraryItemListPacket(list, library));
	}

	public void deleteItem(String itemName) throws IOException {
		send(new LibrarianItemDeletionPacket("", itemName));
	}

	public void deleteLibraryItem(String library, String itemName) throws IOException {
		send(new LibrarianItemDeletionPacket(library, itemName));
	}

	public void createLibrary(String name) throws IOException {
		send(new LibrarianLibraryCreationPacket(name));
	}

	public void deleteLibrary(String name) throws IOException {
		send(new LibrarianLibraryDeletionPacket(name));
	}

	public void renameLibrary(String oldName, String newName) throws IOException {
		send(new LibrarianRenameLibraryPacket(oldName, newName));
	}

	public void queryActiveLibrary() throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.ACTIVE_LIBRARY, ""));
	}

	public void setActiveLibrary(String name) throws IOException {
		send(new LibrarianActiveLibraryPacket(name));
	}

	public void sendFontRestrictionList(String library, String[] fonts) throws IOException {
		send(new LibrarianLibraryFontRestrictionListPacket(fonts, library));
	}

	public void queryFontRestrictionList(String library) throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.FONT_RESTRICTION_LIST, library));
	}

	public void addFontToRestrictionList(String library, String font) throws IOException {
		send(new LibrarianLibraryFontRestrictionListInsertionPacket(font, library));
	}

	public void removeFontFromRestrictionList(String library, String font) throws IOException {
		send(new LibrarianLibraryFontRestrictionListDeletionPacket(font, library));
	}

	public void sendError(int errorCode, String errorText) throws IOException {
		send(new LibrarianErrorPacket(errorCode, errorText));
	}

	public void sendReadOnly(String libraryName, boolean isReadOnly) throws IOException {
		send(new LibrarianLibraryReadOnlyFlagPacket(libraryName, isReadOnly));
	}

	public void queryReadOnly(String libraryName) throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.READ_ONLY, libraryName));
	}

	public void sendSpecialEffectsEnabled(String libraryName, boolean specialEffectsEnabled) throws IOException {
		send(new LibrarianSpecialEffectsEnabledPacket(libraryName, specialEffectsEnabled));
	}

	public void querySpecialEffectsEnabled(String libraryName) throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.SPECIAL_EFFECTS_ENABLED, libraryName));
	}

	public void sendAuxiliaryLibraryList(String library, String[] auxList) throws IOException {
		send(new LibrarianAuxiliaryLibraryListPacket(auxList, library));
	}

	public void queryAuxiliaryLibraryList(String parent) throws IOException {
		send(new LibrarianQueryPacket(LibrarianQueryPacket.AUXILIARY_LIBRARY_LIST, parent));
	}

	public void attachAuxiliaryLibrary(String parentName, String auxName) throws IOException {
		send(new LibrarianAuxiliaryLibraryAttachmentPacket(auxName, parentName));
	}

	public void detachAuxiliaryLibrary(String parentName, String auxName) throws IOException {
		send(new LibrarianAuxiliaryLibraryDetachmentPacket(auxName, parentName));
	}

	public void noSuchSequence(String library, String sequence) throws IOException {
		send(new LibrarianNoSuchSequencePacket(library, sequence));
	}

	/** Library revisions are not carried by this protocol, so there is nothing to send. */
	public void notifyOfRevisionIfSupported(int revision) throws IOException {}
}
