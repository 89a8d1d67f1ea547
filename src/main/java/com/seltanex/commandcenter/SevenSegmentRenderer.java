/*
 * Swing panel that draws an Integer as seven-segment digits made of straight lines, or two dashes
 * when no value is set. paintComponent turns the value into its decimal string, right-aligns it
 * and hands each character to renderDigit, which looks up its segment bitmask in segmap and draws
 * one line per set bit. setValue only stores the value; the number appears on the next paint.
 */
package com.seltanex.commandcenter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class SevenSegmentRenderer extends JPanel {

	int hSize = 10, vSize = 12, gap=2, space = 5;
	int maxDigits = 3;
	Integer value;

	public SevenSegmentRenderer() {
		setName("seven segment");
		setBackground(Color.BLACK);
		setForeground(Color.BLUE);
		setOpaque(true);
	}
	
	public SevenSegmentRenderer(int hSize, int vSize, int gap, int maxDigits) {
		this();
		this.hSize = hSize;
		this.vSize = vSize;
		this.gap = gap;
		this.space = space;
		this.maxDigits = maxDigits;
	}
	
	public void setValue(Integer value) {
		this.value = value;		
	}

	final static int 	TOP = 1,
				UPL = 2,
				UPR = 4,
				MID = 8,
				LOL = 16,
				LOR = 32,
				BOT = 64;

	/**
	 * Indexed by digit value 0-9; index 10 is the lone middle bar, used for a minus sign and the
	 * unset display.
	 */
	int[] segmap = { /*0*/ TOP | UPL | UPR | LOL | LOR | BOT,
			 /*1*/ UPR | LOR,
			 /*2*/ TOP | UPR | MID | LOL | BOT,
			 /*3*/ TOP | UPR | MID | LOR | BOT,
			 /*4*/ UPL | UPR | MID | LOR,
			 /*5*/ TOP | UPL | MID | LOR | BOT,
			 /*6*/ TOP | UPL | MID | LOL | LOR | BOT,
			 /*7*/ TOP | UPR | LOR,
			 /*8*/ TOP | UPL | UPR | MID | LOL | LOR | BOT,
			 /*9*/ TOP | UPL | UPR | MID | LOR | BOT,
			 /*dash*/ MID
	};

	private int preferredWidth() {
		// One hSize column per digit plus a space gap on both sides of each; with the defaults
		// 10*3 + 5*4 = 50 pixels.
		return hSize * maxDigits + space * (maxDigits + 1);
	}
	
    @Override
    public Dimension getPreferredSize() {
   
  	  // Two rows of (vSize + space): the digit spans 2*vSize below a top margin of space. With the
  	  // defaults this gives 34.
  	  int h = (vSize + space) << 1;
        return new Dimension(preferredWidth(), h);
    }
    
	@Override
	public void paintComponent(Graphics gc) {
		super.paintComponent(gc);
		
		int digits = 2;
		if(value != null)  digits = (value+"").length();
		gc.setColor(Color.yellow);
		// x0 is the right edge of the first digit, placed so the last one ends at
		// preferredWidth()-space; for 42 with the defaults, 50-5-15 = 30, then 45.
		int x0 = preferredWidth() - space - (digits-1)*(hSize + space);
		String sval = value == null ? "--" : value+"";
		int y0 = space;
		for(byte b : sval.getBytes()) {
			renderDigit(gc, x0, y0, b-'0');
			x0 += hSize + space;
		}
	}

	private void renderDigit(Graphics gc, int x0, int y0, int d) {
		// '-' minus '0' is -3; map it to the dash entry
		if(d == -3) d = 10;
		int segMask = segmap[d];

		// The cell runs from x0-hSize to x0 and from y0 to y0+2*vSize; each segment is inset by
		// gap at both ends so neighbouring segments do not meet at the corners.
		if ((segMask & TOP) != 0)
			gc.drawLine(x0 - hSize + gap, y0, x0 - gap, y0);
		
		if ((segMask & MID) != 0)
			gc.drawLine(x0 - hSize + gap, y0 + vSize, x0 - gap,
					y0 + vSize);
		
		if ((segMask & BOT) != 0)
			gc.drawLine(x0 - hSize + gap, y0 + 2 * vSize, x0 - gap, y0 + 2 * vSize);

		if ((segMask & UPL) != 0)
			gc.drawLine(x0 - hSize, y0 + gap, x0 - hSize, y0 + vSize - gap);
		
		if ((segMask & LOL) != 0)
			gc.drawLine(x0 - hSize, y0 + vSize + gap, x0 - hSize, y0 + 2
					* vSize - gap);
		
		if ((segMask & UPR) != 0)
			gc.drawLine(x0, y0 + gap, x0, y0 + vSize - gap);
		
		if ((segMask & LOR) != 0)
			gc.drawLine(x0, y0 + vSize + gap, x0, y0 + 2 * vSize - gap);
		
	}
};
