package com.seltanex.menugui;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * One node of the console's menu tree, with the options of its menu file element. A plain node
 * shows its "text" (translated; a "title" in the emphasis colour) or its "image" ("splash": the
 * splash screen); with an "action" it is a button that fires the action, with its "param", when
 * it is touched and let go.
 */
public class MenuNode {

	/** The colour of titles, frames and pressed buttons. */
	public static final Color EMPHASIS = new Color(255, 204, 0);

	public final String id;
	public final HashMap<String, String> options;
	/** The share of its page's height that the node takes ("rows" in its options overrides it). */
	public final int rows;
	public final MenuNode parent;
	public final MenuNodeRoot root;
	public final ArrayList<MenuNode> children = new ArrayList<MenuNode>();
	public int x, y, width, height;
	public Color color = Color.WHITE;
	public Color background = Color.BLACK;
	private boolean pressed = false;

	/**
	 * @param tag the node's id
	 * @param options the attributes of its menu file element, or null
	 * @param rows the share of its page's height the node takes by default
	 * @param parent its parent, null for a root
	 * @param root the root of the tree, null for a root (which is its own)
	 */
	public MenuNode(String tag, HashMap<String, String> options, int rows, MenuNode parent, MenuNodeRoot root) {
		this.id = tag;
		this.options = options != null ? options : new HashMap<String, String>();
		this.rows = this.options.containsKey("rows") ? Integer.parseInt(this.options.get("rows")) : rows;
		this.parent = parent;
		this.root = (root == null && this instanceof MenuNodeRoot) ? (MenuNodeRoot)this : root;
		if (this.options.containsKey("color")) color = Color.decode(this.options.get("color"));
		if (this.options.containsKey("background")) background = Color.decode(this.options.get("background"));
		if (parent != null) parent.children.add(this);
	}

	/** Passes the action up to the root, which turns pages or hands it to the console. */
	public void fireAction(String action, String param) {
		root.fireAction(action, param);
	}

	public void repaint() {
		root.repaint(x, y, width, height);
	}

	public void repaint(int x, int y, int width, int height) {
		root.repaint(x, y, width, height);
	}

	/** Whether something shown has changed since it was painted. */
	public boolean needRepaint() {
		for (MenuNode child : children) {
			if (child.needRepaint()) {return true;}
		}
		return false;
	}

	public void reset() {
		pressed = false;
		for (MenuNode child : children) {child.reset();}
	}

	public void startDisplay() {
		for (MenuNode child : children) {child.startDisplay();}
	}

	public void stopDisplay() {
		for (MenuNode child : children) {child.stopDisplay();}
	}

	/** Places the node in the box less the padding; a node with children stacks them by rows. */
	public void layOut(int x, int y, int width, int height, int padX, int padY, Map<String, String> config) {
		this.x = x + padX;
		this.y = y + padY;
		this.width = width - 2 * padX;
		this.height = height - 2 * padY;
		int total = 0;
		for (MenuNode child : children) {total += Math.max(1, child.rows);}
		int top = this.y;
		for (MenuNode child : children) {
			int h = this.height * Math.max(1, child.rows) / Math.max(1, total);
			child.layOut(this.x, top, this.width, h, 4, 2, config);
			top += h;
		}
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	public void paint(Graphics g, Map<String, String> config) {
		if (!g.hitClip(x, y, width, height)) {return;}
		String image = options.get("image");
		if ("splash".equals(image)) {
			image = SolartechVsAgile.solartech ? "images/sunrise_splash_320x240.png" : "images/agile_splashscreen.png";
		}
		if (image != null) {
			ImageIcon icon = EasyIcon.getIcon(image);
			g.drawImage(icon.getImage(), x, y, width, height, null);
		}
		String text = options.containsKey("text") ? TR.get(options.get("text")) : null;
		boolean button = options.containsKey("action");
		if (button) {
			g.setColor(pressed ? EMPHASIS : background);
			g.fillRoundRect(x, y, width - 1, height - 1, 12, 12);
			g.setColor(EMPHASIS);
			g.drawRoundRect(x, y, width - 1, height - 1, 12, 12);
		}
		if (text != null) {
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(pressed ? background : (options.containsKey("title") ? EMPHASIS : color));
			if (metrics.stringWidth(text) > width - 8 && g instanceof LowLevelGraphics) {
				((LowLevelGraphics)g).drawMultiLineString(text, x + 4, y + 4, width - 8);
			} else {
				g.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y + (height - metrics.getHeight()) / 2 + metrics.getAscent());
			}
		}
		for (MenuNode child : children) {child.paint(g, config);}
	}

	private MenuNode childAt(MouseEvent ev) {
		for (MenuNode child : children) {
			if (child.contains(ev.getX(), ev.getY())) {return child;}
		}
		return null;
	}

	private MenuNode pressedChild;

	public void mousePressed(MouseEvent ev) {
		if (options.containsKey("action")) {
			pressed = true;
			repaint();
		}
		pressedChild = childAt(ev);
		if (pressedChild != null) {pressedChild.mousePressed(ev);}
	}

	/** The child under the touch gets the release; a child touched elsewhere is told the touch left it. */
	public void mouseReleased(MouseEvent ev) {
		MenuNode child = childAt(ev);
		if (pressedChild != null && pressedChild != child) {pressedChild.mouseExited(ev);}
		pressedChild = null;
		if (child != null) {child.mouseReleased(ev);}
		if (pressed) {
			pressed = false;
			repaint();
			fireAction(options.get("action"), options.containsKey("param") ? options.get("param") : "");
		}
	}

	public void mouseClicked(MouseEvent ev) {
		MenuNode child = childAt(ev);
		if (child != null) {child.mouseClicked(ev);}
	}

	public void mouseEntered(MouseEvent ev) {
	}

	/** A pressed button let go elsewhere does not fire. */
	public void mouseExited(MouseEvent ev) {
		if (pressed) {
			pressed = false;
			repaint();
		}
		if (pressedChild != null) {pressedChild.mouseExited(ev);}
		pressedChild = null;
	}

	public void mouseDragged(MouseEvent ev) {
		MenuNode child = childAt(ev);
		if (child != null) {child.mouseDragged(ev);}
	}
}
