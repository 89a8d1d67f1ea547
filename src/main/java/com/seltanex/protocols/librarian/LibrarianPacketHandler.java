package com.seltanex.protocols.librarian;

/**
 * Every callback has an empty body, so a handler overrides only the packets it needs.
 */
public abstract class LibrarianPacketHandler {

	/** Called by addListener with the protocol the handler now listens to. */
	public void setProtocolHandler(LibrarianProtocol protocol) {}

	public void libraryListPacket(LibrarianLibraryListPacket p) {}

	public void itemInsertionPacket(LibrarianItemInsertionPacket p) {}

	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {}

	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {}

	public void itemListPacket(LibrarianItemListPacket p) {}

	public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {}

	public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {}

	public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {}

	public void errorPacket(LibrarianErrorPacket p) {}

	public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {}

	public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {}

	public void renameLibraryPacket(LibrarianRenameLibraryPacket p) {}

	public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {}

	public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket p) {}

	public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p) {}

	public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p) {}

	public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p) {}

	public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p) {}

	public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p) {}

	public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p) {}

	public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p) {}
}
