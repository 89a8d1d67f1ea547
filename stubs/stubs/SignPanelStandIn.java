package stubs;

import com.seltanex.display.SignPanel;
import com.seltanex.render.DisplayFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * STAND-IN for the LED sign panel that a sign unit drives over its sign link (a device that
 * can't be had here). It takes the frames the display driver sends and keeps the last one; with
 * a display it also shows it in a window, and with the setting seltanex.signPanel.dump (a file)
 * it appends each frame that differs from the one before to that file as text ('#' lit, '.' dark).
 *
 * Its kind and size come from settings: seltanex.signPanel.type (fullmatrix, charcell, rst or
 * slt; default fullmatrix), seltanex.signPanel.width and .height (default 56 x 30 pixels);
 * modules are 8 x 10 pixels. It finds no failed pixels.
 */
public class SignPanelStandIn implements SignPanel
{
	private static final Map<Integer, SignPanelStandIn> panels = new ConcurrentHashMap<>();

	private final int index;
	private final int width, height;
	private final String type;
	private final String dumpFile;
	private int[][] frame;
	private int intensity;
	private int frameCount;
	private JPanel window;

	public SignPanelStandIn(int index)
	{
		this(index, Integer.getInteger("seltanex.signPanel.width", 56), Integer.getInteger("seltanex.signPanel.height", 30),
			System.getProperty("seltanex.signPanel.type", TYPE_FULL_MATRIX), !GraphicsEnvironment.isHeadless());
	}

	public SignPanelStandIn(int index, int width, int height, String type, boolean showWindow)
	{
		this.index = index;
		this.width = width;
		this.height = height;
		this.type = type;
		this.frame = new int[height][width];
		this.dumpFile = System.getProperty("seltanex.signPanel.dump");
		panels.put(index, this);
		if (showWindow)
		{
			SwingUtilities.invokeLater(this::openWindow);
		}
	}

	private void openWindow()
	{
		window = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, getWidth(), getHeight());
				int[][] f = getFrame();
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int v = f[y][x] * intensity / 255;
						g.setColor(new Color(v, v * 3 / 4, 0));
						g.fillOval(x * 8 + 1, y * 8 + 1, 6, 6);
					}
				}
			}
		};
		window.setPreferredSize(new Dimension(width * 8, height * 8));
		JFrame f = new JFrame("Sign panel " + index + " (stand-in)");
		f.getContentPane().add(window);
		f.pack();
		f.setVisible(true);
	}

	/** The stand-in panel last made with this index, or null. */
	public static SignPanelStandIn get(int index)
	{
		return panels.get(index);
	}

	/** The frame shown now, [row][column], intensities 0 to 255. */
	public synchronized int[][] getFrame()
	{
		int[][] copy = new int[height][];
		for (int y = 0; y < height; y++)
		{
			copy[y] = frame[y].clone();
		}
		return copy;
	}

	/** How many frames have been drawn. */
	public synchronized int getFrameCount()
	{
		return frameCount;
	}

	/** The frame shown now as text: one line per row, '#' lit, '.' dark. */
	public String getText()
	{
		StringBuilder b = new StringBuilder();
		for (int[] row : getFrame())
		{
			for (int v : row)
			{
				b.append(v > 0 ? '#' : '.');
			}
			b.append('\n');
		}
		return b.toString();
	}

	@Override
	public void draw(int[][] buf, int intensity)
	{
		boolean changed = frameCount == 0;
		synchronized (this)
		{
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					int v = y < buf.length && x < buf[y].length ? buf[y][x] : 0;
					changed |= frame[y][x] != v;
					frame[y][x] = v;
				}
			}
			this.intensity = intensity;
			frameCount++;
			notifyAll();
		}
		if (dumpFile != null && changed)
		{
			try (Writer out = new FileWriter(new File(dumpFile), true))
			{
				out.write("frame " + frameCount + " of panel " + index + ":\n" + getText());
			}
			catch (IOException ex)
			{
				System.out.println("SignPanelStandIn: cannot write " + dumpFile + ": " + ex);
			}
		}
		if (window != null)
		{
			window.repaint();
		}
	}

	@Override
	public void draw(DisplayFrame f, int intensity)
	{
		draw(f.toIntensityArray(), intensity);
	}

	@Override
	public int getDrawTime()
	{
		return 10;
	}

	@Override
	public void setLedColor(int red, int green, int blue)
	{
	}

	@Override
	public int boardWidth()
	{
		return width;
	}

	@Override
	public int boardHeight()
	{
		return height;
	}

	@Override
	public void selectPanel(boolean select)
	{
	}

	@Override
	public String getSignType()
	{
		return type;
	}

	@Override
	public int getModuleWidth()
	{
		return 8;
	}

	@Override
	public int getModuleHeight()
	{
		return 10;
	}

	@Override
	public int[][] getFailedPixels()
	{
		return new int[0][];
	}
}
