package com.seltanex.commandcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.LocalDisplayFontManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Preview of one message on a board of the given size, with a text field and a display time in
 * seconds.
 */
public class DisplayMessageGroup extends JPanel implements ActionListener {

	public final DisplayBuffer displayBuffer;
	final BoardDisplayPanel displayPanel;
	final LocalDisplayFontManager displayFontManager;
	final int boardWidth;
	final int boardHeight;
	public final JTextField textInput;
	public final JTextField secondsInput;
	final NumberFormat form = NumberFormat.getInstance();
		
	public DisplayMessageGroup(int bWidth, int bHeight, LocalDisplayFontManager fontManager)
	{
		// Exactly one decimal is shown, so 2 seconds reads 2.0. The decimal separator follows the
		// default locale.
		form.setMinimumFractionDigits(1);
		form.setMaximumFractionDigits(1);
		boardWidth = bWidth;
		boardHeight = bHeight;

		displayFontManager = fontManager;

		setAlignmentY(Component.TOP_ALIGNMENT);
		setLayout(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		displayPanel = new BufferJPanel(boardWidth, boardHeight);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.gridheight = 1;
		
		add((JComponent) displayPanel, gridBagConstraints);

		displayBuffer = new DisplayBuffer(displayPanel, displayFontManager);
		
		// Column count estimated from the board area divided by the glyph size (~45)
		textInput = new JTextField(boardWidth*boardHeight/45);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.gridheight = 1;
		
		add( textInput, gridBagConstraints);
		
		JLabel label = new JLabel("Display for ");
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		
		add(label, gridBagConstraints);
		
		// Leading spaces give the field its starting width.
		secondsInput = new JTextField("  2.0");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		
		add( secondsInput, gridBagConstraints);
		
		label = new JLabel("seconds");
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		
		add(label, gridBagConstraints);
		
		textInput.addActionListener(this);
		textInput.getDocument().addDocumentListener(new TextInputDocumentListener());
		
		displayBuffer.drawAutomaticText(" ", (Rectangle[][]) null);

	}

	public void setText(String text)
	{
		// setText() fires the document listener, which redraws and resets secondsInput from the
		// text length. Call setDisplayTime() after this to keep an explicit time.
		textInput.setText(text);
		displayBuffer.drawAutomaticText(text, (Rectangle[][]) null);
	}
	
	public void setDisplayTime(int ms)
	{
		// Converts milliseconds to seconds, padded to at least four characters: 500 gives " 0.5"
		// and 12000 gives "12.0".
		String timeText = form.format(ms/1000.0);
		if (timeText.length() < 4) {
			timeText = (" " + timeText);
		}
		secondsInput.setText(timeText);
	}
	
	// For pressing ENTER
	public void actionPerformed(ActionEvent e) {
		
		// Typing already redraws through the document listener; Enter draws the same text again.
		displayBuffer.drawAutomaticText(textInput.getText(), (Rectangle[][]) null);

	}
	
	
	class TextInputDocumentListener implements DocumentListener {
	    
		public void setDisplayTime(String displayText)
	    {
	    	// Allows 0.1 s per character, with a minimum of 2.0 s: 15 characters give 2.0 and 35
	    	// give 3.5.
	    	double displayTime = displayText.length()*0.1;
			String timeText = form.format(Math.max(displayTime, 2.0));
			if (timeText.length() < 4) {
				timeText = (" " + timeText);
			}
			secondsInput.setText(timeText);
	    }
	    public void insertUpdate(DocumentEvent e) 
	    {
	    	String displayText = textInput.getText();
			displayBuffer.drawAutomaticText(displayText, (Rectangle[][]) null);
			setDisplayTime(displayText);
	    }
	    public void removeUpdate(DocumentEvent e) 
	    {
	    	String displayText = textInput.getText();
			displayBuffer.drawAutomaticText(displayText, (Rectangle[][]) null);
			setDisplayTime(displayText);
	    }
	    
	    public void changedUpdate(DocumentEvent e) 
	    {
	    	// plain text components don't have style changes 
	    }
	}
	
}
