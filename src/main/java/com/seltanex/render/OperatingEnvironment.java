package com.seltanex.render;

import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import java.awt.Rectangle;

/**
 * What rendering needs from the program it runs in: where dynamic data comes from (a local source
 * daemon or a server connection), configuration values, the kind of sign and a librarian.
 */
public interface OperatingEnvironment
{
	/** Whether data sources are reached through the local source daemon rather than a server. */
	boolean useLocalServer();
	LocalSourceProvider getLocalSourceProvider();
	String getRemoteHostName();
	DirectConnectionManager getConnectionManager();
	/** Whether the environment's own server connection is shared for data-source events. */
	boolean useSharedConnection();
	void addListener( EventsPacketHandler h );
	void removeListener( EventsPacketHandler h );
	void subscribeToDataSource( String[] sourceID, String[] argument );
	void unsubscribeToDataSource( String sourceID, String argument );
	/** A configuration value by its name; "" when unset. */
	String getConfiguration( String id );
	boolean canDoLineEffects();
	/** "fullmatrix", "linematrix" or "charcell". */
	String getMessageBoardType();
	/** The character cells of a character-cell sign, [line][column], or null. */
	Rectangle[][] getCharacterCells();
	LibrarianProtocol getLibrarian();
	/** Gives back a librarian obtained from getLibrarian. */
	void doneWithLibrarian( LibrarianProtocol lp );
}
