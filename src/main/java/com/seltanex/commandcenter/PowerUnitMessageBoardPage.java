package com.seltanex.commandcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The "CMS Units" tab: the organization's message boards. Its side bar shows the library's
 * messages (messageManager) to display on the selected boards, and the action queue. It is also
 * what the message editors of Command Center ask for text, messages and board sizes (MediaFetcher),
 * at the library's board size (boardWidth x boardHeight).
 */
public class PowerUnitMessageBoardPage extends PowerUnitListPage<PowerUnitMessageBoard> implements MediaFetcher
{
	private static final long serialVersionUID = 1L;

	public int boardWidth = 48, boardHeight = 27;
	/** Built with the side bar (during construction). */
	public MessageManager messageManager;
	/** The data sources a board offers for dynamic text. */
	public final DataSourcesListModel dataSourcesListModel = new DataSourcesListModel();
	private OperatingEnvironment environment;
	private LibrarianProtocol library;

	public PowerUnitMessageBoardPage(CommandCenter cs, LibrarianProtocol librarian)
	{
		super(cs, true, cs, 0, "MB");
		environment = cs;
		library = librarian;
		for (String source : new String[] { "BatteryVoltage", "Temperature", "Photocell", "Radar" })
			dataSourcesListModel.addElement(source);
	}

	@Override
	protected void createSideBar()
	{
		messageManager = new MessageManager(this, this);
		sideBar = createSideBar(true, messageManager);
	}

	public void setOperatingEnvironment(OperatingEnvironment env)
	{
		environment = env;
	}

	public void setLocalLibrary(LibrarianProtocol librarian)
	{
		library = librarian;
	}

	/** Lists the library's messages, once the page is shown. */
	public void start()
	{
		messageManager.setLibrary(library);
	}

	/** Accounts that may not schedule messages get no messages to show on the boards. */
	@Override
	public void adaptToAccount(MsgUserAccount account)
	{
		super.adaptToAccount(account);
		messageManager.setVisible(account.canScheduleMessages);
	}

	public void addNewUnitToInterface(PowerUnitMessageBoard unit)
	{
		addUnitToInterface(unit);
	}

	/** A unit's battery, connection or message changed: the rows are drawn again. */
	public void unitTransientDataChanged()
	{
		SwingUtilities.invokeLater(unitList::repaint);
	}

	// ---- MediaFetcher ----

	@Override
	public void showText(String text)
	{
		CommandCenter.info(text);
	}

	@Override
	public void getString(String prompt, TextRequester requester, String initial)
	{
		requester.handleText(JOptionPane.showInputDialog(this, prompt, initial));
	}

