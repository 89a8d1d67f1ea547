package com.seltanex.rstdisplay;

/**
 * The message editor of the LCD: holds the pages of the message being made (LINES lines of text
 * each, as wide as the sign panel has character cells) and edits one of them on the LCD inside a
 * frame drawn with the editor's character set.
 *
 * Keypad: up and down step the character under the cursor, select moves to the next cell and past
 * the last one ends the page, back moves to the previous cell and before the first one ends the
 * page, home abandons the message. A keyboard types characters directly. Callers hold the
 * interface's lock, as its key handlers do.
 */
public class MessageManager implements KeyboardHandler
{
	public static final int PAGES = 4;
	public static final int LINES = 3;
	private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,-!?/:'&#";
	/** Glyph slots of LCDDriver's editor character set. */
	private static final char LEFT_EDGE = 1, RIGHT_EDGE = 2, TOP_EDGE = 4;
	private static final int DEFAULT_DISPLAY_TIME = 2000;

	private final RSTSLTInterface ui;
	private final int columns;
	private final char[][][] pages;
	private String title;
	private int displayTime = DEFAULT_DISPLAY_TIME;
	private volatile boolean active = false;
	private int page, line, column;
	/** LCD row and column of the text area's first cell. */
	private int top = 1, left = 1;

	public MessageManager(RSTSLTInterface ui)
	{
		this.ui = ui;
		// character cells of 5 pixels plus a pixel of spacing, within the LCD's 20 columns
		columns = Math.max(1, Math.min(15, RSTSLTInterface.boardWidth / 6));
		pages = new char[PAGES][LINES][columns];
		clearPageData();
	}

	public boolean isActive()
	{
		return active;
	}

	/** Switches the editor on (drawing the page and cursor) or off. */
	public void messageMode(boolean on)
	{
		if (on)
		{
			active = true;
			for (int l = 0; l < LINES; l++)
			{
				ui.drawMessageString(top + l, left, new String(pages[page][l]), false);
			}
			ui.updateLocation(top + line, left + column);
			ui.cursorBlink(true);
		}
		else if (active)
		{
			active = false;
			ui.cursorBlink(false);
		}
	}

	public void setCurrentPage(int p)
	{
		page = Math.max(0, Math.min(PAGES - 1, p));
		line = 0;
		column = 0;
	}

	/** Clears the LCD and draws the frame whose top left corner is at row, col. */
	public void drawBorder(int row, int col)
	{
		top = row + 1;
		left = col + 1;
		ui.drawMessageString(0, 0, "", true);
		ui.drawMessageString(row, left, new String(new char[columns]).replace('\0', TOP_EDGE), false);
		ui.drawMessageString(row, 18, "P" + (page + 1), false);
		for (int l = 0; l < LINES; l++)
		{
			ui.drawMessageChar(top + l, col, LEFT_EDGE);
			ui.drawMessageChar(top + l, left + columns, RIGHT_EDGE);
		}
	}

	public void handleButtonInput(int which)
	{
		switch (which)
		{
		case RSTSLTInterface.UP:
			step(1);
			break;
		case RSTSLTInterface.DOWN:
			step(-1);
			break;
		case RSTSLTInterface.SELECT:
			forward();
			break;
		case RSTSLTInterface.BACK:
			if (line == 0 && column == 0)
			{
				finishPage();
			}
			else
			{
				backward();
			}
			break;
		case RSTSLTInterface.HOME:
			active = false;
			ui.cursorBlink(false);
			ui.cancelMessage();
			break;
		default:
			break;
		}
	}

	private void step(int d)
	{
		int i = Math.max(0, CHARS.indexOf(pages[page][line][column]));
		put(CHARS.charAt((i + d + CHARS.length()) % CHARS.length()));
	}

	private void put(char c)
	{
		pages[page][line][column] = c;
		ui.drawMessageChar(top + line, left + column, c);
		ui.updateLocation(top + line, left + column);
	}

	private void forward()
	{
		if (++column == columns)
		{
			column = 0;
			if (++line == LINES)
			{
				line = LINES - 1;
				column = columns - 1;
				finishPage();
				return;
			}
		}
		ui.updateLocation(top + line, left + column);
	}

	private void backward()
	{
		if (column > 0)
		{
			column--;
		}
		else if (line > 0)
		{
			line--;
			column = columns - 1;
		}
		ui.updateLocation(top + line, left + column);
	}

	private void finishPage()
	{
		active = false;
		ui.cursorBlink(false);
		ui.pageComplete();
	}

	@Override
	public void handleChar(char c)
	{
		if (active)
		{
			put(Character.toUpperCase(c));
			forward();
		}
	}

	@Override
	public void handleSpace()
	{
		handleChar(' ');
	}

	@Override
	public void handleArrow(int which)
	{
		if (!active)
		{
			return;
		}
		if (which == 79)
		{
			forward();
		}
		else if (which == 80)
		{
			backward();
		}
		else if (which == 81 || which == 82)
		{
			line = which == 81 ? Math.min(LINES - 1, line + 1) : Math.max(0, line - 1);
			ui.updateLocation(top + line, left + column);
		}
	}

	@Override
	public void handleBackspace()
	{
		if (active && (line > 0 || column > 0))
		{
			backward();
			put(' ');
		}
	}

	@Override
	public void handleEnter()
	{
		if (!active)
		{
			return;
		}
		if (line == LINES - 1)
		{
			finishPage();
		}
		else
		{
			line++;
			column = 0;
			ui.updateLocation(top + line, left + column);
		}
	}

	@Override
	public void handleEscape()
	{
		if (active)
		{
			finishPage();
		}
	}

	public int getNumPages()
	{
		return PAGES;
	}

	/** Page i as the lines of an SfmString: each line without trailing spaces, ended by '\n'. */
	public String getPage(int i)
	{
		StringBuilder sb = new StringBuilder();
		for (char[] l : pages[i])
		{
			sb.append(new String(l).replaceAll("\\s+$", "")).append('\n');
		}
		return sb.toString();
	}

	/** Puts text (lines separated by '\n') on page i, cut to the page's size. */
	public void setPage(int i, String text)
	{
		String[] lines = text.split("\n");
		for (int l = 0; l < LINES; l++)
		{
			String s = l < lines.length ? lines[l].toUpperCase() : "";
			for (int c = 0; c < columns; c++)
			{
				pages[i][l][c] = c < s.length() ? s.charAt(c) : ' ';
			}
		}
	}

	public void clearPageData()
	{
		for (char[][] p : pages)
		{
			for (char[] l : p)
			{
				java.util.Arrays.fill(l, ' ');
			}
		}
	}

	/** Forgets the message: its pages, title and display time. */
	public void reset()
	{
		clearPageData();
		title = null;
		displayTime = DEFAULT_DISPLAY_TIME;
		page = line = column = 0;
		active = false;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/** Display time of each page, in ms. */
	public int getDisplayTime()
	{
		return displayTime;
	}

	public void setDisplayTime(int ms)
	{
		displayTime = ms;
	}
}
