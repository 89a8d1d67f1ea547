package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A window showing a read-only report text; it opens as soon as it is made. */
public class TextDialog extends JFrame
{
	private static final long serialVersionUID = 1L;

	public TextDialog(String title, String text)
	{
		super(TR.get(title));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JTextArea area = new JTextArea(text == null ? "" : text);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(720, 480));
		getContentPane().add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener((e) -> dispose());
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
