package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window holding a message composition pane for a board of the given size, starting from the
 * given sequence (or an empty one). OK hands the composed sequence to the requester, Cancel or
 * closing the window hands it null; the window closes once the requester has taken the answer.
 */
public class MessageCompositionFrame
{
	final JFrame frame;
	final MessageCompositionPane pane;
	private boolean answered = false;

	public MessageCompositionFrame(MediaFetcher fetcher, int width, int height, DataSourcesListModel sources, DisplayFontManager fontManager,
			SequenceRequester requester, Sequence initial, OperatingEnvironment env)
	{
		frame = new JFrame(TR.get(initial == null ? "New Message" : "Edit Message"));
		pane = new MessageCompositionPane(width, height, sources, fontManager, fetcher, null, s -> {
			// A refused sequence leaves the window open so that it can be corrected.
			if (!requester.handleRequestedSequence(s) && s != null) return false;
			close();
			return true;
		}, env);
		if (initial != null) pane.setSequence(initial);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (!answered) requester.handleRequestedSequence(null);
				close();
			}
		});
		frame.getContentPane().add(pane.getGuiComponent());
		frame.pack();
		frame.setLocationRelativeTo(CommandCenter.frame);
		frame.setVisible(true);
	}

	private void close()
	{
		answered = true;
		pane.dispose();
		frame.dispose();
	}
}
