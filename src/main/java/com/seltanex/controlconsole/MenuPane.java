package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.menugui.MenuNode;
import com.seltanex.menugui.MenuNodeInput;
import com.seltanex.menugui.MenuNodeKeyboard;
import com.seltanex.menugui.MenuNodePage;
import com.seltanex.menugui.MenuNodeRoot;
import com.seltanex.menugui.MenuNodeWarning;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The console's menu: the menu tree of menugui/menu.xml painted on this pane, which it gets the
 * touches of. Each element of the file is a node, its attributes the node's options: &lt;page&gt;
 * elements under &lt;menu&gt; (whose attributes are the menu's config), and in them &lt;item&gt;,
 * &lt;warning&gt;, &lt;input&gt; and &lt;keyboard&gt;. The actions that the tree does not handle
 * itself (turning pages) are carried out by fireAction.
 */
public class MenuPane extends JPanel implements ControlPane
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "MENU_PANE";
	public static final String MENU_FILE = "menugui/menu.xml";

	private final ControlConsole console;
	public final MenuNodeRoot root;
	private final HashMap<String, String> config;

	public MenuPane(ControlConsole console) throws IOException
	{
		super(null);
		this.console = console;
		setBackground(Color.BLACK);
		try (InputStream in = MenuPane.class.getClassLoader().getResourceAsStream(MENU_FILE))
		{
			if (in == null)
				throw new IOException("No " + MENU_FILE);
			Element menu = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			config = options(menu);
			root = new MenuNodeRoot();
			for (Node p = menu.getFirstChild(); p != null; p = p.getNextSibling())
			{
				if (!(p instanceof Element))
					continue;
				MenuNodePage page = new MenuNodePage(((Element)p).getAttribute("id"), options((Element)p), root, root);
				for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (!(n instanceof Element))
						continue;
					Element e = (Element)n;
					String tag = e.getAttribute("id");
					switch (e.getTagName())
					{
						case "warning": new MenuNodeWarning(tag, options(e), page, root); break;
						case "input": new MenuNodeInput(tag, options(e), page, root); break;
						case "keyboard": new MenuNodeKeyboard(tag, options(e), page, root); break;
						default: new MenuNode(tag, options(e), 1, page, root);
					}
				}
			}
		}
		catch (ParserConfigurationException | SAXException ex)
		{
			throw new IOException("Unable to read " + MENU_FILE, ex);
		}
		root.setWidget(this);
		root.setCurrentPage(0);

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override public void mousePressed(MouseEvent ev) {root.mousePressed(ev);}
			@Override public void mouseReleased(MouseEvent ev) {root.mouseReleased(ev);}
			@Override public void mouseClicked(MouseEvent ev) {root.mouseClicked(ev);}
			@Override public void mouseDragged(MouseEvent ev) {root.mouseDragged(ev);}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		// Warnings come and go with the unit's state.
		new Timer(1000, (e) -> {
			if (isShowing() && root.needRepaint())
				repaint();
		}).start();
	}

	private static HashMap<String, String> options(Element e)
	{
		HashMap<String, String> o = new HashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			o.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return o;
	}

	public ScreenKeyboard getKeyboard()
	{
		return ScreenKeyboard.getKeyboard();
	}

	/** The menu's actions other than turning pages. */
	public void fireAction(String action, String param)
	{
		ControlConsole.log("Menu action %s %s", action, param);
		try
		{
			switch (action)
			{
				case "PANE":
					ControlConsole.go(Integer.parseInt(param));
					break;
				case "MENU":
					// A unit where no one has a password needs no log-in.
					if (ControlConsole.credential == null && !AuthCredential.requireLogin())
						console.login("");
					root.goToPage(ControlConsole.credential != null || !AuthCredential.requireLogin() ? "MAIN" : "LOGIN");
					break;
				case "LOGIN":
					if (console.login(root.getInputText()))
					{
						root.goToPage("MAIN");
					}
					else
					{
						root.setInputText("");
						console.showText(TR.get("INVALID PIN"));
					}
					break;
				case "LOGOUT":
					console.logout();
					break;
				case "CREATE_SEQUENCE":
					console.createSequence();
					break;
				case "DYNAMIC_TEXT":
					console.editDynamicText();
					break;
				case "BACKLIGHT":
					Backlight.setBacklightLevel(Integer.parseInt(param));
					break;
				case "TEST":
					// A pattern on every sign; -1 ends the test and goes back to the first page.
					int pattern = Integer.parseInt(param);
					for (DisplayDriver d : DisplayController.dc.displayDrivers)
					{
						if (pattern < 0)
							d.setTestMode(false);
						else
							d.setTestMode(pattern);
					}
					if (pattern < 0)
						root.setCurrentPage(0);
					break;
				case "CLEAR_OVERRIDE":
					console.scheduler.setOverrideSequence("");
					ControlConsole.log("Override sequence cleared");
					repaint();
					break;
				case "POWER_ADVICE":
					console.showText(TR.get("To conserve power: use fewer pages and fewer lit pixels, blank the sign when it is not needed, and keep the solar panels clean and facing the sun. Charge the batteries as soon as you can."));
					break;
				case "NTCIP":
					console.ask(TR.get("Turn NTCIP off and control this sign locally?"), (yes) -> {
						if (yes)
						{
							try
							{
								InformationDaemon.setConfiguration("NTCIP Interface Control", "off");
							}
							catch (IOException ex)
							{
								console.showText(TR.get("Unable to save your selection: ") + ex);
							}
						}
					});
					break;
				default:
					Log.warn(LOG_ID, "Unknown menu action %s", action);
			}
		}
		catch (IOException ex)
		{
			Log.error(LOG_ID, ex);
			console.showText(ex.toString());
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		return ControlConsole.screenDimension;
	}

	/** Every page is laid out to the pane's size. */
	@Override
	public void doLayout()
	{
		for (MenuNode page : root.children)
			((MenuNodePage)page).layOut(0, 0, getWidth(), getHeight(), 0, 0, config);
		root.layOut(getWidth(), getHeight(), config);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		root.paint(new LowLevelGraphics(g), config);
	}

	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
		root.startDisplay();
		repaint();
	}

	public void hidePane()
	{
		root.stopDisplay();
	}

	public JComponent getJComponent()
	{
		return this;
	}

	public boolean switchTextLanguage()
	{
		repaint();
		return true;
	}

	public void dispose()
	{
		root.stopTimer();
	}
}
