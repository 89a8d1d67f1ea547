/*
 * Shows one of ten warning slots at a time in a bordered box, each slot having a condition, an
 * optional title, a body text and an optional action. checkConditions polls the display, battery,
 * GPS and configuration state into displayCondition, and paint and needRepaint call it again each
 * time so the box follows live state. reset must run before the first paint, since it fills the
 * title, text and action arrays and picks the first active slot. A touch either steps to the next
 * active slot through the drawn Next button or fires the shown slot's action through fireAction.
 */
package com.seltanex.menugui;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MenuNodeWarning extends MenuNode {
	/**
	 * Number of warning slots; every per-slot array is sized by it, and advanceToNextWarning wraps
	 * the index with it.
	 */
	private final int COUNT=10;
	/**
	 * Slot currently shown; reset sets it to -1 so that the first search starts at slot 0.
	 */
	int index=0;
	private final boolean[] displayCondition = new boolean[COUNT];
	private final String[] titles = new String[COUNT];
	private final String[] warnings = new String[COUNT];
	private final String[] actions = new String[COUNT];
	/**
	 * Active-slot count seen by the last paint, compared by needRepaint to detect a change.
	 */
	private int currentWarningsCount=0;
	
	/**
	 * Bounds of the Next button as last drawn; an X of -1 means no button, which turns off the hit
	 * test in both mouse handlers.
	 */
	int nextButtonX = -1;
	int nextButtonY = -1;
	int nextButtonWidth,nextButtonHeight;
	
	boolean highlight = false;

	/**
	 * Creates a new warning node.
	 *
	 * @param tag
	 *            Identifier for the new MenuNode.
	 * @param options
	 *            Contains the various options available to the node.
	 * @param parent
	 *            The MenuNodes parent.
	 * @param root
	 *            The root of the menu we're adding to.
	 */
	public MenuNodeWarning(String tag, HashMap<String, String> options, MenuNode parent, MenuNodeRoot root) {
		super(tag,options,8,parent,root);
	}

	@Override
	public void paint(Graphics g, Map<String, String> config) {
		if (!g.hitClip(x,y,width,height)) { return; }
		// Conditions are polled here, so a slot that went inactive since the last paint is skipped
		// before drawing.
		int count = currentWarningsCount = checkConditions();
		if (count>0) {
			if (displayCondition[index]==false) {advanceToNextWarning();}
			if (displayCondition[index] == false) {return;}
			FontMetrics metrics = g.getFontMetrics();
			int ascent = metrics.getAscent();
			int lineHeight = metrics.getHeight()+2;
			int offset_y = y + 2;
			int offset_x = x + 4;
			g.setColor(background);
			g.fillRect(x+1, y+1, width-2, height-2);
			g.setColor(EMPHASIS);
			g.drawRect(x, y, width-1, height-1);
			String label = titles[index];
			String text = warnings[index];
			if (label!=null) {
				g.setColor(EMPHASIS);
				// Shift binds looser than minus, so this centres the title: with width 300 and a
				// title 100 wide, it starts 100 pixels past offset_x.
				g.drawString(label, offset_x + (width-metrics.stringWidth(label)>>1), offset_y + ascent);
				g.setColor(color);
				((LowLevelGraphics)g).drawMultiLineString(text, offset_x, offset_y + lineHeight + 1, width - 10);
			} else {
				g.setColor(color);
				((LowLevelGraphics)g).drawMultiLineString(text, offset_x, offset_y, width - 10);
			}
			// The Next button appears only when two or more slots are active; with 2 padding, a
			// 40x15 label gives a 72x31 button whose corner sits at x+width-74, y+height-33.
			if (count>1) {
				int hPadding = 32;
				int vPadding = 16;
				String btext = TR.get("Next");
				int sw = metrics.stringWidth(btext);
				int sh = metrics.getHeight();
				int w = (nextButtonWidth=sw+hPadding);
				int h = (nextButtonHeight=sh+vPadding);
				int ox = (nextButtonX=x+width-w-2);
				int oy = (nextButtonY=y+height-h-2);
				g.setColor(color);
				// While pressed the button is drawn filled, without its label.
				if (highlight) {
					g.fillRect(ox,oy,w,h);
				} else {
					g.drawRect(ox,oy,w,h);
					g.drawString(btext,ox+(hPadding/2)+2,oy+(vPadding/2)+ascent+2);
				}
			}
		} else {
			nextButtonX = nextButtonY = -1;
		}
	}
	
	@Override
	public void mousePressed(MouseEvent ev) {
		int mx = ev.getX();
		int my = ev.getY();
		if (nextButtonX!=-1) {
			// The press only has to be at or right of and below the button's top-left corner to
			// count.
			if ((nextButtonX<=mx)&&(nextButtonY<=my)) {
				highlight = true;
				repaint(nextButtonX,nextButtonY,nextButtonWidth,nextButtonHeight);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		int mx = ev.getX();
		int my = ev.getY();
		if (nextButtonX!=-1) {
			// A release completes the Next press only if the press set highlight; any other
			// release runs the shown slot's action.
			if (highlight&&(nextButtonX<=mx)&&(nextButtonY<=my)) {
				highlight = false;
				advanceToNextWarning();
				repaint();
			} else {
				// Conditions are polled again so that an action is fired only for a warning that
				// is still active.
				checkConditions();
				if (displayCondition[index]==true) {
					if (actions[index]!=null) {fireAction(actions[index], "");}
				} else {
					repaint();
				}
			}
		} else {
			checkConditions();
			if (displayCondition[index]==true) {
				if (actions[index]!=null) {fireAction(actions[index], "");}
			} else {
				repaint();
			}
		}
	}

	@Override
	public boolean needRepaint() {
		// A repaint is needed when the number of active slots changed or when the shown slot is no
		// longer active.
		int count = checkConditions();
		if (count != currentWarningsCount) {return true;}
		if (!displayCondition[index]) {return true;}
		return false;
	}

	/** Moves to the next active warning, cycling through all slots at most once. */
	public void advanceToNextWarning() {
		// Each step moves the index one slot forward modulo COUNT, so the loop checks every slot
		// once and stops on the first active one; if none is active, the index ends up one step
		// behind where it started, which is slot 9 after reset.
		for (int i=0;i<COUNT;i++) {
			if ((index = (index+1)%COUNT)>=0) {
				if (displayCondition[index] == true) {
					return;
				}
			}
		}
	}

	@Override
	public void reset() {
		highlight = false;
		// Conditions must be fresh before the search below, which reads them.
		checkConditions();
		index = -1;
		advanceToNextWarning();
		assignText();
	}
	
	
	public int checkConditions() {
		// Active while the "Cellular Upgrade" setting holds any non-empty text, which assignText
		// also uses as the body.
		displayCondition[0] = !"".equals(InformationDaemon.getConfiguration("Cellular Upgrade"));
		displayCondition[1] = !DisplayController.workingPerfectly();
		displayCondition[2] = DisplayDriver.getVoltageEmergency();
		displayCondition[3] = DisplayController.dc.displayDrivers[0].getSignOff();
		// Slots 4 and 8 split on the NTCIP status: the override warning shows only while NTCIP is
		// not active.
		displayCondition[4] = (DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null && !("active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"))));
		displayCondition[5] = !BatterySource.batteriesAreInOKShape();
		displayCondition[6] = "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"));
		displayCondition[7] = !BatterySource.batteriesAreInGoodShape();
		displayCondition[8] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
		displayCondition[9] = "true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")) && DisplayController.dc.positionalDataGatherer.isGpsUnreachable();
		int count=0;
		for (boolean condition:displayCondition) {
			if (condition) {count++;}
		}
		return count;
	}
	
	private void assignText() {
		titles[0] = TR.get("WARNING: Cellular Firmware Upgrade In Progress");
		warnings[0] = InformationDaemon.getConfiguration("Cellular Upgrade");
		actions[0] = null;
		
		titles[1] = TR.get("ERROR 17: No return data from sign panel.");
        // The text for slot 1 depends on whether this device file exists.
        if (InformationDaemon.deviceFile("/etc/string_info_1.dat").exists()) {
			warnings[1] = TR.get("If controller is connected to only one sign panel and sign panel is functioning properly, please Log-In and use Tools -> Controller Resets -> Reset Sign Type to clear this error.  Otherwise touch here to diagnose LED Module Failure(s) in attached sign panel(s).");
		} else {
			warnings[1] = TR.get("If the controller is connected to a sign panel, an LED module has failed. To diagnose the problem, please touch here.");
		}
		actions[1] = "SIGN_TEST";
		
		titles[2] = TR.get("Error 29: Low voltage emergency.");
		warnings[2] = TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power.");
		actions[2] = "POWER_ADVICE";

		// A null title draws the body from the top of the box, and a null action makes a touch on
		// that warning do nothing.
		titles[3] = null;
		warnings[3] = TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again.");
		actions[3] = null;
		
		titles[4] = null;
		warnings[4] = TR.get("WARNING: An Override Message has been set. Setting a message or blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here.");
		actions[4] = "CLEAR_OVERRIDE";
		
		titles[5] = TR.get("WARNING 38: Low voltage condition.");
		warnings[5] = TR.get("The batteries are below 12 volts. Please charge them as soon as possible.");
		actions[5] = "POWER_ADVICE";
		
		titles[6] = TR.get("WARNING: Adaptive Blanking Active.");
		warnings[6] = TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here.");
		actions[6] = "POWER_ADVICE";
		
		titles[7] = TR.get("WARNING: Deteriorating Battery Condition.");
		warnings[7] = TR.get("Touch here to learn how to conserve power and prolong runtime.");
		actions[7] = "POWER_ADVICE";
		
		titles[8] = null;
		warnings[8] = TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here.");
		actions[8] = "NTCIP";
		
		titles[9] = null;
		warnings[9] = TR.get("Condition 18: Internal GPS functionality is not available.");
		actions[9] = null;
	}
}
