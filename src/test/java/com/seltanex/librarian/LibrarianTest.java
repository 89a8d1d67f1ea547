package com.seltanex.librarian;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibrarianTest
{
	@TempDir
	Path dir;

	static Sequence message(String title)
	{
		SequenceBuffer b = new SequenceBuffer(title);
		b.addStage(new Message(new StaticString("ROAD WORK"), "", 2000));
		return b;
	}

	/** Queues the replies a client receives, in order. */
	static class Replies extends LibrarianPacketHandler
	{
		final LinkedBlockingQueue<LibrarianPacket> q = new LinkedBlockingQueue<>();

		<T extends LibrarianPacket> T next(Class<T> type) throws InterruptedException
		{
			LibrarianPacket p = q.poll(5, TimeUnit.SECONDS);
			assertInstanceOf(type, p);
			return type.cast(p);
		}

		public void libraryListPacket(LibrarianLibraryListPacket p) { q.add(p); }
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) { q.add(p); }
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) { q.add(p); }
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) { q.add(p); }
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) { q.add(p); }
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) { q.add(p); }
		public void errorPacket(LibrarianErrorPacket p) { q.add(p); }
	}

	static EmbededLibrarianProtocol session(Socket s) throws IOException
	{
		SecureProtocol sp = new SecureProtocol();
		EmbededLibrarianProtocol lp = new EmbededLibrarianProtocol(sp, 5);
		sp.setSolarNetLibrarianProtocol(lp);
		sp.connect(null, s.getInputStream(), s.getOutputStream(), SecureProtocol.MAX_PROTOCOL_VERSION, true);
		return lp;
	}

	@Test
	void commandCenterManagesALibraryOverItsSession() throws Exception
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort()); Socket s = ss.accept())
		{
			new LibrarianServer(new Librarian(dir.toString())).serve(session(s));
			EmbededLibrarianProtocol librarian = session(c);
			Replies r = new Replies();
			librarian.addListener(r);

			librarian.requestLibraryList();
			assertArrayEquals(new String[] { "Default" }, r.next(LibrarianLibraryListPacket.class).getLibraries());
			librarian.sendLibraryItem("Default", message("Road work"));
			assertEquals("Road work", r.next(LibrarianInsertionAcknowledgementPacket.class).getTitle());
			librarian.requestLibraryItemList("Default");
			assertArrayEquals(new String[] { "Road work" }, r.next(LibrarianLibraryItemListPacket.class).getItems());
			librarian.requestLibraryItem("Default", "Road work");
			assertEquals(message("Road work"), r.next(LibrarianLibraryItemInsertionPacket.class).getItem());
			librarian.deleteLibraryItem("Default", "Road work");
			assertEquals("Road work", r.next(LibrarianDeletionAcknowledgementPacket.class).getItemName());
			librarian.requestLibraryItemList("Default");
			assertEquals(0, r.next(LibrarianLibraryItemListPacket.class).getItems().length);
		}
	}

	@Test
	void legacyImportReadsAFolderTheLibrarianWrote() throws Exception
	{
		Librarian written = new Librarian(dir.toString());
		written.insertItem(message("One"));
		written.insertItem(message("Two"), "Reference");
		// What Command Center looks for before it offers the import.
		assertTrue(new File(dir.toFile(), "master.inf").exists());
		assertTrue(new File(dir.toFile(), "0,000,000,000.0.data").exists());

		LocalLibrarianProtocol legacy = new LocalLibrarianProtocol(dir.toString());
		legacy.start();
		Map<String, Sequence> imported = new TreeMap<>();
		legacy.addListener(new LibrarianPacketHandler() {
			public void libraryListPacket(LibrarianLibraryListPacket p)
			{
				for (String l : p.getLibraries())
					assertDoesNotThrow(() -> legacy.requestLibraryItemList(l));
			}

			public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
			{
				for (String i : p.getItems())
					assertDoesNotThrow(() -> legacy.requestLibraryItem(p.getLibraryName(), i));
			}

			public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
			{
				imported.put(p.getLibraryName() + ":" + p.getItem().getTitle(), p.getItem());
			}
		});
		legacy.requestLibraryList();

		assertEquals(Map.of("Default:One", message("One"), "Reference:Two", message("Two")), imported);
	}

	@Test
	void missingItemIsAnsweredWithItsErrorPacket() throws Exception
	{
		LibrarianServer server = new LibrarianServer(new Librarian(dir.toString()));
		com.seltanex.protocols.librarian.LocalLibrarianProtocol unit = new com.seltanex.protocols.librarian.LocalLibrarianProtocol(null, true);
		server.addLocalClient(unit);
		Replies r = new Replies();
		unit.addListener(r);

		unit.requestItem("RST_normal");
		assertEquals("RST_normal", r.next(LibrarianNoSuchSequencePacket.class).getSequenceName());
		assertEquals(0, r.next(LibrarianErrorPacket.class).getErrorCode());
		server.removeLocalClient(unit);
	}

	@Test
	void addingAFontToAMissingLibraryIsAnsweredWithAnErrorPacket() throws Exception
	{
		LocalLibrarianProtocol legacy = new LocalLibrarianProtocol(dir.toString());
		legacy.start();
		Replies r = new Replies();
		legacy.addListener(r);

		legacy.addFontToRestrictionList("Nowhere", "Standard 7");
		assertEquals(4, r.next(LibrarianErrorPacket.class).getErrorCode());
	}
}
