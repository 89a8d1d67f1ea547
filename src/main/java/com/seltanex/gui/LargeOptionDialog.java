package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog showing a long text (terms, release notes, warnings), or letting the user write
 * one, with an accepting and a refusing button. A small dialog suits a short text.
 */
public class LargeOptionDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private final JTextArea text;
	private boolean accepted = false;

	public LargeOptionDialog(Frame owner, String title, String message, String acceptLabel, String refuseLabel, boolean small, boolean editable)
	{
		super(owner, title, true);
		text = new JTextArea(message == null ? "" : message);
		text.setEditable(editable);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(small ? new Dimension(480, 200) : new Dimension(720, 480));
		scroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8), scroll.getBorder()));
		getContentPane().add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton accept = new JButton(acceptLabel), refuse = new JButton(refuseLabel);
		accept.addActionListener((e) -> { accepted = true; dispose(); });
		refuse.addActionListener((e) -> { accepted = false; dispose(); });
		buttons.add(accept);
		buttons.add(refuse);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the dialog until a button or the window's close is used; true for the accepting button. */
	public boolean queryUser()
	{
		accepted = false;
		setVisible(true);
		return accepted;
	}

	public String getText()
	{
		return text.getText();
	}

	public void setCaretAtEnd()
	{
		text.setCaretPosition(text.getDocument().getLength());
	}
}
