package com.seltanex.gui;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A board preview that can be typed on: keys (from the keyboard or the ScreenKeyboard) edit the
 * text document behind it; whoever listens to the document redraws the board with showPage().
 */
public class BoardEditJPanel extends BufferJPanel
{
	private static final long serialVersionUID = 1L;
	private final Document document = new PlainDocument();

	public BoardEditJPanel(int width, int height)
	{
		super(width, height);
		setLedColor(255, 204, 0);
		setFocusable(true);
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				type(e.getKeyChar());
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				requestFocusInWindow();
			}
		});
	}

	public Document getDocument()
	{
		return document;
	}

	/** Appends a character to the text; a backspace removes the last one. Other control characters but newline are ignored. */
	public void type(char c)
	{
		try
		{
			int n = document.getLength();
			if (c == '\b')
			{
				if (n > 0) document.remove(n - 1, 1);
			}
			else if (c == '\n' || (c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127))
			{
				document.insertString(n, String.valueOf(c), null);
			}
		}
		catch (BadLocationException ex)
		{
			Log.warn("BoardEditJPanel", ex);
		}
	}

	/** Draws the first frame of the sequence, or a blank board for null. */
	public void showPage(Sequence page, DisplayFontManager fontManager, OperatingEnvironment env)
	{
		render(this, page, fontManager, env);
	}

	/** Draws the first frame of the sequence on the panel, or a blank board for null. */
	public static void render(BufferJPanel panel, Sequence page, DisplayFontManager fontManager, OperatingEnvironment env)
	{
		panel.clearBoard();
		if (page == null) return;
		try
		{
			page.invalidateDisplayCaches();
			Iterator<DisplayFrame> frames = page.frameIterator(panel.boardWidth(), panel.boardHeight(), new DisplayBuffer(panel, fontManager), fontManager, env, 0);
			if (frames.hasNext()) panel.draw(frames.next(), 255);
		}
		catch (Exception | Error ex)
		{
			Log.warn("BoardEditJPanel", ex);
		}
	}
}
