package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The unit's touch-screen console: a full-screen window over the unit daemon running in this
 * process. It opens on the menu (MenuPane); the menu and the panes go to numbered panes (go),
 * and back along the history of panes gone to (goBack). It talks to the daemon as the unit's other
 * programs do: to the librarian server as a local client and to the first sign's scheduler server
 * over its port. It is the MediaFetcher of its panes: notes, questions and text entry are panes
 * of its own, and sequences are composed on the CreateSequencePane.
 */
public class ControlConsole implements MediaFetcher, SequenceRequester
{
	private static final String LOG_ID = "CONTROL_CONSOLE";

	public static final int MENU = 0;
	public static final int CHECK_STATUS = 50;
	public static final int COMPASS_CALIBRATION = 51;
	/** Where panes go after saving settings that take effect when the unit restarts. */
	public static final int SETTINGS_SAVED = 52;
	public static final int IP_CONFIGURATION = 53;
	public static final int RADAR_CONFIGURATION = 54;
	public static final int DYNAMIC_TEXT = 55;
	public static final int NOTE = 56;
	public static final int QUESTION = 57;
	public static final int TEXT_ENTRY = 58;
	public static final int INSTANT_MESSAGE = 59;
	public static final int DIGI_MODEM_DEBUG_INFO = 75;

	/** The title of the message that the dynamic text editor edits. */
	public static final String DYNAMIC_TEXT_TITLE = "Dynamic Text";
	private static final String AUTO_LOGOUT_FILE = "/etc/autologout.data";

	public static final Color OK_COLOR = new Color(0x66, 0xcc, 0x66);
	public static final Color CANCEL_COLOR = new Color(0xee, 0x77, 0x66);
	public static final Insets buttonMargins = new Insets(12, 18, 12, 18);
	public static final Dimension screenDimension = new Dimension(800, 480);
	/** The console uses the larger touch look, not the classic one. */
	public static boolean classicInterface = false;

	public static ControlConsole console;
	public static int boardWidth, boardHeight;
	public static DisplayFontManager fontManager;
	public static DirectConnectionManager connectionManager;
	public static DataSourcesListModel dataSourcesListModel;
	/** Who is logged in; null when nobody is. */
	public static volatile AuthCredential credential;

	public final JFrame frame = new JFrame("Control Console");
	public final MenuPane menu;
	public final LocalLibrarianProtocol librarian;
	public final SchedulerProtocol scheduler;
	final HashMap<Integer, ControlPane> panes = new HashMap<Integer, ControlPane>();
	private final ArrayList<Integer> history = new ArrayList<Integer>();
	ControlPane current;
	JComponent center;
	final CreateSequencePane createSequencePane;
	final DynamicTextEditingPane dynamicTextPane;
	private final Prompt note, question, textEntry;
	private volatile SequenceRequester sequenceRequester;
	/** Titles the librarian has acknowledged storing. */
	private final HashSet<String> stored = new HashSet<String>();

