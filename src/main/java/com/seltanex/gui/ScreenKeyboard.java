package com.seltanex.gui;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * The touch console's on-screen keyboard, one for the whole program. Its keys type into the
 * current target: a text component or a board being edited.
 */
public class ScreenKeyboard extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final String[] ROWS = {"1234567890", "QWERTYUIOP", "ASDFGHJKL'", "ZXCVBNM,.-"};
	private static ScreenKeyboard keyboard = null;

	private JTextComponent textTarget = null;
	private BoardEditJPanel boardTarget = null;

	public static synchronized ScreenKeyboard getKeyboard()
	{
		if (keyboard == null) keyboard = new ScreenKeyboard();
		return keyboard;
	}

	private ScreenKeyboard()
	{
		super(new GridLayout(ROWS.length + 1, 1, 2, 2));
		for (String row : ROWS)
		{
			JPanel line = new JPanel(new GridLayout(1, row.length(), 2, 2));
			for (char c : row.toCharArray()) line.add(key(String.valueOf(c), c));
			add(line);
		}
		JPanel line = new JPanel(new GridLayout(1, 3, 2, 2));
		line.add(key(TR.get("Space"), ' '));
		line.add(key(TR.get("Back"), '\b'));
		line.add(key(TR.get("Enter"), '\n'));
		add(line);
	}

	private JButton key(String label, char c)
	{
		JButton b = new JButton(label);
		// The target keeps the focus while keys are pressed.
		b.setFocusable(false);
		b.addActionListener((e) -> press(c));
		return b;
	}

	public synchronized void setTarget(JTextComponent target)
	{
		clearTarget();
		textTarget = target;
	}

	public synchronized void setTarget(BoardEditJPanel target)
	{
		clearTarget();
		boardTarget = target;
	}

	public synchronized void clearTarget()
	{
		textTarget = null;
		boardTarget = null;
	}

	synchronized void press(char c)
	{
		if (boardTarget != null)
		{
			boardTarget.type(c);
		}
		else if (textTarget != null && textTarget.isEditable())
		{
			if (c != '\b')
			{
				textTarget.replaceSelection(String.valueOf(c));
			}
			else if (textTarget.getSelectionStart() != textTarget.getSelectionEnd())
			{
				textTarget.replaceSelection("");
			}
			else if (textTarget.getCaretPosition() > 0)
			{
				try
				{
					textTarget.getDocument().remove(textTarget.getCaretPosition() - 1, 1);
				}
				catch (BadLocationException ex)
				{
					// the caret was at the start after all
				}
			}
		}
	}
}
