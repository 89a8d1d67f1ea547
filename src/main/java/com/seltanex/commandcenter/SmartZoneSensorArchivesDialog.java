/*
 * Lets the user pick dated sensor archives from a list, downloads the chosen gzip files over HTTP
 * and saves them either as one combined CSV or as a zip holding one CSV per archive. The
 * constructor sorts the list and builds the non-modal dialog, and show() displays it near the
 * mouse pointer. The Fetch button asks for an output file on the event thread, then starts a
 * thread running fetchArchives, which posts progress to the bar through invokeLater, gunzips each
 * download with unzip, writes the result and disposes the dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.smartzone.SmartZone;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class SmartZoneSensorArchivesDialog
{
	private static final String HELP_TEXT  = "Please select all of the dates on the list for which you wish to download the sensor archives.";
	private static final String LOG_ID = "SmartZoneSensorArchivesDialog";

	// The list of archives that can be selected.
	private final ArrayList<ArchivedSensorMetadata> archives;

	// GUI elements
	private JDialog dialog;
	JList<ArchivedSensorMetadata> list;
	ListCellRenderer<ArchivedSensorMetadata> cellRenderer = null;
	private JProgressBar progressBar;
	private JRadioButton combineFiles;
	private JRadioButton zipFiles;




	public SmartZoneSensorArchivesDialog(ArrayList<ArchivedSensorMetadata> archives)
	{
		if (archives == null)
			throw new IllegalArgumentException("archives may not be null.");

		// Sorts the caller's list in place, newest startDate first, which is also the order the
		// list shows.
		Collections.sort(archives, (a,b)-> Long.compare(b.startDate, a.startDate));

		this.archives = archives;

		createGUI();
	}



	// Create all the parts of the GUI.
	private void createGUI ()
	{
		dialog = new JDialog((Dialog) null, TR.get("Sensor Archives"), false);

		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		JTextArea info = new JTextArea(HELP_TEXT);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.BLACK),
			BorderFactory.createEmptyBorder(4, 8, 4, 8)
		));
		info.setMargin(new Insets(4, 8, 4, 8));

		pane.add(info);

		// The JList gets an array copy of the archives taken here, not a live view of the
		// ArrayList.
		list = new JList<>(archives.toArray(new ArchivedSensorMetadata[archives.size()]));
		JScrollPane sp = new JScrollPane(list);
		// The oversized preferred size lets the scroll pane claim the spare room in the vertical
		// box.
		sp.setPreferredSize(new Dimension(10000,10000));
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		list.setCellRenderer(new MyCellRenderer());
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		pane.add(sp);

		Box line = Box.createHorizontalBox();
		pane.add(line);
		ButtonGroup bg = new ButtonGroup();

		line.add(Box.createHorizontalStrut(2));
		JRadioButton radio = combineFiles = new JRadioButton(TR.get("Combine CSV Files"));
		bg.add(radio);
		line.add(radio);
		radio.setSelected(true);

		line.add(Box.createHorizontalGlue());

		radio = zipFiles = new JRadioButton(TR.get("Download in Zip File"));
		bg.add(radio);
		line.add(radio);
		line.add(Box.createHorizontalStrut(2));

		line = Box.createHorizontalBox();
		pane.add(line);

		JButton button = new JButton(TR.get("Cancel"));
		line.add(button);
		button.addActionListener(e-> dialog.dispose());

		line.add(Box.createHorizontalGlue());
		button = new JButton(TR.get("Fetch Archives"));
		line.add(button);
		button.addActionListener(e-> fetchArchivesButton());

		progressBar = new JProgressBar();
		progressBar.setBorder(BorderFactory.createBevelBorder(2));

		pane.add(progressBar);

		list.addListSelectionListener(e-> {
			// Selecting more than 64 archives forces zip output and disables the combine choice;
			// going back to 64 or fewer re-enables it but keeps whichever mode is selected.
			if (list.getSelectedIndices().length > 64)
			{
				zipFiles.setSelected(true);
				combineFiles.setEnabled(false);
			}
			else
				combineFiles.setEnabled(true);
		});

		dialog.setSize(320,720);
	}



	private void fetchArchivesButton ()
	{
		JFileChooser chooser = new JFileChooser();
		// Read on the event thread before the file dialog opens, so the worker gets the mode
		// chosen at click time.
		final boolean combine = combineFiles.isSelected();

		chooser.setApproveButtonText(TR.get("Save"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);

		if (combine)
			chooser.setSelectedFile(new File("archives.csv"));
		else
			chooser.setSelectedFile(new File("archives.zip"));

		// Starts in the last directory saved under this preference key, or in the working
		// directory the first time.
		chooser.setCurrentDirectory(new File(SmartZone.preferences.get("SmartZone Archive Directory", ".")));

		if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION)
			return;

		SmartZone.preferences.put("SmartZone Archive Directory", chooser.getCurrentDirectory().getAbsolutePath());
		final File output_file = chooser.getSelectedFile();

		System.out.println("Launching the fetchArchives method");
		// Downloads run off the event thread so the dialog keeps repainting; this method returns
		// before they finish.
		new Thread(()-> fetchArchives(combine, output_file)).start();
		System.out.println("It should be done now.");
	}



	private void fetchArchives (boolean combine, File output_file)
	{
		List<ArchivedSensorMetadata> selection = list.getSelectedValuesList();
		// The sum of compressed sizes in bytes becomes the bar's maximum, matching the byte counts
		// added in the read loop below.
		final int total_size = selection.stream().mapToInt(a->a.compressedSize).sum();

		SwingUtilities.invokeLater(()-> {
			progressBar.setMinimum(0);
			progressBar.setMaximum(total_size);
			progressBar.setValue(0);
			// Indeterminate until the first chunk arrives; the read loop then switches it to a
			// determinate value.
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(false);
		});

		// One slot per selected archive, in selection order; a failed download leaves its slot
		// null.
		byte[][] archives = new byte[selection.size()][];
		int downloaded_size = 0;
		int index = 0;
		boolean error_encountered = false;

		for (ArchivedSensorMetadata m : selection)
		{
			int slot = index++;
			// Reads exactly compressedSize bytes, looping because read may return fewer than
			// asked; a stream that ends early throws IOException and that archive is dropped.
			try (var in = new URL(m.b2URL).openStream())
			{
				var buffer = new byte[m.compressedSize];
				int count = 0;

				while (count < m.compressedSize)
				{
					int ret = in.read(buffer, count, m.compressedSize-count);

					if (ret < 0)
						throw new IOException("Connection closed.");

					count += ret;
					downloaded_size += ret;
					// Copied to a local so the lambda captures this chunk's running total rather
					// than the changing counter.
					int progress = downloaded_size;
					SwingUtilities.invokeLater(()-> {
						if (progressBar.isIndeterminate())
							progressBar.setIndeterminate(false);
						progressBar.setValue(progress);
					});
				}

				archives[slot] = buffer;
			}
			catch (IOException ex)
			{
				// Only IOException sets the flag and shows the message; any other failure is just
				// logged and the loop moves on to the next archive.
				error_encountered = true;
				Log.error(LOG_ID, ex);
				SmartZone.info("An error was encountered while trying to download the sensor archives. This probably means that you have a firewall which did not permit direct download. SmartZone will attempt to use indirect downloading to retrieve the data.");
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}

		if (error_encountered)
		{
			MsgGetRemoteFile msg = new MsgGetRemoteFile();

			for (ArchivedSensorMetadata m : selection)
			{
			}
		}

		// The output file is written whatever happened during the downloads.
		try (FileOutputStream out = new FileOutputStream(output_file))
		{
			if (combine)
			{
				boolean first = true;

				for (byte[] archive : archives)
				{
					byte[] uncompressed = unzip(archive);
					int pos = 0;

					// skip the header line of every file after the first
					if (!first)
					{
						// Advances pos one past the first newline: for the text
						// "time,value\n1,2\n" pos stops at 11. With no newline pos reaches the
						// end, and nothing of that file is written.
						for (int i=0; i<uncompressed.length && uncompressed[pos++] != '\n'; i++);
					}

					first = false;

					out.write(uncompressed, pos, uncompressed.length-pos);
				}
			}
			else
			{
				try (ZipOutputStream zos = new ZipOutputStream(out))
				{
					for (int i=0; i<selection.size(); i++)
					{
						ArchivedSensorMetadata metadata = selection.get(i);
						byte[] data = archives[i];
						long t = selection.get(i).startDate;
						// Entry name is the sensor name followed by the start date as four-digit
						// year, two-digit month and unpadded day of month.
						String name = String.format("%s %tY-%tm-%te.csv",metadata.sensorName, t, t, t);
						ZipEntry entry = new ZipEntry(name);
						// Stamps the entry with the archive's start time rather than the time of
						// saving.
						entry.setTime(metadata.startDate);
						zos.putNextEntry(entry);
						// Entries hold the gunzipped CSV text, as the combine path does.
						zos.write(unzip(data));
						zos.closeEntry();
					}
				}
				catch (Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
					CommandCenter.alert("Unable to save archives: " + ex.getLocalizedMessage());
				}
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
			CommandCenter.alert("Unable to save archives: " + ex.getLocalizedMessage());
		}

		// Reached after success and after logged failures alike, so the dialog closes once the
		// worker ends.
		dialog.dispose();
	}



	/**
	 * Gunzips a whole buffer in memory, reading 1024-byte chunks until read reports no more data;
	 * on any failure it logs and returns null.
	 */
	private byte[] unzip (byte[] compressed)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(compressed.length);
			ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
			GZIPInputStream in = new GZIPInputStream(bais);
			byte[] buffer = new byte[1024];
			int count = 0;
			int ret = 0;

			while ((ret = in.read(buffer)) > 0)
				baos.write(buffer, 0, ret);

			return baos.toByteArray();
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		return null;
	}



	/**
	 * One label reused for every row: each call resets its text and background and returns itself.
	 */
	private static class MyCellRenderer extends JLabel implements ListCellRenderer<ArchivedSensorMetadata>
	{
		private static final long serialVersionUID = 1L;
		private static final Color BG_SELECTED = new Color(208,240,255);
		private static final Color BG_UNSELECTED = new Color(255,255,255);

		public MyCellRenderer()
		{
			setOpaque(true);
		}



		@Override
		public Component getListCellRendererComponent(JList<? extends ArchivedSensorMetadata> list, ArchivedSensorMetadata value, int index, boolean isSelected, boolean cellHasFocus)
		{
			long t = value.startDate;
			// Full weekday name; six-letter names get six trailing spaces, seven-letter names four
			// and eight-letter names two, while other lengths are left unpadded.
			String dayname = String.format("%tA",t);
			if (dayname.length() == 8)
				dayname += "  ";
			if (dayname.length() == 7)
				dayname += "    ";
			if (dayname.length() == 6)
				dayname += "      ";
			setText(String.format("%s %tB %te, %tY", dayname, t, t, t));
			setBackground(isSelected ? BG_SELECTED : BG_UNSELECTED);
			return this;
		}
	}



	public void show ()
	{
		dialog.setVisible(true);

		// Centres the dialog on the mouse pointer, clamped at zero: with the pointer at 100,200
		// and the 320x720 size, both coordinates clamp to 0.
		Point p = MouseInfo.getPointerInfo().getLocation();
		Dimension d = dialog.getSize();

		p.y = Math.max(0, p.y-d.height/2);
		p.x = Math.max(0, p.x-d.width/2);

		dialog.setLocation(p);
	}
}
