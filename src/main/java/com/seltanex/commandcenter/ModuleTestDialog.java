package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tests the sign panel: the unit shows a test pattern ("Test Pattern": 1 all on, 2 and 3 the two
 * checkerboards, 4 every other row, 0 all off) or lights one module ("Test Module": column,row);
 * "End Test" (also sent when the dialog closes) returns the sign to its message.
 */
public class ModuleTestDialog
{
	static final String[] PATTERNS = { "All Off", "All On", "Checkerboard", "Inverse Checkerboard", "Horizontal Lines" };

	final JDialog dialog;
	final JComboBox<String> pattern = new JComboBox<>();
	final JButton patternButton = new JButton(TR.get("Show Pattern")), moduleButton = new JButton(TR.get("Light Module"));
	final JButton endButton = new JButton(TR.get("End Test"));
	SpinnerNumberModel column, row;
	private CmsUnitManagementPane pane;

	public ModuleTestDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Test Sign Panel"), false);
		for (String p : PATTERNS)
			pattern.addItem(TR.get(p));
		patternButton.addActionListener(e -> command("Test Pattern", Integer.toString(pattern.getSelectedIndex())));
		moduleButton.addActionListener(e -> command("Test Module", column.getNumber() + "," + row.getNumber()));
		endButton.addActionListener(e -> command("End Test", ""));
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				command("End Test", "");
			}
		});
	}

	public void show(CmsUnitManagementPane pane)
	{
		this.pane = pane;
		column = new SpinnerNumberModel(0, 0, pane.modulesPerRow - 1, 1);
		row = new SpinnerNumberModel(0, 0, pane.rowCount - 1, 1);
		JPanel grid = new JPanel(new GridLayout(0, 3, 6, 6));
		grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		grid.add(new JLabel(TR.get("Pattern:")));
		grid.add(pattern);
		grid.add(patternButton);
		grid.add(new JLabel(TR.get("Module column, row:")));
		JPanel module = new JPanel(new GridLayout(1, 2));
		module.add(new JSpinner(column));
		module.add(new JSpinner(row));
		grid.add(module);
		grid.add(moduleButton);
		grid.add(new JLabel());
		grid.add(new JLabel());
		grid.add(endButton);
		dialog.add(grid);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}

	private void command(String command, String parameter)
	{
		try
		{
			pane.sendCommand(command, parameter);
		}
		catch (IOException ex)
		{
			pane.alert(TR.get("Unable to test the sign panel:") + " " + ex.getMessage());
		}
	}
}
