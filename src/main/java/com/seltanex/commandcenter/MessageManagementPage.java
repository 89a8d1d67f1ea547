package com.seltanex.commandcenter;

import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The organization's message library on SolarNet: lists its messages, creates, edits, deletes and
 * previews them, and copies one into the library of an open unit.
 */
public class MessageManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "LIBRARY";
	/** Marks a message asked for to edit (unit ids are never empty). */
	private static final String EDIT = "";

	private LibrarianProtocol librarian;
	private MediaFetcher mediaFetcher;
	private OperatingEnvironment environment;
	private DisplayFontManager fontManager;
	private int boardWidth, boardHeight;
	private volatile String[] itemNames = new String[0];
	private final DefaultListModel<String> items = new DefaultListModel<>();
	private final JList<String> list = new JList<>(items);
	/** Messages asked for, by name: to preview (null), to edit (EDIT) or to copy to the unit with the given id. */
	private final Map<String, String> pending = new HashMap<>();
	private MessagePreviewPopup preview;

	private final LibrarianPacketHandler handler = new LibrarianPacketHandler()
	{
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			String[] names = p.getItems() == null ? new String[0] : p.getItems().clone();
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			itemNames = names;
			SwingUtilities.invokeLater(() -> {
				items.clear();
				for (String n : names) items.addElement(n);
			});
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			received(p.getItem());
		}
	};

	/** @param commandCenter the program whose library this is (it sets the librarian later) */
	public MessageManagementPage(CommandCenter commandCenter)
	{
		super(new BorderLayout());
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addButton(buttons, "New Message...", this::createMessage);
		addButton(buttons, "Edit...", () -> ask(EDIT));
		addButton(buttons, "Delete", this::deleteMessage);
		addButton(buttons, "Preview", () -> ask(null));
		addButton(buttons, "Copy to Unit...", () -> {
			String unit = SequenceChooser.chooseUnit(this, TR.get("Copy the message to which unit?"));
			if (unit != null) ask(unit);
		});
		addButton(buttons, "Refresh", () -> { if (librarian != null) send(() -> librarian.requestItemList()); });
		add(buttons, BorderLayout.SOUTH);
		list.addListSelectionListener(e -> {
			if (preview != null) preview.setVisible(false);
		});
	}

	private static void addButton(JPanel panel, String text, Runnable action)
	{
		JButton b = new JButton(TR.get(text));
		b.addActionListener((e) -> action.run());
		panel.add(b);
	}

	public void setLocalLibrarian(LibrarianProtocol librarian)
	{
		if (librarian == this.librarian) return;
		if (this.librarian != null) this.librarian.removeListener(handler);
		this.librarian = librarian;
		if (librarian != null)
		{
			librarian.addListener(handler);
			send(() -> librarian.requestItemList());
		}
	}

	public void setLocalDimensions(int width, int height)
	{
		boardWidth = width;
		boardHeight = height;
	}

	public void setOperatingEnvironment(OperatingEnvironment environment)
	{
		this.environment = environment;
	}

	public void setFontManager(DisplayFontManager fontManager)
	{
		this.fontManager = fontManager;
	}

	public void setLocalMediaFetcher(MediaFetcher mediaFetcher)
	{
		this.mediaFetcher = mediaFetcher;
	}

	/** Forgets copies still waiting to go to a unit that has been closed. */
	public void removeUnit(String unitId)
	{
		synchronized (pending)
		{
			pending.values().removeIf(unitId::equals);
		}
	}

	/** Why a new message can't have this name, or null when it can. */
	String checkName(String name)
	{
		if (name.isEmpty()) return TR.get("Please enter a name for the message.");
		for (String n : itemNames)
			if (n.equalsIgnoreCase(name)) return TR.get("The library already has a message named") + " " + name + ".";
		return null;
	}

	/** Stores the sequence in the library under the name, and asks for the new list. */
	boolean store(String name, Sequence sequence)
	{
		if (sequence == null || librarian == null) return false;
		sequence.setTitle(name);
		return send(() -> {
			librarian.sendItem(sequence);
			librarian.requestItemList();
		});
	}

	private void createMessage()
	{
		if (librarian == null) return;
		String name = "";
		while ((name = JOptionPane.showInputDialog(this, TR.get("Name of the new message:"), name)) != null)
		{
			String n = name.trim();
			String problem = checkName(n);
			if (problem != null)
			{
				CommandCenter.alert(problem);
				continue;
			}
			compose(n, null);
			return;
		}
	}

	/** Lets the user compose the message, starting from initial, and stores it under the name. */
	private void compose(String name, Sequence initial)
	{
		if (mediaFetcher != null)
			mediaFetcher.getSequence(name, (s) -> store(name, s), initial);
		else
		{
			String text = JOptionPane.showInputDialog(this, TR.get("Text of the message:"), initial == null ? null : initial.getMessageText());
			if (text != null) store(name, new Message(new StaticString(text), name, 4000));
		}
	}

	private void deleteMessage()
	{
		String name = list.getSelectedValue();
		if (name == null || librarian == null) return;
		if (JOptionPane.showConfirmDialog(this, TR.get("Delete the message") + " " + name + "?", TR.get("Delete"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		send(() -> {
			librarian.deleteItem(name);
			librarian.requestItemList();
		});
	}

	/** Asks the library for the selected message, to preview it (unit null), edit it (EDIT) or copy it to the unit. */
	private void ask(String unit)
	{
		String name = list.getSelectedValue();
		if (name == null || librarian == null) return;
		synchronized (pending)
		{
			pending.put(name, unit);
		}
		send(() -> librarian.requestItem(name));
	}

	private void received(Sequence s)
	{
		String unit;
		synchronized (pending)
		{
			if (s == null || !pending.containsKey(s.getTitle())) return;
			unit = pending.remove(s.getTitle());
		}
		if (EDIT.equals(unit)) SwingUtilities.invokeLater(() -> compose(s.getTitle(), s));
		else if (unit != null)
		{
			LibrarianProtocol l = SequenceChooser.getLibrarian(unit);
			if (l != null) send(() -> l.sendItem(s));
		}
		else SwingUtilities.invokeLater(() -> {
			if (mediaFetcher == null || fontManager == null)
			{
				CommandCenter.info(s.getTitle() + ": " + s.getMessageText());
				return;
			}
			if (preview == null) preview = new MessagePreviewPopup(CommandCenter.frame);
			PowerUnitMessageBoardPage.MessageManager.previewBeside(list, preview,
					at -> preview.previewMessage(s, at, mediaFetcher, boardWidth, boardHeight, fontManager, 0, environment));
		});
	}

	private interface Request
	{
		void run() throws IOException;
	}

	private static boolean send(Request r)
	{
		try
		{
			r.run();
			return true;
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert(TR.get("Unable to reach the message library:") + " " + ex.getMessage());
			return false;
		}
	}
}
