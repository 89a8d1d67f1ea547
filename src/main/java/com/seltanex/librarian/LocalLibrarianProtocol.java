/*
 * Serves the librarian protocol in-process: each request or update method calls a Librarian
 * directly and turns its result into a reply packet that is dispatched at once on the caller's
 * thread. Successful updates reply with a packet echoing the change; failures reply with an error
 * packet whose code groups the operation: 0 for a missing item, 1 for item deletion, 2 for library
 * create, delete or rename, 3 for setting the active library and 4 for font restriction changes.
 * Query methods have no failure branch and always reply with one packet. The send and notify
 * methods that carry replies have empty bodies here.
 */
package com.seltanex.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianRenameLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class LocalLibrarianProtocol extends LibrarianProtocol
{
	/**
	 * Backing store that every operation is delegated to.
	 */
	Librarian librarian;
	LinkedList<LibrarianPacket> packetQueue = new LinkedList<>();
	ArrayList<LibrarianPacketHandler> clients = new ArrayList<>();
	
	/**
	 * Builds its own Librarian rooted at baseDir, while the other constructor shares one built
	 * elsewhere.
	 */
	public LocalLibrarianProtocol(String baseDir) throws IOException {
		librarian = new Librarian(baseDir);
	}
	
	public LocalLibrarianProtocol(Librarian librarian) throws IOException {
		this.librarian = librarian;
	}

	/**
	 * Nothing to open or start, since every reply is dispatched during the call that produced it.
	 */
	@Override
	public void start() {
	}

	@Override
	@Deprecated
	public void run() {
		while (true) {
			LibrarianPacket p;
			
			// The size check and wait happen under the queue's lock; the loop re-checks after each
			// wake-up and after a swallowed interrupt, so removeFirst only runs on a non-empty
			// queue.
			synchronized (packetQueue) {
				while (packetQueue.size() == 0) {
					try { packetQueue.wait(); }
					catch (InterruptedException ex) {}
				}
				p = packetQueue.removeFirst();
			}

			// Dispatch happens after the lock is released, so handlers never hold the queue's
			// monitor.
			dispatchPacket( p );
		}
	}
	
	/**
	 * Dispatches immediately rather than enqueueing, so a reply's handlers run before the request
	 * method returns and replies arrive in call order.
	 */
	private void queuePacket(LibrarianPacket packet) {
		dispatchPacket( packet );
	}
	
	@Override
	public void requestLibraryList() throws IOException {
		queuePacket( new LibrarianLibraryListPacket( librarian.getLibraryList() ) );
	}

	/**
	 * Does nothing here; a library list reaches handlers only as the reply built by
	 * requestLibraryList.
	 */
	@Override
	public void sendLibraryList(String[] list) throws IOException {}

	@Override
	public void sendItem(Sequence item) throws IOException {
		librarian.insertItem( item );
		// No library is named here, so the acknowledgement carries an empty library name, whereas
		// sendLibraryItem passes its library through.
		queuePacket( new LibrarianInsertionAcknowledgementPacket( "", item.getTitle() ) );
	}

	@Override
	public void sendLibraryItem(String library, Sequence item) throws IOException {
		librarian.insertItem( item, library );
		queuePacket( new LibrarianInsertionAcknowledgementPacket( library, item.getTitle() ) );
	}

	@Override
	public void requestItem(String itemName) throws IOException {
		// A null item counts as missing and produces two packets in order: the no-such-sequence
		// notice, then error code 0 with a readable message.
		Sequence item = librarian.getItem( itemName );
		if (item != null)
			queuePacket( new LibrarianItemInsertionPacket( item ) );
		else {
			queuePacket( new LibrarianNoSuchSequencePacket( "", itemName ) );
			queuePacket( new LibrarianErrorPacket( 0, "No such Item as \"" + itemName + "\"" ) );
		}
	}

	@Override
	public void requestLibraryItem(String library, String itemName) throws IOException {
		Sequence item = librarian.getItem( itemName, library );
		if (item != null)
			queuePacket( new LibrarianLibraryItemInsertionPacket( item, library ) );
		else {
			queuePacket( new LibrarianNoSuchSequencePacket( library, itemName ) );
			queuePacket( new LibrarianErrorPacket( 0, "No such Item as \"" + itemName + "\" in library \"" + library + "\"" ) );
		}
	}

	@Override
	public void requestItemList() throws IOException {
		String[] list = librarian.getItemList();
		queuePacket( new LibrarianItemListPacket( list ) );
	}

	@Override
	public void requestLibraryItemList(String library) throws IOException {
		String[] list = librarian.getItemList( library );
		queuePacket( new LibrarianLibraryItemListPacket( list, library ) );
	}

	@Override
	public void sendItemList(String[] list) throws IOException {}

	@Override
	public void sendLibraryItemList(String library, String[] list) throws IOException {}

	@Override
	public void deleteItem(String itemName) throws IOException {
		// Error code 1 covers failed deletes with or without a library.
		if (librarian.deleteItem( itemName ))
			queuePacket( new LibrarianDeletionAcknowledgementPacket( "", itemName ) );
		else
			queuePacket( new LibrarianErrorPacket( 1, "Unable to delete \"" + itemName + "\"" ) );
	}

	@Override
	public void deleteLibraryItem(String library, String itemName) throws IOException {
		if (librarian.deleteItem( itemName, library ))
			queuePacket( new LibrarianDeletionAcknowledgementPacket( library, itemName ) );
		else
			queuePacket( new LibrarianErrorPacket( 1, "Unable to delete \"" + itemName + "\" in library \"" + library + "\"" ) );
	}

	@Override
	public void createLibrary(String name) throws IOException {
		// Code 2 is shared with deleteLibrary and renameLibrary, so handlers can tell these
		// failures apart only by the message text.
		if (librarian.createLibrary( name ))
			queuePacket( new LibrarianLibraryCreationPacket( name ) );
		else
			queuePacket( new LibrarianErrorPacket( 2, "Unable to create library \"" + name + "\"" ) );
	}

	@Override
	public void deleteLibrary(String name) throws IOException {
		if (librarian.deleteLibrary( name ))
			queuePacket( new LibrarianLibraryDeletionPacket( name ) );
		else
			queuePacket( new LibrarianErrorPacket( 2, "Unable to delete library \"" + name + "\"" ) );
	}

	@Override
	public void renameLibrary(String oldName, String newName) throws IOException {
		if (librarian.renameLibrary( oldName, newName ))
			queuePacket( new LibrarianRenameLibraryPacket( oldName, newName ) );
		else
			queuePacket( new LibrarianErrorPacket( 2, "Unable to rename library \"" + oldName + "\" to \"" + newName + "\"" ) );
	}

	@Override
	public void queryActiveLibrary() throws IOException {
		queuePacket( new LibrarianActiveLibraryPacket( librarian.getActiveLibraryName() ) );
	}

	@Override
	public void setActiveLibrary(String name) throws IOException {
		// On success the reply echoes the requested name rather than re-reading it from the
		// librarian.
		if (librarian.setActiveLibrary( name ) )
			queuePacket( new LibrarianActiveLibraryPacket( name ) );
		else
			queuePacket( new LibrarianErrorPacket( 3, "Unable to set active library to \"" + name + "\"" ) );
	}

	@Override
	public void sendFontRestrictionList(String library, String[] fonts) throws IOException {
		// Code 4 is shared with addFontToRestrictionList.
		if (librarian.setFontRestrictionList( fonts, library ))
			queuePacket( new LibrarianLibraryFontRestrictionListPacket( fonts, library ) );
		else
			queuePacket( new LibrarianErrorPacket( 4, "Unable to set font restriction list for library \"" + library + "\"" ) );
	}

	@Override
	public void queryFontRestrictionList(String library) throws IOException {
		// Passes on whatever list the librarian returns for this library, with no failure check.
		String[] list = librarian.getFontRestrictionList( library );
		queuePacket( new LibrarianLibraryFontRestrictionListPacket( list, library ) );
	}

	@Override
	public void addFontToRestrictionList(String library, String font) throws IOException {
		// On failure error code 4 is dispatched. The read-only, special-effects and auxiliary-library
		// setters below dispatch nothing on failure and only print a line to standard output, so a
		// client waiting for a reply gets none.
		if (librarian.addToFontRestrictionList( font, library ))
			queuePacket( new LibrarianLibraryFontRestrictionListInsertionPacket( font, library ) );
		else
			queuePacket( new LibrarianErrorPacket( 4, "Unable to add font \"" + font + "\" to font restriction list for library \"" + library + "\"" ) );
	}

	@Override
	public void removeFontFromRestrictionList(String library, String font) throws IOException {
		// Like the setters further down, a failure here dispatches no packet and only prints a
		// line.
		if (librarian.deleteFromFontRestrictionList( font, library ))
			queuePacket( new LibrarianLibraryFontRestrictionListDeletionPacket( font, library ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	public void acknowledgeInsertion(String itemName) throws IOException {}
	
	public void acknowledgeDeletion() throws IOException {}

	/**
	 * Does nothing here; errors reach handlers only as LibrarianErrorPacket replies built above.
	 */
	@Override
	public void sendError(int errorCode, String errorText) throws IOException {}

	@Override
	public void sendReadOnly(String libraryName, boolean isReadOnly) throws IOException {
		// The reply echoes the flag that was passed in, not a re-read value.
		if (librarian.setLibraryReadOnly( isReadOnly, libraryName ))
			queuePacket( new LibrarianLibraryReadOnlyFlagPacket( libraryName, isReadOnly ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	@Override
	public void queryReadOnly(String libraryName) throws IOException {
		// Reads the flag from the librarian and always replies, for any library name passed.
		queuePacket( new LibrarianLibraryReadOnlyFlagPacket( libraryName, librarian.isLibraryReadOnly( libraryName ) ) );
	}

	@Override
	public void sendSpecialEffectsEnabled(String libraryName, boolean specialEffectsEnabled) throws IOException {
		// The reply echoes the requested special-effects setting.
		if (librarian.setLibrarySpecialEffectsEnabled( specialEffectsEnabled, libraryName ))
			queuePacket( new LibrarianSpecialEffectsEnabledPacket( libraryName, specialEffectsEnabled ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	@Override
	public void querySpecialEffectsEnabled(String libraryName) throws IOException {
		queuePacket( new LibrarianSpecialEffectsEnabledPacket( libraryName, librarian.areSpecialEffectsEnabledForLibrary( libraryName ) ) );
	}

	@Override
	public void sendAuxiliaryLibraryList(String library, String[] auxList) throws IOException {
		if (librarian.setAuxiliaryLibraryList( auxList, library ))
			queuePacket( new LibrarianAuxiliaryLibraryListPacket( auxList, library ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	@Override
	public void queryAuxiliaryLibraryList(String parent) throws IOException {
		// The list in the reply comes straight from the librarian for the named parent.
		queuePacket( new LibrarianAuxiliaryLibraryListPacket( librarian.getAuxiliaryLibraryList( parent ), parent ) );
	}

	@Override
	public void attachAuxiliaryLibrary(String parentName, String auxName) throws IOException {
		// Arguments are swapped on the way through: the librarian takes the auxiliary name first
		// and the parent second, while this method takes the parent first.
		if (librarian.attachAuxiliaryLibrary( auxName, parentName ))
			queuePacket( new LibrarianAuxiliaryLibraryAttachmentPacket( auxName, parentName ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	@Override
	public void detachAuxiliaryLibrary(String parentName, String auxName) throws IOException {
		// Same swapped argument order as attachAuxiliaryLibrary.
		if (librarian.detachAuxiliaryLibrary( auxName, parentName ))
			queuePacket( new LibrarianAuxiliaryLibraryDetachmentPacket( auxName, parentName ) );
		else
			System.out.println( "FIXME: handle error." );
	}

	/**
	 * Does nothing here; missing items are reported by requestItem and requestLibraryItem
	 * themselves.
	 */
	@Override
	public void noSuchSequence(String library, String sequence) throws IOException {}

	/**
	 * Synchronized but empty, so a call only briefly takes this object's lock.
	 */
	@Override
	public synchronized void notifyOfRevisionIfSupported(int revision) throws IOException {}
}
