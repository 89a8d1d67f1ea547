package com.seltanex.menugui;

import com.seltanex.controlconsole.Backlight;
import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.controlconsole.MenuPane;
import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SchedulerProcess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Root of the menu tree: holds the current page, forwards painting and mouse input to it, and
 * blanks the screen after an idle timeout. Every child is expected to be a MenuNodePage.
 */
public class MenuNodeRoot extends MenuNode {
	
	private static final String LOG_ID = "MENU_ROOT";
	private MenuNodePage currentPage;
	private final TimeOut shortBlankTimer, longBlankTimer;
	private TimeOut blankTimer;
	private volatile boolean screenOff = false;
	private volatile boolean blankAcceptable = true;
	private volatile boolean redrawOnRefresh = false;
	public MenuPane widget;
	public boolean splashed = false;


	/**
	 * A one-shot idle timer. The inactive flag records whether its process is currently with the
	 * scheduler, so setActive knows whether to add, reset or remove it.
	 */
	private class TimeOut implements Runnable {
		private final SchedulerProcess schedulerProcess;
		public volatile boolean inactive = true;
		public TimeOut(int delay) {
			schedulerProcess = new SchedulerProcess(delay,0,false,this,"Menu Timeout ("+delay+")");
		}
		public void run() {
			if (ControlConsole.getAutoLogoutEnabled()) {
				blankScreen(true);
				ControlConsole.autoLogout();
			}
			// Set after firing so the next setActive(true) adds the process again instead of
			// resetting one that is no longer scheduled.
			inactive = true;
		}
		public void setActive(boolean activate) {
			synchronized (this) {
				if (inactive) {
					if (activate) {
						DisplayController.processScheduler.addProcess(schedulerProcess);
					}
				} else {
					if (activate) {
						DisplayController.processScheduler.resetProcess(schedulerProcess);
					} else {
						DisplayController.processScheduler.removeProcess(schedulerProcess);
					}
				}
				// A deactivate call while already inactive does nothing.
				inactive = !activate;
			}
		}
	}

	/**
	 * Black, always-on-top frame covering the screen while it is blanked. Its MouseListener
	 * methods forward to the root so a touch can wake the screen.
	 */
	private class BlankFrame extends JFrame implements MouseListener {
		private JPanel panel;
		public BlankFrame() {
			this.setAlwaysOnTop(true);
			panel = new JPanel() {
				public Dimension getPreferredSize() {return ControlConsole.screenDimension;}
			};
			panel.setBackground(Color.BLACK);
			panel.addMouseListener(this);
			this.add(panel);
			this.pack();
			setVisible(false);
		}
		/**
		 * Paints synchronously, and only while the frame is shown.
		 */
		@Override public void repaint(int x, int y, int width, int height) {
			if (isVisible()) {
				panel.paintImmediately(x,y,width,height);
			}
		}
		@Override public void mouseExited(MouseEvent ev) {MenuNodeRoot.this.mouseExited(ev);}
		@Override public void mouseEntered(MouseEvent ev) {MenuNodeRoot.this.mouseEntered(ev);}
		@Override public void mouseReleased(MouseEvent ev) {MenuNodeRoot.this.mouseReleased(ev);}
		@Override public void mousePressed(MouseEvent ev) {MenuNodeRoot.this.mousePressed(ev);}
		@Override public void mouseClicked(MouseEvent ev) {MenuNodeRoot.this.mouseClicked(ev);}
	}
	
	private BlankFrame blankFrame = null;

