package com.seltanex.menugui;

import com.seltanex.gui.ScreenKeyboard;

import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

/**
 * Where its page shows the screen keyboard: while the page is displayed the keyboard sits in the
 * menu's widget at the node's place and types into the page's input.
 */
public class MenuNodeKeyboard extends MenuNode {

	private ScreenKeyboard keyboard;

	public MenuNodeKeyboard(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		super(tag, options, 4, parent, root);
	}

	public void setKeyboard(ScreenKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public void layOut(int x, int y, int width, int height, int padX, int padY, Map<String, String> config) {
		super.layOut(x, y, width, height, padX, padY, config);
		if (keyboard != null && keyboard.getParent() == root.widget) {
			keyboard.setBounds(this.x, this.y, this.width, this.height);
		}
	}

	@Override
	public void startDisplay() {
		if (keyboard == null || root.widget == null) {return;}
		root.widget.add(keyboard);
		keyboard.setBounds(x, y, width, height);
		keyboard.validate();
		MenuNodeInput input = ((MenuNodePage)parent).input;
		if (input != null) {keyboard.setTarget(input.field);}
	}

	@Override
	public void stopDisplay() {
		if (keyboard != null && root.widget != null && keyboard.getParent() == root.widget) {
			root.widget.remove(keyboard);
			keyboard.clearTarget();
		}
	}

	/** The keyboard paints itself. */
	@Override
	public void paint(Graphics g, Map<String, String> config) {
	}
}
