/*
 * Lets the user tick any number of strings, shown as check boxes in a modal dialog, and returns
 * the ticked ones, or null if the dialog was closed without OK. createGUI builds the fixed frame
 * once. Each getSelection call rebuilds the check boxes from the choices, pre-ticks those in
 * currentChoices, and blocks in setVisible(true) until a button disposes the dialog. Every box
 * click re-runs enableOkButtonIfAppropriate, so OK is enabled only while at least one box is
 * ticked.
 */
package com.seltanex.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A generic, modal dialog for choosing from a list of items */
public class ListSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private Box optionPane;
	/**
	 * Mirrors the boxes in optionPane so results can be read without walking the container.
	 */
	private final ArrayList<JCheckBox> options = new ArrayList<>();
	boolean canceled = true;
	
	private JButton okButton;

	/** Create and initialize the dialog */
	public ListSelectionDialog() {
		super((Frame) null, true);
		createGUI();
	}

	/** Create the GUI shown by the dialog */
	private void createGUI() {
		Box c = Box.createVerticalBox();
		setContentPane(c);
		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		add(info);
		optionPane = Box.createVerticalBox();
		JScrollPane sp = new JScrollPane(optionPane);
		sp.setPreferredSize(new Dimension(340, (int) (480)));
		c.add(sp);
		Box bar = Box.createHorizontalBox();
		c.add(bar);
		AbstractButton button;
		button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				canceled = true;
				dispose();				
			}
		});
		bar.add(Box.createHorizontalGlue());
		button = okButton = new JButton("OK");
		bar.add(button);
		button.setEnabled(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				canceled = false;
				dispose();
			}
		});
	}

	private void enableOkButtonIfAppropriate() {
		boolean enabled = false;
		// Checks every box rather than only the one clicked, because unticking a box must disable
		// OK only when no other box remains ticked.
		for (JCheckBox b : options) if (b.isSelected()) enabled = true;
		okButton.setEnabled(enabled);
	}

	/** Ask the user to select some strings */
	public String[] getSelection(String instructions, String okName, String[] choices) {
		return getSelection(instructions, okName, choices, null);
	}
	
	/** Ask the user to select some strings */
	public String[] getSelection(String instructions, String okName, String[] choices, Set<String> currentChoices) {
		canceled = true;
		if (instructions != null)
			info.setText(instructions);
		else
			info.setVisible(false);
		if (okName == null)
			okButton.setText("OK");
		else
			okButton.setText(okName);
		optionPane.removeAll();
		// Both are emptied so that boxes from a previous call are neither shown nor counted.
		options.clear();
		for (String choice : choices) {
			JCheckBox box = new JCheckBox(choice);
			// currentChoices may be null, in which case nothing is pre-ticked; membership uses the
			// set's own contains.
			if (currentChoices != null && currentChoices.contains(choice)) box.setSelected(true);
			options.add(box);
			optionPane.add(box);
			box.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent event) { enableOkButtonIfAppropriate(); }
			});
		}
		// This runs once after building so that pre-ticked boxes enable OK before any click. With
		// no choices, OK stays disabled and only Cancel or closing the window ends the dialog.
		enableOkButtonIfAppropriate();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		if (canceled)
			return null;
		ArrayList<String> chosen = new ArrayList<String>();
		for (JCheckBox box : options) {
			if (box.isSelected()) chosen.add(box.getText());
		}
		// Results follow choice order. Since OK needs a ticked box, a non-null result has at least
		// one entry, and duplicate choices give duplicate entries when ticked.
		return chosen.toArray(new String[chosen.size()]);
	}

}