	private ControlConsole() throws IOException
	{
		console = this;
		DisplayController dc = DisplayController.dc;
		DisplayDriver driver = dc.displayDrivers[0];
		boardWidth = driver.boardWidth();
		boardHeight = driver.boardHeight();
		fontManager = new LocalDisplayFontManager(InformationDaemon.deviceFile("/st/fonts").getPath());
		dataSourcesListModel = new DataSourcesListModel();
		SourceDaemon2 sources = dc.sourceDaemon;
		for (String id : new String[] { sources.battery.id, sources.temperature.id, sources.photoCells.id, sources.radar.id })
		{
			dataSourcesListModel.addElement(id);
		}
		Backlight.useBacklightLevels = true;

		connectionManager = new DirectConnectionManager("127.0.0.1", 0, dc.networkSecret, false);
		connectionManager.connect(null);
		librarian = new LocalLibrarianProtocol(null, true);
		dc.librarianServer.addLocalClient(librarian);
		librarian.addListener(new LibrarianPacketHandler()
		{
			@Override
			public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
			{
				synchronized (stored)
				{
					stored.add(p.getTitle());
					stored.notifyAll();
				}
			}
		});
		scheduler = new SchedulerProtocol(connectionManager, dc.networkSecret, false, true, false, new SchedulerPacketHandler() {});
		scheduler.connect(connectionManager.getConnection(40701 + driver.getScheduler().getIndex()));
		scheduler.start();

		note = new Prompt(false, false);
		question = new Prompt(true, false);
		textEntry = new Prompt(true, true);
		createSequencePane = new CreateSequencePane(this, dataSourcesListModel);
		dynamicTextPane = new DynamicTextEditingPane(this, driver, new TextRequester()
		{
			public void handleText(String text)
			{
				goBack();
				if (text != null)
				{
					SequenceBuffer s = new SequenceBuffer(DYNAMIC_TEXT_TITLE);
					s.addStage(new Message(new DynamicString(text)), 2000, 0);
					storeAndDisplay(s);
				}
			}
		});
		InstantMessagePane instantMessagePane = new InstantMessagePane(this);
		librarian.addListener(instantMessagePane.librarianPacketHandler);
		scheduler.addListener(instantMessagePane.schedulerPacketHandler);

		menu = new MenuPane(this);
		panes.put(MENU, menu);
		panes.put(CHECK_STATUS, new CheckStatusPane(this));
		panes.put(COMPASS_CALIBRATION, new CompassCalibrationPane(this));
		panes.put(SETTINGS_SAVED, new Prompt(false, false).text(TR.get("The settings have been saved. Some of them take effect when the unit restarts.")));
		panes.put(IP_CONFIGURATION, new IPAddressConfigurationPane(this));
		panes.put(RADAR_CONFIGURATION, new RadarConfigPane(this));
		panes.put(DYNAMIC_TEXT, dynamicTextPane);
		panes.put(NOTE, note);
		panes.put(QUESTION, question);
		panes.put(TEXT_ENTRY, textEntry);
		panes.put(INSTANT_MESSAGE, instantMessagePane);
		panes.put(DIGI_MODEM_DEBUG_INFO, new DigiModemDebugInfoPane(this));

		// Any touch outside the menu wakes the screen and restarts the menu's idle timer.
		Toolkit.getDefaultToolkit().addAWTEventListener((e) -> {
			MouseEvent ev = (MouseEvent)e;
			if ((ev.getID() == MouseEvent.MOUSE_PRESSED || ev.getID() == MouseEvent.MOUSE_RELEASED)
				&& !SwingUtilities.isDescendingFrom(ev.getComponent(), menu))
			{
				MouseEvent outside = new MouseEvent(menu, ev.getID(), ev.getWhen(), 0, -1, -1, 1, false);
				if (ev.getID() == MouseEvent.MOUSE_PRESSED)
					menu.root.mousePressed(outside);
				else
					menu.root.mouseReleased(outside);
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
		// The focused text field is what the screen keyboard types into.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", (e) -> {
			if (e.getNewValue() instanceof JTextComponent && ((JTextComponent)e.getNewValue()).isEditable())
				ScreenKeyboard.getKeyboard().setTarget((JTextComponent)e.getNewValue());
		});

		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().setPreferredSize(screenDimension);
		logout();
		frame.pack();
		frame.setVisible(true);
	}

	/** Starts the unit daemon, unless it runs already, and opens the console on it. */
	public static void main(String[] args) throws Exception
	{
		if (DisplayController.dc == null)
		{
			DisplayController.main(args);
		}
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				new ControlConsole();
			}
			catch (IOException ex)
			{
				Log.error(LOG_ID, "Unable to reach the unit daemon", ex);
				System.exit(1);
			}
		});
	}

	private static void onGuiThread(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public static void log(String format, Object... args)
	{
		Log.info(LOG_ID, format, args);
	}

	/** Whether an idle console logs out: the unit's setting, shared with the LCD menu. */
	public static boolean getAutoLogoutEnabled()
	{
		try
		{
			return Boolean.valueOf(FileUtils.slurp(InformationDaemon.deviceFile(AUTO_LOGOUT_FILE).getPath()).trim());
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/** The menu's idle timer ran out with automatic logout on. */
	public static void autoLogout()
	{
		onGuiThread(() -> console.logout());
	}

	/** Forgets who is logged in and shows the menu's first page; the history starts again. */
	void logout()
	{
		credential = null;
		history.clear();
		history.add(MENU);
		show(menu, false);
		menu.root.setCurrentPage(0);
		menu.root.repaint();
	}

	/** Logs in with the password; false when it is nobody's. */
	boolean login(String password)
	{
		try
		{
			credential = AuthCredential.authenticate(password);
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			credential = null;
		}
		return credential != null;
	}

	/**
	 * Puts the component in the middle of the screen and focuses focus, if given. The screen
	 * keyboard is shown below it when it has something to type into.
	 */
	public static void setCenter(JComponent c, Component focus)
	{
		Container content = console.frame.getContentPane();
		if (console.center != c)
		{
			if (console.center != null)
				content.remove(console.center);
			content.add(c, BorderLayout.CENTER);
			console.center = c;
		}
		ScreenKeyboard keyboard = ScreenKeyboard.getKeyboard();
		if (takesTyping(c))
			content.add(keyboard, BorderLayout.SOUTH);
		else if (keyboard.getParent() == content)
			content.remove(keyboard);
		content.validate();
		content.repaint();
		if (focus != null)
			focus.requestFocusInWindow();
	}

	private static boolean takesTyping(Component c)
	{
		if (c instanceof BoardEditJPanel || (c instanceof JTextComponent && ((JTextComponent)c).isEditable() && !(c instanceof JFormattedTextField)))
			return true;
		if (c instanceof Container && !(c instanceof ScreenKeyboard))
			for (Component child : ((Container)c).getComponents())
				if (takesTyping(child))
					return true;
		return false;
	}

	private void show(ControlPane pane, boolean forward)
	{
		if (current != null && current != pane)
			current.hidePane();
		current = pane;
		pane.showPane(forward);
	}

	/** Goes forward to the numbered pane. */
	public static void go(int pane)
	{
		onGuiThread(() -> {
			ControlPane p = console.panes.get(pane);
			if (p == null)
			{
				Log.error(LOG_ID, "There is no pane %d on this console", pane);
				return;
			}
			console.history.add(pane);
			console.show(p, true);
		});
	}

	/** Goes back to the pane before the last one gone to, or stays on the menu. */
	public static void goBack()
	{
		onGuiThread(() -> {
			ArrayList<Integer> h = console.history;
			if (h.size() > 1)
				h.remove(h.size() - 1);
			console.show(console.panes.get(h.get(h.size() - 1)), false);
		});
	}

	/** Going back will pass over the numbered pane. */
	public static void removeFromHistory(int pane)
	{
		onGuiThread(() -> {
			ArrayList<Integer> h = console.history;
			for (int i = h.size() - 1; i > 0; i--)
				if (h.get(i) == pane)
					h.remove(i);
		});
	}

	/** Composes a sequence and shows it on the sign: the menu's "create message". */
	void createSequence()
	{
		getSequence(TR.get("Create Message"), new SequenceRequester()
		{
			public boolean handleRequestedSequence(Sequence s)
			{
				if (s == null)
					goBack();
				else
					storeAndDisplay(s);
				return true;
			}
		}, null);
	}

	/** Edits the dynamic text message, starting from the one in the library. */
	void editDynamicText()
	{
		String text = "";
		Sequence s = DisplayController.dc.librarianServer.getLibrarian().getItem(DYNAMIC_TEXT_TITLE);
		if (s != null && s.getDataBlocks().length > 0 && s.getDataBlocks()[0] instanceof Message
			&& ((Message)s.getDataBlocks()[0]).getData() instanceof DynamicString)
			text = ((DynamicString)((Message)s.getDataBlocks()[0]).getData()).getText();
		dynamicTextPane.setText(text);
		go(DYNAMIC_TEXT);
	}

	/**
	 * Stores the sequence in the library and shows it: as the default sequence, or, on a unit that
	 * runs schedules, as the override if the user says so.
	 */
	void storeAndDisplay(Sequence s)
	{
		String title = s.getTitle();
		try
		{
			synchronized (stored)
			{
				stored.remove(title);
			}
			librarian.sendItem(s);
			if (!awaitStored(title))
			{
				showText(TR.get("Unable to insert message into CMS library: ") + title);
				return;
			}
			if (DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules())
			{
				askToSetOverrideSchedule(title, false);
			}
			else
			{
				scheduler.setDefaultSequence(title);
				log("Displaying %s", title);
			}
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			showText(TR.get("Unable to display the message: ") + ex);
		}
	}

	/** Waits up to 5 seconds for the librarian to acknowledge storing the title. */
	private boolean awaitStored(String title)
	{
		long end = System.currentTimeMillis() + 5000;
		synchronized (stored)
		{
			while (!stored.contains(title) && System.currentTimeMillis() < end)
			{
				try
				{
					stored.wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException ex)
				{
					return false;
				}
			}
			return stored.contains(title);
		}
	}

	// MediaFetcher

	public void showText(String text)
	{
		onGuiThread(() -> {
			note.text(text);
			go(NOTE);
		});
	}

	public void getString(String prompt, TextRequester requester, String initial)
	{
		onGuiThread(() -> {
			textEntry.text(prompt);
			textEntry.input.setText(initial == null ? "" : initial);
			textEntry.answer = (ok) -> requester.handleText(ok ? textEntry.input.getText() : null);
			go(TEXT_ENTRY);
		});
	}

	/**
	 * Composes the sequence on the CreateSequencePane, which is shown over the current pane without
	 * joining the history: the requester's pane is what going back leaves, and it is shown again
	 * (not forward) once the sequence it took is in the library.
	 */
	public void getSequence(String title, SequenceRequester requester, Sequence initial)
	{
		onGuiThread(() -> {
			sequenceRequester = requester;
			createSequencePane.setSequence(initial);
			log("%s", title);
			show(createSequencePane, true);
		});
	}

	public void getLineEffects(LineEffects current, LineEffectsRequester requester)
	{
		// The console has no line effects editor: none are chosen.
		requester.handleLineEffects(null);
	}

	public void askToSetOverrideSchedule(String sequenceTitle, boolean temporary)
	{
		ask(TR.get("Show this message now, in place of the schedules, until the override is cleared?") + "\n\n" + sequenceTitle, (yes) -> {
			if (!yes)
				return;
			try
			{
				scheduler.setOverrideSequence(sequenceTitle);
				log("Override sequence set to %s", sequenceTitle);
			}
			catch (IOException ex)
			{
				showText(TR.get("Unable to set the override message: ") + ex);
			}
		});
	}

	/** Asks a yes-or-no question; the answer comes after going back from it. */
	void ask(String text, Consumer<Boolean> answer)
	{
		onGuiThread(() -> {
			question.text(text);
			question.answer = answer;
			go(QUESTION);
		});
	}

	public boolean useTooltips()
	{
		return false;
	}

	public void getPixelDisplaySizes(int width, int height, int[] sizes, boolean large)
	{
		int step = Math.max(1, Math.min((screenDimension.width - 40) / Math.max(1, width), screenDimension.height / (large ? 2 : 4) / Math.max(1, height)));
		int pad = step >= 4 ? 1 : 0;
		sizes[0] = step - 2 * pad;
		sizes[1] = pad;
		sizes[2] = pad;
	}

	// SequenceRequester: the CreateSequencePane's OK and Cancel.

	public boolean handleRequestedSequence(Sequence sequence)
	{
		SequenceRequester r = sequenceRequester;
		if (sequence != null)
		{
			synchronized (stored)
			{
				stored.remove(sequence.getTitle());
			}
		}
		if (r == null || !r.handleRequestedSequence(sequence))
			return false;
		if (sequence != null && current == createSequencePane)
		{
			awaitStored(sequence.getTitle());
			show(panes.get(history.get(history.size() - 1)), false);
		}
		return true;
	}

	/**
	 * A note (OK), a question (Yes, No) or a text entry (OK, Cancel). Each button goes back, then
	 * passes on the answer.
	 */
	static class Prompt extends JPanel implements ControlPane
	{
		private static final long serialVersionUID = 1L;
		final JTextArea message = new JTextArea();
		final JTextField input = new JTextField(24);
		final boolean entry;
		volatile Consumer<Boolean> answer;

		Prompt(boolean question, boolean entry)
		{
			this.entry = entry;
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			message.setEditable(false);
			message.setLineWrap(true);
			message.setWrapStyleWord(true);
			message.setOpaque(false);
			message.setMargin(new Insets(8, 8, 8, 8));
			add(message);
			if (entry)
			{
				input.setMaximumSize(new Dimension(Integer.MAX_VALUE, input.getPreferredSize().height));
				add(input);
			}
			add(Box.createVerticalGlue());
			JPanel bp = new JPanel();
			bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
			bp.add(Box.createHorizontalGlue());
			if (question)
			{
				bp.add(button(entry ? TR.get("Cancel") : TR.get("No"), CANCEL_COLOR, false));
				bp.add(Box.createHorizontalStrut(20));
			}
			bp.add(button(question && !entry ? TR.get("Yes") : TR.get("OK"), OK_COLOR, true));
			bp.add(Box.createHorizontalStrut(8));
			add(bp);
		}

		private JButton button(String label, Color color, boolean ok)
		{
			JButton b = new JButton(label);
			b.setMargin(buttonMargins);
			b.setBackground(color);
			b.addActionListener((e) -> {
				goBack();
				Consumer<Boolean> a = answer;
				answer = null;
				if (a != null)
					a.accept(ok);
			});
			return b;
		}

		Prompt text(String text)
		{
			message.setText(text);
			return this;
		}

		public void showPane(boolean forward)
		{
			setCenter(this, entry ? input : null);
		}

		public void hidePane()
		{
		}

		public JComponent getJComponent()
		{
			return this;
		}

		public boolean switchTextLanguage()
		{
			return false;
		}

		public void dispose()
		{
		}
	}
}
