package com.seltanex.menugui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A line of text typed on its page's keyboard. The text is kept in a text field that is not
 * shown, the keyboard's target; the node draws it, as stars where its options say "mask".
 */
public class MenuNodeInput extends MenuNode {

	public final JTextField field = new JTextField();

	public MenuNodeInput(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		super(tag, options, 1, parent, root);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {repaint();}
			public void removeUpdate(DocumentEvent e) {repaint();}
			public void changedUpdate(DocumentEvent e) {repaint();}
		});
	}

	public void setText(String text) {
		field.setText(text);
	}

	public String getText() {
		return field.getText();
	}

	@Override
	public void reset() {
		super.reset();
		field.setText("");
	}

	@Override
	public void paint(Graphics g, Map<String, String> config) {
		if (!g.hitClip(x, y, width, height)) {return;}
		String text = field.getText();
		if ("true".equals(options.get("mask"))) {text = text.replaceAll(".", "*");}
		FontMetrics metrics = g.getFontMetrics();
		g.setColor(background);
		g.fillRect(x, y, width, height);
		g.setColor(EMPHASIS);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(color);
		g.drawString(text + "_", x + 8, y + (height - metrics.getHeight()) / 2 + metrics.getAscent());
	}
}
