package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows what SolarNet answered to a dynamic tracking test: which streets the role's unit was
 * matched to, as plain text.
 */
public class DynamicTrackingTestDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	public DynamicTrackingTestDialog(Window owner, String result)
	{
		super(owner, TR.get("Dynamic Tracking Test"), ModalityType.MODELESS);
		JTextArea text = new JTextArea(result == null || result.isEmpty() ? TR.get("No result was returned.") : result);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(520, 300));
		getContentPane().add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton done = new JButton(TR.get("Done"));
		done.addActionListener(e -> dispose());
		buttons.add(done);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
