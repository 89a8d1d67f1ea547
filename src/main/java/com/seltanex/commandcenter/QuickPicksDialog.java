package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The unit's quick picks: the messages of its library kept in the library "QuickPicks", which the
 * unit's keypad offers first. Ticking a message copies it there, unticking deletes the copy.
 */
public class QuickPicksDialog
{
	static final String LIBRARY = "QuickPicks";

	final JDialog dialog;
	final JPanel list = new JPanel();
	private final Set<String> picks = new HashSet<>(), adding = new HashSet<>();
	private String[] messages = new String[0];
	private LibrarianProtocol librarian;
	private CmsUnitManagementPane pane;

	private final LibrarianPacketHandler handler = new LibrarianPacketHandler() {
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			messages = p.getItems();
			SwingUtilities.invokeLater(QuickPicksDialog.this::fill);
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			if (!LIBRARY.equals(p.getLibraryName()))
				return;
			synchronized (picks)
			{
				picks.clear();
				picks.addAll(Arrays.asList(p.getItems()));
			}
			SwingUtilities.invokeLater(QuickPicksDialog.this::fill);
		}

		/** A message asked for to become a quick pick: its copy goes into the quick picks. */
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			synchronized (picks)
			{
				if (!adding.remove(p.getItem().getTitle()))
					return;
			}
			try
			{
				librarian.sendLibraryItem(LIBRARY, p.getItem());
				librarian.requestLibraryItemList(LIBRARY);
			}
			catch (IOException ex)
			{
				pane.alert(TR.get("Unable to add the quick pick:") + " " + ex.getMessage());
			}
		}
	};

	public QuickPicksDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Manage Quick Picks"), false);
		list.setLayout(new BoxLayout(list, BoxLayout.PAGE_AXIS));
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(360, 400));
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		dialog.add(new JLabel(" " + TR.get("Messages offered first on the unit's keypad:")), BorderLayout.NORTH);
		dialog.add(scroll, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e)
			{
				librarian.removeListener(handler);
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void showDialog(CmsUnitManagementPane pane)
	{
		this.pane = pane;
		try
		{
			librarian = pane.librarian();
			librarian.addListener(handler);
			librarian.requestItemList();
			librarian.requestLibraryItemList(LIBRARY);
		}
		catch (IOException ex)
		{
			pane.alert(TR.get("Unable to read the unit's messages:") + " " + ex.getMessage());
			return;
		}
		dialog.setTitle(TR.get("Manage Quick Picks") + " - " + pane.unitName);
		dialog.setVisible(true);
	}

	/** One box a message, ticked for the quick picks. */
	private void fill()
	{
		list.removeAll();
		String[] sorted = messages.clone();
		Arrays.sort(sorted);
		for (String title : sorted)
		{
			JCheckBox box;
			synchronized (picks)
			{
				box = new JCheckBox(title, picks.contains(title));
			}
			box.addActionListener(e -> toggle(title, box.isSelected()));
			list.add(box);
		}
		list.revalidate();
		list.repaint();
	}

	/** Adds (by fetching the message first) or removes a quick pick. */
	void toggle(String title, boolean pick)
	{
		try
		{
			if (pick)
			{
				synchronized (picks)
				{
					adding.add(title);
				}
				librarian.requestItem(title);
			}
			else
			{
				librarian.deleteLibraryItem(LIBRARY, title);
				librarian.requestLibraryItemList(LIBRARY);
			}
		}
		catch (IOException ex)
		{
			pane.alert(TR.get("Unable to change the quick picks:") + " " + ex.getMessage());
		}
	}
}
