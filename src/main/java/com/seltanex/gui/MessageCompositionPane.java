package com.seltanex.gui;

import com.seltanex.commandcenter.SequenceItem;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Composes a message: a title and pages of text, each shown as laid out on a board of the sign's
 * size. The selected page's text is edited in the text area (or typed on its board); a font other
 * than "Automatic" lays all pages out in that font, and a page holding a data source placeholder
 * becomes a dynamic page. OK hands the sequence to the parent, Cancel hands it null. The
 * notifiable is told which page or text field the user is working in.
 */
public class MessageCompositionPane
{
	public static final String AUTOMATIC = "Automatic";

	private final int width, height;
	private final DisplayFontManager fontManager;
	private final MediaFetcher fetcher;
	private final ObjectNotifiable notifiable;
	private final SequenceRequester parent;
	private final OperatingEnvironment env;
	private final DataSourcesListModel sources;

	private final JPanel gui = new JPanel(new BorderLayout(4, 4));
	private final JPanel pagesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
	private final JTextField titleInput = new JTextField(24);
	public final JComboBox<String> fontInput = new JComboBox<String>();
	private final JTextArea textInput = new JTextArea(4, 32);
	private final SpinnerNumberModel timeModel = new SpinnerNumberModel(2.0, 0.5, 60.0, 0.5);
	private final JComboBox<String> sourceInput;

	private final ArrayList<SequenceItem> items = new ArrayList<SequenceItem>();
	private SequenceItem current = null;
	private int maximumPages = 6;