	/** Composes the message in a dialog at the library's board size. */
	@Override
	public void getSequence(String title, SequenceRequester requester, Sequence initial)
	{
		JDialog dialog = new JDialog(CommandCenter.frame, title, false);
		MessageCompositionPane[] pane = new MessageCompositionPane[1];
		pane[0] = new MessageCompositionPane(boardWidth, boardHeight, dataSourcesListModel, CommandCenter.displayFontManager, this, null, s -> {
			if (!requester.handleRequestedSequence(s) && s != null) return false;
			pane[0].dispose();
			dialog.dispose();
			return true;
		}, environment);
		pane[0].setSequence(initial);
		dialog.getContentPane().add(pane[0].getGuiComponent());
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/** The page has no line effects editor: none are chosen. */
	@Override
	public void getLineEffects(LineEffects current, LineEffectsRequester requester)
	{
		requester.handleLineEffects(null);
	}

	/** Offers to show the library's message on the selected boards now. */
	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean temporary)
	{
		if (getSelectedUnits().length > 0 && JOptionPane.showConfirmDialog(this, TR.get("Display this message on the selected units now?")
				+ "\n" + sequenceTitle, TR.get("Display"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			messageManager.display(sequenceTitle, false);
	}

	@Override
	public boolean useTooltips()
	{
		return true;
	}

	/** Pixels as large as fit a quarter of the screen's height (half when large), at least one. */
	@Override
	public void getPixelDisplaySizes(int width, int height, int[] sizes, boolean large)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int step = Math.max(1, Math.min((screen.width - 40) / Math.max(1, width), screen.height / (large ? 2 : 4) / Math.max(1, height)));
		int pad = step >= 4 ? 1 : 0;
		sizes[0] = step - 2 * pad;
		sizes[1] = pad;
		sizes[2] = pad;
	}

	/**
	 * The library's messages, shown on the selected units of a page (this one or the map): Display
	 * asks the library for the chosen message and queues it on the units once it comes; Blank
	 * blanks them; Preview shows it at the library's board size (setDisplayParameters).
	 */
	public static class MessageManager extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private final UnitManagerUI ui;
		private final MediaFetcher fetcher;
		private LibrarianProtocol librarian;
		private int width = 48, height = 27;
		final DefaultListModel<String> items = new DefaultListModel<>();
		final JList<String> list = new JList<>(items);
		private final JLabel title = new JLabel();
		/** Messages asked of the library, by title: true to preview, false to display. */
		private final Map<String, Boolean> pending = new HashMap<>();
		private MessagePreviewPopup preview;

		private final LibrarianPacketHandler handler = new LibrarianPacketHandler() {
			@Override
			public void itemListPacket(LibrarianItemListPacket p)
			{
				String[] names = p.getItems() == null ? new String[0] : p.getItems().clone();
				Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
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

		public MessageManager(UnitManagerUI ui, MediaFetcher fetcher)
		{
			super(new BorderLayout(4, 4));
			this.ui = ui;
			this.fetcher = fetcher;
			add(title, BorderLayout.NORTH);
			add(new JScrollPane(list), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new GridLayout(0, 2, 4, 4));
			buttons.add(button("Display", () -> {
				if (list.getSelectedValue() != null) display(list.getSelectedValue(), false);
			}));
			buttons.add(button("Blank", () -> ui.queueDisplayAction(new BlankSequence())));
			buttons.add(button("Preview", () -> {
				if (list.getSelectedValue() != null) display(list.getSelectedValue(), true);
			}));
			buttons.add(button("Refresh", () -> setLibrary(librarian)));
			add(buttons, BorderLayout.SOUTH);
			list.addListSelectionListener(e -> {
				if (preview != null) preview.setVisible(false);
			});
			setPreferredSize(new Dimension(220, 300));
			setDisplayParameters(width, height);
		}

		/** The library to list, asking it for its messages. */
		public void setLibrary(LibrarianProtocol librarian)
		{
			if (this.librarian != null && this.librarian != librarian) this.librarian.removeListener(handler);
			if (librarian == null)
			{
				// Forgotten with its listener, so that setting it again adds the listener again.
				this.librarian = null;
				return;
			}
			if (this.librarian != librarian) librarian.addListener(handler);
			this.librarian = librarian;
			try
			{
				librarian.requestItemList();
			}
			catch (Exception ex)
			{
				Log.warn("MB", "Unable to list the library: %s", ex);
			}
		}

		/** The library's board size. */
		public void setDisplayParameters(int width, int height)
		{
			this.width = width;
			this.height = height;
			title.setText(TR.get("Library Messages") + " (" + width + " x " + height + ")");
		}

		/** Asks the library for the message, to preview it or to display it on the selected units. */
		void display(String name, boolean previewOnly)
		{
			if (librarian == null) return;
			synchronized (pending)
			{
				pending.put(name, previewOnly);
			}
			try
			{
				librarian.requestItem(name);
			}
			catch (Exception ex)
			{
				CommandCenter.alert(TR.get("Unable to get the message from the library: ") + ex.getMessage());
			}
		}

		private void received(Sequence s)
		{
			Boolean previewOnly;
			synchronized (pending)
			{
				previewOnly = s == null ? null : pending.remove(s.getTitle());
			}
			if (previewOnly == null) return;
			SwingUtilities.invokeLater(() -> {
				if (!previewOnly)
				{
					ui.queueDisplayAction(s);
					return;
				}
				if (fetcher == null)
				{
					CommandCenter.info(s.getTitle() + ": " + s.getMessageText());
					return;
				}
				if (preview == null) preview = new MessagePreviewPopup(CommandCenter.frame);
				previewBeside(list, preview, at -> preview.previewMessage(s, at, fetcher, width, height,
						CommandCenter.displayFontManager, 0, CommandCenter.getCommandCenter()));
			});
		}

		/**
		 * Shows a preview beside the list's selected row: right of the row's name, or left of the list where
		 * the screen ends first.
		 */
		static <T> void previewBeside(JList<T> list, MessagePreviewPopup preview, Consumer<Point> show)
		{
			Point p = list.getLocationOnScreen();
			int i = list.getSelectedIndex();
			Rectangle row = i < 0 ? new Rectangle() : list.getCellBounds(i, i);
			if (i >= 0) row.width = list.getCellRenderer().getListCellRendererComponent(list, list.getSelectedValue(), i, true, false).getPreferredSize().width;
			show.accept(new Point(p.x + row.x + row.width, p.y + row.y + row.height / 2));
			Rectangle screen = list.getGraphicsConfiguration().getBounds();
			int x = preview.getX(), y = Math.min(preview.getY(), screen.y + screen.height - preview.getHeight());
			if (x + preview.getWidth() > screen.x + screen.width) x = Math.max(screen.x, p.x - 48 - preview.getWidth());
			preview.setLocation(x, y);
		}
	}
}
