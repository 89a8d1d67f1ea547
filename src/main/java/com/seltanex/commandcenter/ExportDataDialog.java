package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.CsvExporter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks where to export a table and how: the file, the field separator, the line ending, whether
 * every field is quoted, and whether to open the file afterwards. OK sets these on the exporter;
 * the caller then has the exporter write its data to getFile().
 */
public class ExportDataDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static final String[] SEPARATOR_NAMES = {"Comma", "Semicolon", "Tab"};
	private static final char[] SEPARATORS = {',', ';', '\t'};

	private final CsvExporter exporter;
	private final JTextField fileInput;
	private final JComboBox<String> separatorInput, lineEndingInput;
	private final JCheckBox quoteInput, openInput;
	private int value = -1;
	private File file = null;

	public ExportDataDialog(Window owner, CsvExporter exporter, String title, String path)
	{
		super(owner, TR.get("Export") + ": " + title, ModalityType.APPLICATION_MODAL);
		this.exporter = exporter;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;

		fileInput = new JTextField(new File(path == null ? "." : path, title.replaceAll("[^A-Za-z0-9 _-]", "").trim() + ".csv").getPath(), 32);
		JButton browse = new JButton(TR.get("Browse..."));
		browse.addActionListener((e) -> browse());
		separatorInput = new JComboBox<String>(SEPARATOR_NAMES);
		lineEndingInput = new JComboBox<String>(new String[] {"Windows (CR LF)", "Unix (LF)"});
		lineEndingInput.setSelectedIndex(exporter.useUnixLineEnding() ? 1 : 0);
		quoteInput = new JCheckBox(TR.get("Quote all fields"), exporter.quoteAllText());
		openInput = new JCheckBox(TR.get("Open the file after exporting"));

		row(form, c, 0, TR.get("File:"), fileInput);
		c.gridx = 2;
		form.add(browse, c);
		row(form, c, 1, TR.get("Separator:"), separatorInput);
		row(form, c, 2, TR.get("Line ending:"), lineEndingInput);
		row(form, c, 3, "", quoteInput);
		row(form, c, 4, "", openInput);
		getContentPane().add(form, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(TR.get("OK")), cancel = new JButton(TR.get("Cancel"));
		ok.addActionListener((e) -> accept());
		cancel.addActionListener((e) -> { value = 0; dispose(); });
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	private static void row(JPanel form, GridBagConstraints c, int y, String label, java.awt.Component input)
	{
		c.gridy = y;
		c.gridx = 0;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		form.add(input, c);
	}

	private void browse()
	{
		JFileChooser chooser = new JFileChooser(new File(fileInput.getText()).getParentFile());
		chooser.setSelectedFile(new File(fileInput.getText()));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			fileInput.setText(chooser.getSelectedFile().getPath());
	}

	private void accept()
	{
		String name = fileInput.getText().trim();
		if (name.isEmpty()) return;
		File f = new File(name);
		if (!f.getName().contains(".")) f = new File(name + ".csv");
		file = f.getAbsoluteFile();
		exporter.setSeparator(SEPARATORS[separatorInput.getSelectedIndex()]);
		exporter.useUnixLineEnding(lineEndingInput.getSelectedIndex() == 1);
		exporter.quoteAllText(quoteInput.isSelected());
		if (!quoteInput.isSelected()) exporter.setEscapeQuote(CsvExporter.EMPTY_QUOTE);
		value = 1;
		dispose();
	}

	/** Shows the dialog (the first time) until it is closed: 1 when a file was chosen, 0 otherwise. */
	public int getValue()
	{
		if (value < 0)
		{
			setVisible(true);
			if (value < 0) value = 0;
		}
		return value;
	}

	public File getFile()
	{
		return file;
	}

	public boolean shouldOpenFile()
	{
		return openInput.isSelected();
	}
}
