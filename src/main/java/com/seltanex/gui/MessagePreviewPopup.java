package com.seltanex.gui;

import com.seltanex.formats.Sequence;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

/** Display a tooltip that renders messages on top of most other windows. */
public class MessagePreviewPopup extends JDialog {
	private static final long serialVersionUID = 1L;
	BufferJPanel panel;
	SequenceRenderer renderer;
	int boardWidth = 48, boardHeight = 27;

	public boolean currentlyPreviewing = false;
	
	public static final String LOG_ID = "MessagePreviewPopup";
	
	/** Create and initialize the popup */
	public MessagePreviewPopup(JFrame owner) {
		super(owner);
		// No title bar, so the popup looks like a tooltip.
		setUndecorated(true);
		// The starting board size matches the boardWidth and boardHeight defaults.
		panel = new BufferJPanel(48, 27);
		panel.setLedColor(102, 187, 255);
		renderer = new SequenceRenderer();
		renderer.setStartSequence(false);
		// One renderer is started here and reused for every preview. Each preview switches drawing
		// on and off with setRender.
		renderer.start();
		panel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(
						BorderFactory.createRaisedBevelBorder(), 
						BorderFactory.createLoweredBevelBorder()), 
					BorderFactory.createLineBorder(Color.BLACK, 2)));
		getContentPane().add(panel);
		pack();
	}

	/**
	 * Show a preview of the given sequence to the right of the given location,
	 * vertically centered on it.
	 * 
	 * @param location
	 *            a place on the screen next to which the preview is shown.
	 */
	public void previewMessage(Sequence sequence, Point location, MediaFetcher mf, int width, int height,
			DisplayFontManager fm, int minDelay, OperatingEnvironment env) {
		int[] sizes = new int[3];
		mf.getPixelDisplaySizes(width, height, sizes, false);
		panel.setType(env);
		panel.resizeBoard(boardWidth = width, boardHeight = height, sizes[0], sizes[1], sizes[2]);
		// The dialog is packed before positioning, so getHeight reflects the resized board.
		pack();
		Point position = location;
		int x = position.x;
		int y = position.y;
		x += (48);
		// For example, a location of (100, 300) and a height of 200 put the popup at (148, 201).
		// The max keeps the top edge from going above y = 0.
		y = Math.max(0, y - (getHeight() >> 1) + 1);
		setLocation(new Point(x, y));
		renderer.setParameters(panel, fm, 1, minDelay, env, new SpecialEffects());
		renderer.setSequence(sequence);
		renderer.setRender(true);
		currentlyPreviewing = true;
		setVisible(true);
	}

	/**
	 * Overridden so we can abort rendering before the window is hidden.  We don't want
	 * it to continue rendering and wasting CPU cycles when we can't see it.
	 */
	@Override
	public void hide() {
        if(this.currentlyPreviewing == true) {
            renderer.setRender(false);
    		// The flag is cleared before super.setVisible(false), which calls back into hide().
    		// The nested call then finds the flag false and does nothing.
    		currentlyPreviewing = false;			
			super.setVisible(false);
			super.hide();
			panel.clearBoard();
			return;
        }

	}

	@Override
	public void setVisible( boolean visible ) {
        // Rendering stops and the board is cleared before the window is hidden.
        if( visible == false && currentlyPreviewing == true ) {
			renderer.setRender(false);
			currentlyPreviewing=false;
			panel.clearBoard();
			// Hidden here: super.setVisible(false) calls back into hide(), which does nothing once the flag is cleared.
			super.hide();
		}
		super.setVisible( visible );
	}
	
}