	public MessageCompositionPane(int width, int height, DataSourcesListModel sources, DisplayFontManager fontManager,
			MediaFetcher fetcher, ObjectNotifiable notifiable, SequenceRequester parent, OperatingEnvironment env)
	{
		this.width = width;
		this.height = height;
		this.sources = sources;
		this.fontManager = fontManager;
		this.fetcher = fetcher;
		this.notifiable = notifiable;
		this.parent = parent;
		this.env = env;
		gui.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		fontInput.addItem(AUTOMATIC);
		if (fontManager != null)
			for (DisplayFont f : fontManager.getFonts()) fontInput.addItem(f.name);
		fontInput.addActionListener((e) -> { for (SequenceItem i : items) update(i); });
		Box top = Box.createHorizontalBox();
		top.add(new JLabel(TR.get("Title:") + " "));
		top.add(titleInput);
		top.add(Box.createHorizontalStrut(12));
		top.add(new JLabel(TR.get("Font:") + " "));
		top.add(fontInput);
		gui.add(top, BorderLayout.NORTH);

		gui.add(new JScrollPane(pagesPanel), BorderLayout.CENTER);

		JPanel edit = new JPanel(new BorderLayout(4, 4));
		textInput.setLineWrap(true);
		edit.add(new JScrollPane(textInput), BorderLayout.CENTER);
		Box controls = Box.createHorizontalBox();
		controls.add(new JLabel(TR.get("Page time (s):") + " "));
		JSpinner time = new JSpinner(timeModel);
		controls.add(time);
		timeModel.addChangeListener((e) -> {
			if (current == null) return;
			current.displayTime = (int)(timeModel.getNumber().doubleValue() * 1000);
			update(current);
		});
		sourceInput = new JComboBox<String>(sources == null ? new DataSourcesListModel() : sources);
		JButton insert = new JButton(TR.get("Insert Data"));
		insert.addActionListener((e) -> {
			Object s = sourceInput.getSelectedItem();
			if (s != null) textInput.replaceSelection(DataSourcesListModel.placeholder(s.toString()));
		});
		controls.add(Box.createHorizontalStrut(12));
		controls.add(sourceInput);
		controls.add(insert);
		controls.add(Box.createHorizontalGlue());
		controls.add(button(TR.get("Add Page"), () -> addPage("", 2000)));
		controls.add(button(TR.get("Remove Page"), this::removePage));
		controls.add(Box.createHorizontalStrut(12));
		controls.add(button(TR.get("OK"), this::finish));
		controls.add(button(TR.get("Cancel"), () -> parent.handleRequestedSequence(null)));
		edit.add(controls, BorderLayout.SOUTH);
		gui.add(edit, BorderLayout.SOUTH);

		FocusAdapter focus = new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				if (notifiable != null) notifiable.notify(e.getComponent());
			}
		};
		titleInput.addFocusListener(focus);
		textInput.addFocusListener(focus);
		addPage("", 2000);
	}

	private static JButton button(String label, Runnable action)
	{
		JButton b = new JButton(label);
		b.addActionListener((e) -> action.run());
		return b;
	}

	/** Adds a page after the last one and selects it; refused (with a note) past the maximum page count. */
	private void addPage(String text, int displayTime)
	{
		if (items.size() >= maximumPages)
		{
			fetcher.showText(TR.get("A message can have no more than this many pages:") + " " + maximumPages);
			return;
		}
		final BoardEditJPanel board = new BoardEditJPanel(width, height);
		final SequenceItem item = new SequenceItem(null, displayTime, board);
		try
		{
			board.getDocument().insertString(0, text, null);
		}
		catch (BadLocationException ex)
		{
			// an empty document takes any text at 0
		}
		board.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { update(item); }
			public void removeUpdate(DocumentEvent e) { update(item); }
			public void changedUpdate(DocumentEvent e) { update(item); }
		});
		board.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				select(item);
			}
		});
		items.add(item);
		pagesPanel.add(board);
		update(item);
		select(item);
		pagesPanel.revalidate();
	}

	private void removePage()
	{
		if (current == null || items.size() < 2) return;
		int i = items.indexOf(current);
		items.remove(i);
		pagesPanel.remove(current.panel);
		pagesPanel.revalidate();
		pagesPanel.repaint();
		select(items.get(Math.min(i, items.size() - 1)));
	}

	private void select(SequenceItem item)
	{
		current = item;
		BoardEditJPanel board = (BoardEditJPanel)item.panel;
		textInput.setDocument(board.getDocument());
		timeModel.setValue(item.displayTime / 1000.0);
		for (SequenceItem i : items)
			i.panel.setBorder(BorderFactory.createLineBorder(i == item ? Color.BLUE : Color.GRAY, 2));
		if (notifiable != null) notifiable.notify(item);
	}

	/** Rebuilds the page from its text, font and time, and shows it on its board. */
	private void update(SequenceItem item)
	{
		BoardEditJPanel board = (BoardEditJPanel)item.panel;
		Document d = board.getDocument();
		String text;
		try
		{
			text = d.getText(0, d.getLength());
		}
		catch (BadLocationException ex)
		{
			text = "";
		}
		item.block = new Message(data(text), "", item.displayTime);
		board.showPage(item.block, fontManager, env);
	}

	private MessageData data(String text)
	{
		if (sources != null)
			for (int i = 0; i < sources.size(); i++)
				if (text.contains(DataSourcesListModel.placeholder(sources.get(i)))) return new DynamicString(text);
		String font = (String)fontInput.getSelectedItem();
		DisplayFont f = (font == null || AUTOMATIC.equals(font) || fontManager == null) ? null : fontManager.getFont(font);
		if (f == null) return new StaticString(text);
		return new SfmString(SfmString.calculateLineCount(height, f), SfmString.calculateFontDesignator(f) + text);
	}

	private void finish()
	{
		if (titleInput.getText().trim().isEmpty())
		{
			fetcher.showText(TR.get("Please give the message a title."));
			return;
		}
		parent.handleRequestedSequence(getSequence());
	}

	/** The message as composed: one stage per page. */
	public Sequence getSequence()
	{
		SequenceBuffer s = new SequenceBuffer(titleInput.getText().trim());
		for (SequenceItem i : items) s.addStage(i.block, i.displayTime, 0);
		return s;
	}

	/** Starts composing from the given sequence (its title and the text of each stage's page). */
	public void setSequence(Sequence seq)
	{
		items.clear();
		pagesPanel.removeAll();
		current = null;
		fontInput.setSelectedItem(AUTOMATIC);
		titleInput.setText(seq == null || seq.getTitle() == null ? "" : seq.getTitle());
		if (seq != null)
		{
			Sequence[] blocks = seq.getDataBlocks();
			for (SequenceStage stage : seq.getStages())
			{
				Sequence block = blocks[stage.getTargetIndex()];
				String text = block.getMessageText();
				if (block instanceof Message && ((Message)block).getData() instanceof StaticString)
					text = ((StaticString)((Message)block).getData()).getText();
				else if (block instanceof Message && ((Message)block).getData() instanceof DynamicString)
					text = ((DynamicString)((Message)block).getData()).getText();
				else if (block instanceof Message && ((Message)block).getData() instanceof SfmString)
				{
					SfmString sfm = (SfmString)((Message)block).getData();
					fontInput.setSelectedItem(sfm.getFirstFont());
					text = sfm.getBody();
				}
				addPage(text == null ? "" : text, stage.getDisplayTime());
			}
		}
		if (items.isEmpty()) addPage("", 2000);
		select(items.get(0));
		pagesPanel.revalidate();
		pagesPanel.repaint();
	}

	public void setMaximumPages(int pages)
	{
		maximumPages = Math.max(1, pages);
	}

	public JComponent getGuiComponent()
	{
		return gui;
	}

	/** Lets go of the pages' rendered frames; setSequence starts again. */
	public void dispose()
	{
		for (SequenceItem i : items)
			if (i.block != null) i.block.invalidateDisplayCaches();
	}
}