	/**
	 * Creates the root of a menu tree, with its short and long
	 * screen blanking timers.
	 */
	public MenuNodeRoot() {
		super("",null,-1,null,null);
		shortBlankTimer = new TimeOut(40000);
		// 10*60000 is 600000, fifteen times the short timer's 40000.
		longBlankTimer = new TimeOut(10*60000);
		blankTimer = longBlankTimer;
		// The frame is built on the event thread, so blankFrame can still be null for a while;
		// every use checks for that.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				blankFrame = new BlankFrame();
			}
		});
        if (SolartechVsAgile.solartech) {
            EasyIcon.getIcon("images/sunrise_splash_320x240.png");
        } else {
            EasyIcon.getIcon("images/agile_splashscreen.png");
        }
	}
	
	/**
	 * Stores the given MenuPane as the GUI element representing
	 * this tree. The MenuPane and children will be drawn by this
	 * node. Additionally, this method asks each page to reference
	 * the existing keyboard widget if it has a keyboard widget.
	 * @param pane must be non-null
	 */
	public final void setWidget(MenuPane pane) {
		widget = pane;
		// each page also gets a reference to the keyboard
		for (MenuNode child : children) {
			// Throws ClassCastException if any child is not a MenuNodePage.
			MenuNodePage page = (MenuNodePage)child;
			MenuNodeKeyboard kbd = page.getKeyboard();
			if (kbd != null) {
				kbd.setKeyboard(pane.getKeyboard());
				MenuNodeInput inpt = page.getInput();
				if (inpt != null) {
					page.keyboard = kbd;
					page.input = inpt;
				}
			}
		}
		((MenuNodePage)children.get(0)).gesturesEnabled=false;
	}

	/**
	 * Called by the child MenuNodeButton instances
	 * and others when they have been activated. This
	 * is how a page can turn to another.
	 * @param action must be one of:
	 * <ul><li> :&lt;tag id&gt;
	 * <li> NEXT
	 * <li> BACK
	 * </ul> 
	 */
	public void fireAction(String action, String param) {
		// ":{id}" means "goto page".
		if (action.startsWith(":")) {
			goToPage(action.substring(1));
		} else if ("NEXT".equals(action)) {
			nextPage();
		} else if ("BACK".equals(action)) {
			previousPage();
		} else {
			// Any other action goes to the widget, so setWidget must have been called first.
			widget.fireAction(action, param);
		}
	}
	
	public boolean currentPageIsSplash() {
		return ((currentPage != null) && ("SPLASH".equals(((MenuNodePage)currentPage).id)));
	}


	/** Goes to the next page (specified by the current page). */
	public final void nextPage() {
		// If the current page has no next id, goToPage(null) stops the current page and leaves it
		// current without restarting it.
		goToPage(currentPage.next);
	}

	/** Goes to the previous page (specified by the current page). */
	public final void previousPage() {
		goToPage(currentPage.previous);
	}

	/**
	 * Goes to the specified page.
	 * 
	 * Resets the page's components and sets it to be the currently displayed one.
	 * 
	 * @param targetID
	 *            The id of the target page.
	 */
	public final void goToPage(String targetID) {
		if (currentPage != null)
			currentPage.stopDisplay();
		// The long timer is restarted even when no page matches targetID.
		blankTimer = longBlankTimer;
		shortBlankTimer.setActive(false);
		blankTimer.setActive(true);
		// With a null or unknown id the old page stays current but stopped, and nothing is
		// repainted.
		if (targetID != null) {
			for (MenuNode child : children) {
				if (targetID.equals(child.id)) {
					currentPage = (MenuNodePage) child;
					currentPage.reset();
					currentPage.startDisplay();
					repaint();
					return;
				}
			}
		}
	}
	
	
	/** Goes to the given page, from the list of pages in the menu. 
	 * @throws IndexOutOfBoundsException parameter is out of the list of pages. */
	public void setCurrentPage(int index) {
		Log.info(LOG_ID, "setCurrentPage(%d)", index);
		if (currentPage != null) {
			currentPage.stopDisplay();
		}
		currentPage = (MenuNodePage)children.get(index);
		currentPage.reset();
		currentPage.startDisplay();
		// Page 0 uses the short timer and every other page the long one. The unused timer is
		// stopped first so only one runs.
		if (index==0) {
			blankTimer = shortBlankTimer;
			longBlankTimer.setActive(false);
		} else {
			blankTimer = longBlankTimer;
			shortBlankTimer.setActive(false);
		}
		blankTimer.setActive(true);
	}

	
    /** Call this before setCurrentPage to guarantee that the correct page
     *  will be set for when that page is returned to.  This also will not 
     *  activate the display.
     *  */
     public void setPageForReturn(String targetID) {
         if (currentPage != null)
             currentPage.stopDisplay();
         if (targetID != null) {
             // Unlike goToPage, the last matching child wins if ids repeat. The page is neither
             // reset nor started.
             for (MenuNode child : children) {
                 if (targetID.equals(child.id)) {
                     currentPage = (MenuNodePage) child;
                 }
             }
         }
     }

	/** Sets the input text of the current page. */
	public void setInputText(String text) {
		currentPage.setInputText(text);
	}

	/** Gets the input text of the current page. */
	public String getInputText() {
		return currentPage.getInputText();
	}


	@Override
	public void repaint() {
		// Needs the widget and the size from layOut. The blank frame is painted too, but only
		// draws while visible.
		widget.paintImmediately(0, 0, width, height);
		if (blankFrame != null) {
			blankFrame.repaint(0,0,width,height);
		}
	}

	@Override
	public void repaint(int x, int y, int width, int height) {
		widget.paintImmediately(x, y, width, height);
		if (blankFrame != null) {
			blankFrame.repaint(x,y,width,height);
		}
	}

	@Override
	public void reset() {
		currentPage.reset();
	}

	@Override
	public void startDisplay() {
		currentPage.startDisplay();
	}
	
	@Override
	public void stopDisplay() {
		currentPage.stopDisplay();
	}

	/** Defers straight to the current page. */
	public void layOut(int width, int height, Map<String, String> config) {
		this.width = width;
		this.height = height;
		currentPage.layOut(0, 0, width, height, 0, 0, config);
	}

	private boolean consumeNextRelease = false;
	@Override
	public void mousePressed(MouseEvent ev) {
		// Any press restarts the idle countdown.
		blankTimer.setActive(true);
		if (screenOff) {
			blankScreen(false);
			ev.consume();
			// A press that wakes the screen does nothing else. Its matching release is swallowed
			// so the page never sees half a click.
			consumeNextRelease = true;
		} else {
			currentPage.mousePressed(ev);
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		if (consumeNextRelease) {
			ev.consume();
			consumeNextRelease = false;
		} else if (!redrawOnRefresh) {
			currentPage.mouseReleased(ev);
		}
	}
	@Override
	public void mouseClicked(MouseEvent ev) {
		if (!redrawOnRefresh) {
			currentPage.mouseClicked(ev);
		}
	}

	@Override
	public void mouseEntered(MouseEvent ev) {
		if (!redrawOnRefresh) {
			currentPage.mouseEntered(ev);
		}
	}

	@Override
	public void mouseExited(MouseEvent ev) {
		if (!redrawOnRefresh) {
			currentPage.mouseExited(ev);
		}
	}

	@Override
	public void mouseDragged(MouseEvent ev) {
		if (!redrawOnRefresh) {
			currentPage.mouseDragged(ev);
		}
	}



	/** Defers straight to the current page. */
	@Override
	public void paint(Graphics g, Map<String, String> config) {
		currentPage.paint(g, config);
	}

	/** Stops the screen blanking timer. */
	public void stopTimer() {
		blankTimer.setActive(false);
	}

    public void splash() {
        splashed = true;
        widget.paintImmediately(x,y,width,height);
        redrawOnRefresh = true;
    }

	/** Toggle screen turn off after idle time out */
	private void blankScreen(final boolean turnOff) {
		// When waking, repaint at once, before the frame is hidden on the event thread.
		if (screenOff && !turnOff) {
			repaint();
		}
		if (blankAcceptable) {
			// screenOff changes right away so the next press sees it. The frame and backlight
			// change later on the event thread.
			screenOff = turnOff;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (blankFrame != null) {
						blankFrame.setVisible(turnOff);
						repaint();
					}
					Backlight.on(!turnOff);
				}
			});
		} else {
			// When blanking is not acceptable, any call wakes the screen, even a timeout.
			screenOff = false;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (blankFrame != null) {
						blankFrame.setVisible(false);
						repaint();
					}
					Backlight.on(true);
				}
			});
		}
	}	
}
