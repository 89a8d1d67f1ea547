package com.seltanex.commandcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Container;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Hosts a DynamicTextEditor in its own window and passes the finished text on to the caller's
 * requester.
 */
public class DynamicTextEditorFrame implements TextRequester
{

	TextRequester requester;
	DataSourcesListModel dataSources;
	int boardWidth;
	int boardHeight;
	DisplayFontManager fontManager;
	
	JFrame frame;
	BufferJPanel panel;
	JTextField textField;
	DefaultListModel listModel;
	JList list;
	DisplayBuffer displayBuffer;
	DynamicTextEditor editor;
	
    
	public DynamicTextEditorFrame(MediaFetcher fetcher, OperatingEnvironment environment, TextRequester requester, DataSourcesListModel model, int width, int height, DisplayFontManager fontManager)
	{
        this(fetcher, environment, requester, model, width, height, fontManager, null);
    }
    
    
	public DynamicTextEditorFrame(MediaFetcher fetcher, OperatingEnvironment environment, TextRequester requester, DataSourcesListModel model, int width, int height, DisplayFontManager fontManager, String tag)
	{
		this.requester = requester;
		this.dataSources = model;
		this.boardWidth = width;
		this.boardHeight = height;
		this.fontManager = fontManager;
		
		// This frame is the editor's requester, so the result arrives through handleText() below.
		// The frame is shown as soon as it is built.
		editor = new DynamicTextEditor(fetcher, environment, this, model, width, height, fontManager, tag, null);
		
		createGui();
	}
	
	
    private final void createGui() 
    {
		frame = new JFrame(TR.get("Edit a Dynamic Page"));
		// Closing the window this way disposes it without calling the requester.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    
		Container pane = frame.getContentPane();
    	pane.add(editor.getGuiComponent());
    	frame.pack();
    	frame.setVisible(true);
    }

	@Override
	public void handleText(String text) 
	{
		// The text is forwarded before the window is disposed.
		requester.handleText(text);
		frame.dispose();	
	}
}
