/*
 * Map-page panel for one traffic service sensor. It asks the control channel for the available
 * service providers and shows a spinner until setProviderList delivers them. The user then picks
 * one from a combo box, or the panel picks it itself when only one exists.
 * TrafficServiceProviderFactory builds the chosen provider class, whose GUI replaces the selector
 * inside guiPanel, and most queries (route polyline, position, highlight color, map component) are
 * forwarded to it. A second constructor rebuilds the panel from a saved
 * TrafficServiceSensorPayload, and toMessage produces that payload again.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.batik.transcoder.TranscoderException;
import org.jxmapviewer.viewer.GeoPosition;

public class TrafficServiceComponent extends JComponent
{
	private static final long serialVersionUID = 1L;

	private static String LOG_ID = "TrafficServiceComponent";

	private SmartZoneMapPage mapPage;

	private JLabel mainLabel;

	private boolean isSelected;

	private JPanel guiPanel;

	/**
	 * A random UUID for a new sensor, or the saved id when restored; toMessage writes it into
	 * every message.
	 */
	private String instanceId;

	/**
	 * Provider id of the chosen service; null until a provider is selected or restored.
	 */
	private String instanceType;

	/**
	 * Null until a provider is chosen or restored, and most getters return null while it is.
	 */
	private TrafficServiceProvider providerInstance;

	/**
	 * Keyed by description, so the combo box lists providers in sorted order, and two providers
	 * with the same description collapse to the last one.
	 */
	private Map<String, TrafficServiceClientInfo> providersByDescription = new TreeMap<>();
	private Map<String, TrafficServiceClientInfo> providersById = new HashMap<>();
	private TrafficServiceClientInfo selectedClient;

	private JComboBox<String> providerSelector;

	private JLabel spinner;

	// this is the constructor to use for creating a new component
	public TrafficServiceComponent(SmartZoneMapPage mapPage)
	{
		this.mapPage = mapPage;
		instanceId = UUID.randomUUID().toString();
		createGui();
		initiateProviderList();
	}

	/**
	 * The provider is built at once on the caller's thread, but the GUI is built later on the
	 * event thread. There, guiPanel's selector and spinner are replaced by the provider's own GUI
	 * before its initial requests are made.
	 */
	public TrafficServiceComponent(SmartZoneMapPage mapPage, TrafficServiceSensorPayload instanceData)
	{
		this.mapPage = mapPage;
		instanceId = instanceData.id;
		instanceType = instanceData.serviceProviderId;
		providerInstance = TrafficServiceProviderFactory.getInstance(instanceData.clientInfo.uiProviderClass, this,
				instanceData);
		SwingUtilities.invokeLater(() -> {
			createGui();
			guiPanel.removeAll();
			mainLabel.setText(instanceData.clientInfo.description);
			guiPanel.add(providerInstance.createGui());
			providerInstance.makeInitialRequests();
		});
		initiateProviderList();
	}

	/**
	 * Returns null until a provider exists. The id and type come from this component, and the
	 * provider fills in the rest.
	 */
	public TrafficServiceSensorPayload toMessage()
	{
		if (providerInstance == null)
			return null;

		TrafficServiceSensorPayload msg = new TrafficServiceSensorPayload();
		msg.id = instanceId;
		msg.serviceProviderId = instanceType;
		providerInstance.populateMessage(msg);
		return msg;
	}

	/**
	 * Only sends the request. A send failure is logged, not thrown, and the spinner keeps showing.
	 */
	private void initiateProviderList()
	{
		MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
		msg.fetchProviders = true;
		try
		{
			CommandCenter.sendControlMessage(msg);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "sendControlMessage failed for trafficAwareRouteService", e);
		}

	}

	/**
	 * Copies the map on the event thread, and changes the GUI only while the selector is still
	 * hidden; later lists refresh the lookup maps without rebuilding the combo box. An empty list
	 * replaces the spinner with a warning. Otherwise the combo box gets a placeholder followed by
	 * the sorted descriptions, so two providers give three entries. Showing the selector fires
	 * componentShown, which picks a lone provider automatically.
	 */
	public void setProviderList(Map<String, TrafficServiceClientInfo> providerList)
	{
		SwingUtilities.invokeLater(() -> {
			providersByDescription.clear();
			for (Map.Entry<String, TrafficServiceClientInfo> e : providerList.entrySet())
			{
				providersByDescription.put(e.getValue().description, e.getValue());
				providersById.put(e.getKey(), e.getValue());
			}

			if (providerSelector != null && !providerSelector.isVisible())
			{
				if (providersByDescription.size() < 1)
				{
					spinner.setIcon(null);
					spinner.setText("\u26A0 No Service Providers Configured");
				}
				else
				{

					List<String> providers = new ArrayList<>();
					providers.add("Select a service provider");
					providers.addAll(providersByDescription.keySet());

					providerSelector.setModel(new DefaultComboBoxModel<String>(providers.toArray(new String[0])));
					spinner.setVisible(false);
					providerSelector.setVisible(true);
				}
			}
		});
	}

	public TrafficServiceProvider getTrafficServiceProvider()
	{
		return providerInstance;
	}

	public String getId()
	{
		return instanceId;
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public AbstractMapComponent getSmartZoneMapComponent()
	{
		return providerInstance != null ? providerInstance.getSmartZoneMapComponent() : null;
	}

	/**
	 * The provider is told first, and the border is reset on every call: 4-pixel blue when
	 * selected, 2-pixel black otherwise, both under 12 pixels of empty space. The map page is
	 * refreshed only when the state actually changes.
	 */
	public void setSelected(boolean isSelected)
	{
		boolean stateChanged = (isSelected != this.isSelected);
		if (providerInstance != null)
			providerInstance.setSelected(isSelected);
		this.isSelected = isSelected;
		if (isSelected)
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
					BorderFactory.createLineBorder(Color.BLUE, 4)));
		}
		else
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
					BorderFactory.createLineBorder(Color.BLACK, 2)));
		}
		if (stateChanged)
			getMapPage().refreshTrafficServiceMapComponents();
	}

	/**
	 * Needs a provider; it is called right after one is chosen and its GUI installed.
	 */
	public void startProcess()
	{
		providerInstance.startProcess();
	}

	public List<GeoPosition> getRoutePolyLine()
	{
		return providerInstance != null ? providerInstance.getRoutePolyline() : null;
	}

	public GeoPosition getNominalPosition()
	{
		return providerInstance != null ? providerInstance.getNominalPosition() : null;
	}

	/**
	 * Falls back to light gray when there is no provider or the provider returns null.
	 */
	public Color getHighlightColor()
	{
		Color result = providerInstance != null ? providerInstance.getHighlightColor() : null;
		if (result == null)
		{
			result = Color.LIGHT_GRAY;
		}
		return result;
	}

	public SmartZoneMapPage getMapPage()
	{
		return mapPage;
	}

	public JPanel getGuiPanel()
	{
		return guiPanel;
	}

	/**
	 * Called from another thread, it re-posts itself to the event thread and returns at once, so
	 * the GUI is always built there.
	 */
	public void createGui()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> createGui());
			return;
		}

		final GridBagConstraints c = new GridBagConstraints();

		// A click anywhere on the panel makes it the page's selected traffic service component.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				mapPage.setSelectedTrafficServiceComponent(TrafficServiceComponent.this);
				super.mouseClicked(e);
			}
		});
		setOpaque(true);
		setForeground(Color.white);
		setBackground(new Color(32, 32, 32));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		setLayout(new GridBagLayout());

		mainLabel = new JLabel("New Traffic Service Sensor");

		// Row 0 has three cells: a rigid spacer in column 0, the label in column 1 taking the
		// spare width, and the delete button in column 2.
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.CENTER;
		add(mainLabel, c);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 2;
		c2.gridy = 0;
		c2.anchor = GridBagConstraints.LINE_END;

		JButton button = new JButton(EasyIcon.getIcon("images/button_delete_red_small.png"));

		button.setBackground(new Color(0, 0, 0, 0));
		button.setBorder(null);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				try
				{
					Icon icon = new SvgIcon("images/exclamation_triangle.svg");

					// Removal happens only after the user confirms, and mouse capture is cancelled
					// before the component is removed from the page. If the SVG icon fails to
					// load, the error is logged and no dialog is shown.
					int input = JOptionPane.showConfirmDialog(mapPage.mapKit.getMainMap(), "Do you want to remove this?",
							"Remove Traffic Service Instance", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
					if (input == JOptionPane.YES_OPTION)
					{
						mapPage.cancelMouseCapture();
						mapPage.removeTrafficServiceComponent(TrafficServiceComponent.this);
					}
				} catch (TranscoderException e)
				{
					Log.error(LOG_ID, "loading svgicon", e);
				}
			}
		});
		add(button, c2);

		c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		// The spacer matches the delete button's size, so the label stays centered between side
		// columns of equal width.
		Component comp = Box.createRigidArea(button.getPreferredSize());
		add(comp, c2);

		guiPanel = new JPanel();

		// Because c is reused, guiPanel keeps weightx 1 and spans all three columns of row 1.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.LINE_START;

		add(guiPanel, c);

		providerSelector = new JComboBox<>();

		providerSelector.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent event)
			{
				@SuppressWarnings("unchecked")
				JComboBox<String> cb = (JComboBox<String>) event.getSource();
				String name = (String) cb.getSelectedItem();

				selectedClient = providersByDescription.get(name);
				// the placeholder entry has no provider behind it
				if (selectedClient == null)
					return;
				// A real selection builds a new provider through the factory; if the factory
				// returns null, the selector stays in place.
				instanceType = selectedClient.providerId;
				providerInstance = TrafficServiceProviderFactory.getInstance(selectedClient.uiProviderClass,
						TrafficServiceComponent.this, selectedClient);

				if (providerInstance != null)
				{
					guiPanel.removeAll();
					mainLabel.setText(name);
					guiPanel.add(providerInstance.createGui());
					// Revalidating every ancestor makes each enclosing container re-lay out around
					// the provider GUI's new size.
					for (Component c = guiPanel; c != null; c = c.getParent())
					{
						c.revalidate();
					}
					startProcess();
				}
			}
		});
		// Stays hidden until setProviderList fills it, because setProviderList rebuilds the model
		// only while the selector is hidden.
		providerSelector.setVisible(false);
		providerSelector.addComponentListener(new ComponentListener()
		{

			@Override
			public void componentShown(ComponentEvent e)
			{
				// Deferred to a later turn of the event thread, and skipped if a provider was
				// already restored or chosen.
				SwingUtilities.invokeLater(() -> {
					// with only one provider available, pick it without asking
					if (providerInstance == null && providersByDescription.size() == 1)
					{
						selectedClient = providersByDescription.values().iterator().next();
						instanceType = selectedClient.providerId;
						providerInstance = TrafficServiceProviderFactory.getInstance(selectedClient.uiProviderClass,
								TrafficServiceComponent.this, selectedClient);

						if (providerInstance != null)
						{
							guiPanel.removeAll();
							mainLabel.setText(selectedClient.description);
							guiPanel.add(providerInstance.createGui());
							for (Component c = guiPanel; c != null; c = c.getParent())
							{
								c.revalidate();
							}
							startProcess();
						}
					}
				});
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{
			}
		});

		// guiPanel first holds the hidden selector and the loading spinner; both are removed when
		// a provider GUI replaces them.
		guiPanel.add(providerSelector);

		spinner = new JLabel(EasyIcon.getIcon("images/Ajax-loader.gif"));
		guiPanel.add(spinner);

		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		return dim;
	}

	@Override
	public Dimension getMinimumSize()
	{
		Dimension dim = super.getMinimumSize();
		return dim;
	}

	/**
	 * Keeps the normal maximum width but caps the height at the preferred height, so layouts that
	 * respect maximum sizes stretch it only horizontally.
	 */
	@Override
	public Dimension getMaximumSize()
	{
		Dimension mdim = super.getMaximumSize();
		Dimension pdim = super.getPreferredSize();
		mdim.setSize(mdim.getWidth(), pdim.getHeight());
		return mdim;
	}

	// ######################################################
	// Utility functions
	// ######################################################

	private static Pattern GEO_POSITION_PATTERN = Pattern.compile("[(\\s\\[]*" + "([\\d.+-]+)" + "[,\\s]+" + "([\\d.+-]+)" + "[)\\s\\]]*");

	/**
	 * Accepts a lat and a lon separated by commas or spaces, optionally wrapped in brackets,
	 * parentheses or spaces; "[(0.5, 2)" gives 0.5, 2. Text that does not match throws Exception.
	 * A value like "1.2.3" matches the character class, but parseDouble then throws
	 * NumberFormatException.
	 */
	public static GeoPosition parseGeoPositionString(String s) throws Exception
	{
		Matcher m = GEO_POSITION_PATTERN.matcher(s);
		if (m.matches() && m.groupCount() == 2)
		{
			Double lat = Double.parseDouble(m.group(1));
			Double lon = Double.parseDouble(m.group(2));
			return new GeoPosition(lat, lon);
		}
		else
		{
			throw new Exception("error parsing '" + s + "' as lat, lon");
		}
	}

	public static String formatLastSampleTime(Date lastSample)
	{
		if (lastSample == null)
			return "--";

		// "hh:mmaa zzz" gives a 12-hour time with an AM/PM marker and the zone. Future dates also
		// take this branch, because the difference is negative.
		String formatSpecifier = "hh:mmaa zzz";
		// older than 12 hours: show the date instead of the time
		if ((System.currentTimeMillis() - lastSample.getTime()) > 43200000)
			formatSpecifier = "MM/dd/yyyy";
		SimpleDateFormat fmt = new SimpleDateFormat(formatSpecifier);
		return fmt.format(lastSample);
	}

	/**
	 * Prints the parse results of three sample strings. The first fails to match and the other two
	 * parse, the third showing that unbalanced brackets are accepted.
	 */
	public static void main(String[] args)
	{
		String[] tests = new String[] { "absd", "0,1", "[(0.123456789, 2)" };
		for (String t : tests)
		{
			try
			{
				GeoPosition gp = TrafficServiceComponent.parseGeoPositionString(t);
				System.out.println("gp '" + t + "' = " + gp);
			} catch (Exception e)
			{
				System.out.println("test string \"" + t + "\" has err " + e);
			}
		}
	}
}
