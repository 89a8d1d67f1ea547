package com.seltanex.commandcenter;

import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The display settings of radar speed trailers: the trailers show the speed the radar measures,
 * or a message. Apply queues the display on the selected trailers through the page (setUI) that
 * is shown now.
 */
public class RadarSpeedTrailerControlInterface extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The data source whose value is the speed the radar measures. */
	public static final String RADAR_SOURCE = "Radar";

	final JRadioButton speedButton = new JRadioButton(TR.get("Show the Measured Speed"), true);
	final JRadioButton messageButton = new JRadioButton(TR.get("Show a Message"));
	final JTextField messageText = new JTextField(16);
	final JButton applyButton = new JButton(TR.get("Apply to Selected Units"));
	private final JLabel selection = new JLabel();

	private UnitManagerUI ui;
	private PowerUnitRadarSpeedTrailer[] units = PowerUnitRadarSpeedTrailer.NULL_ARRAY;

	public RadarSpeedTrailerControlInterface()
	{
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		JLabel title = new JLabel(TR.get("Display Settings"));
		title.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
		ButtonGroup group = new ButtonGroup();
		group.add(speedButton);
		group.add(messageButton);
		messageText.setMaximumSize(new Dimension(1000, messageText.getPreferredSize().height));
		for (Component c : new Component[] { title, speedButton, messageButton, messageText, selection, applyButton })
		{
			((javax.swing.JComponent)c).setAlignmentX(LEFT_ALIGNMENT);
			add(c);
		}
		add(Box.createVerticalGlue());
		speedButton.addActionListener(e -> update());
		messageButton.addActionListener(e -> update());
		applyButton.addActionListener(e -> apply());
		update();
	}

	/** The page whose selected units Apply acts on. */
	public void setUI(UnitManagerUI ui)
	{
		this.ui = ui;
		update();
	}

	/** The trailers selected on the page, and whether that page is shown. */
	public void setUnits(PowerUnitRadarSpeedTrailer[] units, boolean pageIsActiveTab)
	{
		this.units = units;
		update();
	}

	private void update()
	{
		messageText.setEnabled(messageButton.isSelected());
		selection.setText(String.format(TR.get("%d units selected"), units.length));
		applyButton.setEnabled(ui != null && units.length > 0);
	}

	/** What the trailers are to show. */
	private SequenceBuffer getDisplay()
	{
		boolean speed = speedButton.isSelected();
		String text = speed ? DataSourcesListModel.placeholder(RADAR_SOURCE) : messageText.getText().trim();
		SequenceBuffer s = new SequenceBuffer(speed ? TR.get("Radar Speed") : text);
		s.addStage(new Message(speed ? new DynamicString(text) : new StaticString(text), "", 2000));
		return s;
	}

	private void apply()
	{
		if (messageButton.isSelected() && messageText.getText().trim().isEmpty())
		{
			CommandCenter.alert(TR.get("Please enter the message to show."));
			return;
		}
		ui.queueDisplayAction(getDisplay());
	}
}
