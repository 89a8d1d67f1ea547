package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Chooses the font family of the organization's library display panel (the board on which library
 * messages are composed). The families come from SolarNet after the dialog is shown.
 */
public class LibraryDisplayPanelConfigDialog
{
	private final JDialog dialog;
	private final JComboBox<String> familyInput = new JComboBox<>();
	private final JButton ok = new JButton(TR.get("OK"));
	private CommandCenter commandCenter;

	public LibraryDisplayPanelConfigDialog(Window owner)
	{
		dialog = new JDialog(owner, TR.get("Library Display Panel"));
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		JPanel form = new JPanel(new FlowLayout(FlowLayout.LEFT));
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		form.add(new JLabel(TR.get("Font family:")));
		form.add(familyInput);
		dialog.getContentPane().add(form, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancel = new JButton(TR.get("Cancel"));
		buttons.add(ok);
		buttons.add(cancel);
		ok.addActionListener((e) -> {
			if (familyInput.getSelectedItem() != null) commandCenter.setLibraryFontFamily((String) familyInput.getSelectedItem());
			dialog.setVisible(false);
		});
		cancel.addActionListener((e) -> dialog.setVisible(false));
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(400, 130);
		dialog.setLocationRelativeTo(owner);
	}

	/** Shows the dialog; the families to choose from arrive through setFontFamilies. */
	public void show(CommandCenter commandCenter)
	{
		this.commandCenter = commandCenter;
		ok.setEnabled(familyInput.getItemCount() > 0);
		dialog.setVisible(true);
	}

	/** The families SolarNet offers and the one in use (any thread). */
	public void setFontFamilies(String[] families, String current)
	{
		SwingUtilities.invokeLater(() -> {
			familyInput.removeAllItems();
			if (families != null)
				for (String f : families) familyInput.addItem(f);
			if (current != null) familyInput.setSelectedItem(current);
			ok.setEnabled(familyInput.getItemCount() > 0);
		});
	}
}
