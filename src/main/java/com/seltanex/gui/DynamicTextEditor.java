package com.seltanex.gui;

import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a dynamic text: text with live data placeholders such as "<Radar>", picked from the unit's
 * data sources. The board below shows the text as laid out. OK hands the text to the requester,
 * Cancel hands it null.
 */
public class DynamicTextEditor
{
	private final MediaFetcher fetcher;
	private final OperatingEnvironment env;
	private final DisplayFontManager fontManager;
	private final JPanel gui = new JPanel(new BorderLayout(4, 4));
	private final JTextField textInput = new JTextField(32);
	private final JList<String> sources;
	private final BufferJPanel preview;

	/**
	 * @param tag the text to start from, or null
	 * @param buttonMargins margins of the buttons (larger on a touch screen), or null
	 */
	public DynamicTextEditor(MediaFetcher fetcher, OperatingEnvironment env, TextRequester requester, DataSourcesListModel model,
			int width, int height, DisplayFontManager fontManager, String tag, Insets buttonMargins)
	{
		this.fetcher = fetcher;
		this.env = env;
		this.fontManager = fontManager;
		gui.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(new JLabel(TR.get("Text:")), BorderLayout.WEST);
		top.add(textInput, BorderLayout.CENTER);
		gui.add(top, BorderLayout.NORTH);

		sources = new JList<String>(model);
		JPanel middle = new JPanel(new BorderLayout(4, 4));
		middle.add(new JScrollPane(sources), BorderLayout.CENTER);
		JButton insert = button(TR.get("Insert Data"), buttonMargins);
		insert.addActionListener((e) -> {
			String s = sources.getSelectedValue();
			if (s != null) textInput.replaceSelection(DataSourcesListModel.placeholder(s));
		});
		middle.add(insert, BorderLayout.EAST);
		preview = new BufferJPanel(width, height);
		JPanel board = new JPanel();
		board.add(preview);
		middle.add(board, BorderLayout.SOUTH);
		gui.add(middle, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = button(TR.get("OK"), buttonMargins), cancel = button(TR.get("Cancel"), buttonMargins);
		ok.addActionListener((e) -> requester.handleText(textInput.getText()));
		cancel.addActionListener((e) -> requester.handleText(null));
		buttons.add(ok);
		buttons.add(cancel);
		gui.add(buttons, BorderLayout.SOUTH);

		textInput.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { showText(); }
			public void removeUpdate(DocumentEvent e) { showText(); }
			public void changedUpdate(DocumentEvent e) { showText(); }
		});
		setText(tag == null ? "" : tag);
	}

	private JButton button(String label, Insets margins)
	{
		JButton b = new JButton(label);
		if (margins != null) b.setMargin(margins);
		if (fetcher != null && fetcher.useTooltips() && label.equals(TR.get("Insert Data")))
			b.setToolTipText(TR.get("Insert the selected data source's live value at the cursor"));
		return b;
	}

	private void showText()
	{
		BoardEditJPanel.render(preview, new Message(new DynamicString(textInput.getText())), fontManager, env);
	}

	public void setText(String text)
	{
		textInput.setText(text);
		showText();
	}

	public JComponent getGuiComponent()
	{
		return gui;
	}
}
