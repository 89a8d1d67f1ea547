package com.seltanex.menugui;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of the menu: its nodes stacked top to bottom. Its options name the pages that "next"
 * and "previous" turn to; a swipe across a third of the page turns to them too, where gestures
 * are enabled.
 */
public class MenuNodePage extends MenuNode {

	public final String next;
	public final String previous;
	public boolean gesturesEnabled = true;
	/** Set by the root when the page has both a keyboard and an input. */
	public MenuNodeKeyboard keyboard;
	public MenuNodeInput input;
	private int pressX = -1;

	public MenuNodePage(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		super(tag, options, 1, parent, root);
		next = this.options.get("next");
		previous = this.options.get("previous");
	}

	public MenuNodeKeyboard getKeyboard() {
		for (MenuNode child : children) {
			if (child instanceof MenuNodeKeyboard) {return (MenuNodeKeyboard)child;}
		}
		return null;
	}

	public MenuNodeInput getInput() {
		for (MenuNode child : children) {
			if (child instanceof MenuNodeInput) {return (MenuNodeInput)child;}
		}
		return null;
	}

	public void setInputText(String text) {
		if (input != null) {input.setText(text);}
	}

	public String getInputText() {
		return (input != null) ? input.getText() : "";
	}

	/** The page paints its background and sets the menu's font ("fontSize" in the menu's config). */
	@Override
	public void paint(Graphics g, Map<String, String> config) {
		g.setColor(background);
		g.fillRect(x, y, width, height);
		if (config != null && config.containsKey("fontSize")) {
			g.setFont(g.getFont().deriveFont(Font.BOLD, Float.parseFloat(config.get("fontSize"))));
		}
		super.paint(g, config);
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		pressX = ev.getX();
		super.mousePressed(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		int dx = ev.getX() - pressX;
		boolean swipe = gesturesEnabled && pressX >= 0 && ev.getX() >= 0 && Math.abs(dx) > width / 3;
		pressX = -1;
		if (swipe && (dx < 0 ? next : previous) != null) {
			super.mouseExited(ev);
			if (dx < 0) {root.nextPage();} else {root.previousPage();}
		} else {
			super.mouseReleased(ev);
		}
	}
}
