package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.MessageBoardTypes;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Sign panel management: the unit either detects its sign panel ("Manual Sign Configuration"
 * empty) or is told its type and size ("type;width;height" in pixels).
 */
public class ManualSignConfigurationDialog
{
	static final String KEY = "Manual Sign Configuration";

	final JDialog dialog;
	final JCheckBox automatic = new JCheckBox(TR.get("Detect the sign panel automatically"), true);
	final JComboBox<String> type = new JComboBox<>(MessageBoardTypes.MB_TYPES);
	final SpinnerNumberModel width = new SpinnerNumberModel(48, 1, 1024, 1), height = new SpinnerNumberModel(27, 1, 1024, 1);
	final JButton applyButton = new JButton(TR.get("Apply"));

	public ManualSignConfigurationDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Sign Panel Management"), false);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(automatic);
		fields.add(new JLabel());
		fields.add(new JLabel(TR.get("Sign type:")));
		fields.add(type);
		fields.add(new JLabel(TR.get("Width (pixels):")));
		fields.add(new JSpinner(width));
		fields.add(new JLabel(TR.get("Height (pixels):")));
		fields.add(new JSpinner(height));
		automatic.addActionListener(e -> type.setEnabled(!automatic.isSelected()));
		type.setEnabled(false);
		JButton close = new JButton(TR.get("Close"));
		close.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		buttons.add(applyButton);
		dialog.add(fields, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void show(CmsUnitManagementPane pane)
	{
		width.setValue(Math.max(1, pane.boardWidth));
		height.setValue(Math.max(1, pane.boardHeight));
		applyButton.addActionListener(e -> {
			String value = automatic.isSelected() ? "" : type.getSelectedItem() + ";" + width.getNumber() + ";" + height.getNumber();
			if (pane.sendConfigurationVariable(KEY, value))
				dialog.dispose();
		});
		pane.load(KEY, value -> {
			String[] f = value.split(";");
			automatic.setSelected(f.length != 3);
			type.setEnabled(f.length == 3);
			if (f.length == 3)
			{
				type.setSelectedItem(f[0]);
				width.setValue(Integer.valueOf(f[1].trim()));
				height.setValue(Integer.valueOf(f[2].trim()));
			}
		});
		dialog.setVisible(true);
	}
}
