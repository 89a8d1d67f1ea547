package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.NetworkConfiguration;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the unit's Ethernet setting (mode, and for a static address or a DHCP server the address,
 * netmask and gateway). Modal; an address that is no dotted quad is refused in the dialog.
 */
public class NetworkConfigurationDialog
{
	static final String[] MODES = { "dhcp", "static", "dhcp_server", "disabled" };

	final JDialog dialog;
	final JComboBox<String> mode = new JComboBox<>(MODES);
	final JTextField address = new JTextField(15), netmask = new JTextField(15), gateway = new JTextField(15);
	final JLabel current = new JLabel(), error = new JLabel(" ");
	final JButton okButton = new JButton(TR.get("OK"));
	private NetworkConfiguration result;

	public NetworkConfigurationDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Network Configuration"), true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(new JLabel(TR.get("Current IP address:")));
		fields.add(current);
		fields.add(new JLabel(TR.get("Mode:")));
		fields.add(mode);
		fields.add(new JLabel(TR.get("IP address:")));
		fields.add(address);
		fields.add(new JLabel(TR.get("Netmask:")));
		fields.add(netmask);
		fields.add(new JLabel(TR.get("Gateway:")));
		fields.add(gateway);
		mode.addActionListener(e -> enableFields());
		JButton cancel = new JButton(TR.get("Cancel"));
		cancel.addActionListener(e -> dialog.dispose());
		okButton.addActionListener(e -> {
			try
			{
				result = new NetworkConfiguration((String)mode.getSelectedItem(), address.getText().trim(), netmask.getText().trim(), gateway.getText().trim());
				dialog.dispose();
			}
			catch (IllegalArgumentException ex)
			{
				error.setText(TR.get("Please enter the addresses as four numbers from 0 to 255, e.g. 192.168.1.50."));
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(cancel);
		buttons.add(okButton);
		dialog.add(fields, BorderLayout.NORTH);
		dialog.add(error, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	private void enableFields()
	{
		boolean addressed = "static".equals(mode.getSelectedItem()) || "dhcp_server".equals(mode.getSelectedItem());
		address.setEnabled(addressed);
		netmask.setEnabled(addressed);
		gateway.setEnabled(addressed);
	}

	/** The configuration the user settled on, or null if cancelled. */
	public NetworkConfiguration getNetworkConfiguration(CmsUnitManagementPane pane, String currentIpAddress, NetworkConfiguration configuration)
	{
		dialog.setTitle(TR.get("Network Configuration of") + " " + pane.unitName);
		current.setText(currentIpAddress == null ? "" : currentIpAddress);
		mode.setSelectedItem(configuration.getMode());
		address.setText(configuration.getIPAddress());
		netmask.setText(configuration.getNetmask());
		gateway.setText(configuration.getGateway());
		enableFields();
		result = null;
		dialog.setVisible(true);
		return result;
	}
}
