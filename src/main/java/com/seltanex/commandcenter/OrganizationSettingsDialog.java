/*
 * Shows a modal Swing dialog for editing organization-wide settings and sends the edited values
 * back as a MsgOrganizationSettings. The fields cover contact details, unit upgrade and password
 * flags, arrowboard permission, compass orientation, VPN gateway hosts, pre-shared key and
 * keep-alive period, and the API key; a separate traffic service panel supplies its own tab. The
 * constructor builds the widgets, and currentSettings fills them from a received settings message,
 * so it should run before show. show blocks until Save, Cancel or a window close sets the shared
 * canceled flag; unless canceled, it reads every field into a new message, sends it, and saves the
 * traffic panel.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.ContactInfo;
import com.seltanex.util.SpringUtilities;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class OrganizationSettingsDialog implements ActionListener, WindowListener
{
    private static final String LOG_ID = "ORG_SETTINGS";
    
    String username;
    String password;
    /**
     * Set to true by Cancel or by closing the window, and to false by Save; show reads it after
     * the modal dialog returns to decide whether to send anything.
     */
    boolean canceled;
    JDialog dialog;
    JButton okButton;
    JButton cancelButton;
    
    String helpText =
	TR.get("This dialog allows you to set options which pertain to the entire organization and all of its units.");
    
    private JCheckBox automaticUpdates;
    private JCheckBox automaticPasswords;
    private JCheckBox arrowboardsAreChangeable;
    private JComboBox<String> compassDisplay;
    private JCheckBox enableGateway;
    private JCheckBox apiKeyValid;
    private JTextField gatewayHost;
    private JTextField gatewayPort;
    private JTextField gatewayHost2;
    private JTextField gatewayPort2;
    private JTextField gatewayKey;
    private JTextField apiKey;
    
    private JTextField primaryBilling;
    private JTextField primaryEmail;
    private JTextField secondaryBilling;
    private JTextField secondaryEmail;
    private JTextField mailingAddress;
    private JTextField phoneNumber;
    private JTextField faxNumber;
    private JTextField keepAlive;
    
    /**
     * Owns the third tab; currentSettings passes it the organization id, sensor responses are
     * forwarded to it, and show calls its save only after the settings message has been sent.
     */
    private OrganizationSettingsTrafficServiceFeature trafficServiceFeaturePanel = new OrganizationSettingsTrafficServiceFeature();

    /**
     * The order matters: index 0 means no compass flip and index 1 means flip, in both
     * currentSettings and show.
     */
    private String[] compassOptions = {
	TR.get("Heading of sign panel"),
	TR.get("Heading when facing the sign panel")
    };

    private JTextField hosts;

    public OrganizationSettingsDialog(JFrame parent)
    {
	// Every widget field is created here, so the fields are never null once the constructor
	// returns.
	createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
	// The third argument makes the dialog modal, which is what lets show block in setVisible until
	// the dialog is disposed.
	dialog = new JDialog(parent, TR.get("Organization Settings"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	// The window listener is needed so that closing from the title bar goes through windowClosing
	// and counts as a cancel.
	dialog.addWindowListener(this);
	
	Container mainPane = dialog.getContentPane();
	mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
	
	JTextArea info = new JTextArea(helpText);
	info.setEditable(false);
	info.setLineWrap(true);
	info.setWrapStyleWord(true);
	info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
	info.setMargin(new Insets(4, 8, 4, 8));
	mainPane.add(info);

	JTabbedPane tabs = new JTabbedPane();
	mainPane.add(tabs);

	Container contentPane = new JPanel(new SpringLayout());
	tabs.add("Contact Information", contentPane);
	
	JLabel l;
	contentPane.add(l = new JLabel("Primary Billing Person:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(primaryBilling = new JTextField());
	contentPane.add(l = new JLabel("Primary Billing Email:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(primaryEmail = new JTextField());
	contentPane.add(l = new JLabel("Secondary Billing Person:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(secondaryBilling = new JTextField());
	contentPane.add(l = new JLabel("Secondary Billing Email:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(secondaryEmail = new JTextField());
	contentPane.add(l = new JLabel("Mailing Address:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(mailingAddress = new JTextField());
	contentPane.add(l = new JLabel("Phone Number:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(phoneNumber = new JTextField());
	contentPane.add(l = new JLabel("Fax Number:"));
	l.setHorizontalAlignment(JLabel.RIGHT);
	contentPane.add(faxNumber = new JTextField());
	// The grid is 7 rows by 2 columns, matching the seven label and field pairs above; adding or
	// removing a pair means changing the row count too.
	SpringUtilities.makeCompactGrid(contentPane, 7, 2, 6, 6, 6, 6);


	contentPane = Box.createVerticalBox();
	tabs.add("Settings", contentPane);

	
	Box line = Box.createHorizontalBox();
	contentPane.add(line);

	automaticUpdates = new JCheckBox(TR.get("Automatically upgrade units to keep them at the latest version."));
	line.add(automaticUpdates);
	line.add(Box.createHorizontalGlue());
	automaticUpdates.setEnabled(true);
		
	contentPane.add(Box.createVerticalStrut(8));

	line = Box.createHorizontalBox();
	contentPane.add(line);

	automaticPasswords = new JCheckBox (TR.get("Automatically set units' communications passwords to secure generated passwords."));
	line.add(automaticPasswords);
	line.add(Box.createHorizontalGlue());
	automaticPasswords.setEnabled(true);

	contentPane.add(Box.createVerticalStrut(8));

	line = Box.createHorizontalBox();
	contentPane.add(line);

	arrowboardsAreChangeable = new JCheckBox (TR.get("Users with message changing permissions may also change arrowboard patterns."));
	line.add(arrowboardsAreChangeable);
	line.add(Box.createHorizontalGlue());
	arrowboardsAreChangeable.setEnabled(true);


	contentPane.add(Box.createVerticalStrut(8));
	
	line = Box.createHorizontalBox();
	contentPane.add(line);

	line.add(new JLabel(TR.get("Compass Display:") + " "));
	compassDisplay = new JComboBox<String>(compassOptions);
	// Capping the maximum size at the preferred size stops the horizontal box from stretching the
	// combo box across the whole line.
	compassDisplay.setMaximumSize(compassDisplay.getPreferredSize());
	
	line.add(compassDisplay);
	line.add(Box.createHorizontalGlue());
	compassDisplay.setEnabled(true);

	contentPane.add(Box.createVerticalStrut(8));
	
	
	JPanel gateway_panel = new JPanel();
	gateway_panel.setLayout(new BoxLayout(gateway_panel, BoxLayout.PAGE_AXIS));
	gateway_panel.setBorder(BorderFactory.createTitledBorder(TR.get("VPN Gateway")));
	contentPane.add(gateway_panel);


	line = Box.createHorizontalBox();
	gateway_panel.add(line);

	enableGateway = new JCheckBox(TR.get("enable gateway"));
	line.add(enableGateway);
	line.add(Box.createHorizontalGlue());
	// Ticking or unticking the gateway box enables or disables the host list, the four single host
	// and port fields, and the key field together.
	enableGateway.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
		boolean enabled = enableGateway.isSelected();
		hosts.setEnabled(enabled);
		gatewayHost.setEnabled(enabled);
		gatewayPort.setEnabled(enabled);
		gatewayHost2.setEnabled(enabled);
		gatewayPort2.setEnabled(enabled);
		gatewayKey.setEnabled(enabled);
	    }});
	
	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	line.add(new JLabel(TR.get("Hosts (host1:port1,host2:port2,...")));
	line.add(Box.createHorizontalGlue());

	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	
	hosts = new JTextField();
	line.add(hosts);

    
	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	
	line.add(new JLabel(TR.get("Host 1:") + " "));
	gatewayHost = new JTextField();
	line.add(gatewayHost);
	// These per-host fields start disabled and are only re-enabled by the gateway checkbox
	// listener; currentSettings and show never read or write their text.
	gatewayHost.setEnabled(false);

	line.add(new JLabel(TR.get("Base Port:") + " "));
	gatewayPort = new JTextField();
	line.add(gatewayPort);
	gatewayPort.setEnabled(false);
	
	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	
	line.add(new JLabel(TR.get("Host 2:") + " "));
	gatewayHost2 = new JTextField();
	line.add(gatewayHost2);
	gatewayHost2.setEnabled(false);

	line.add(new JLabel(TR.get("Base Port:") + " "));
	gatewayPort2 = new JTextField();
	line.add(gatewayPort2);
	gatewayPort2.setEnabled(false);

	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	
	line.add(new JLabel(TR.get("Pre-Shared Key:") + " "));
	gatewayKey = new JTextField();
	line.add(gatewayKey);
	
	line = Box.createHorizontalBox();
	gateway_panel.add(line);
	
	line.add(new JLabel(TR.get("Keep Alive Period:") + " "));
	keepAlive = new JTextField();
	keepAlive.setToolTipText(TR.get("The keep alive period. Either \"auto\" or in the format 1h 15m 30s."));
	line.add(keepAlive);
	
	
	JPanel apikey_panel = new JPanel();
	apikey_panel.setLayout(new BoxLayout(apikey_panel, BoxLayout.PAGE_AXIS));
	apikey_panel.setBorder(BorderFactory.createTitledBorder(TR.get("API Key")));
	contentPane.add(apikey_panel);


	line = Box.createHorizontalBox();
	apikey_panel.add(line);

	apiKeyValid = new JCheckBox(TR.get("API key valid"));
	line.add(apiKeyValid);
	line.add(Box.createHorizontalGlue());
	// The API key field is editable only while the valid box is ticked; this is updated on clicks
	// only, not when currentSettings loads the values.
	apiKeyValid.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
		boolean enabled = apiKeyValid.isSelected();
		apiKey.setEnabled(enabled);
	    }});

	line = Box.createHorizontalBox();
	apikey_panel.add(line);
	
	line.add(new JLabel(TR.get("API Key:") + " "));
	apiKey = new JTextField();
	line.add(apiKey);
	
	
	Container c = trafficServiceFeaturePanel.getContainer();
	tabs.add("Traffic Service Feature", c);

	
	// A filler with a huge preferred size soaks up the extra vertical space in the Settings box,
	// so the rows above stay packed at the top.
	contentPane.add(new JComponent()
	{
	    private static final long serialVersionUID = 1L;
	    public Dimension getPreferredSize()
	    {
		return (new Dimension(10000,10000));
	    }
	});
	
	JPanel p = new JPanel();
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	mainPane.add(p);

	p.add(Box.createHorizontalGlue());


	AbstractButton button;
	
	button = cancelButton = new JButton(TR.get("Cancel"));
	button.addActionListener(this);
	p.add(button);
	
	p.add(Box.createHorizontalStrut(10));
	
	button = okButton = new JButton(TR.get("Save"));
	button.addActionListener(this);
	p.add(button);
	
	dialog.setSize(900, 600);
    }


    /**
     * Copies a received settings message into the widgets; fields whose message values are null
     * (contact info, API key, legacy hosts) keep whatever text they had.
     */
    public void currentSettings(MsgOrganizationSettings msg)
    {
	automaticUpdates.setSelected(msg.automaticUpgrades);
	automaticPasswords.setSelected(msg.automaticPasswords);
	arrowboardsAreChangeable.setSelected(msg.canChangeArrowboardPatterns);
	
	compassDisplay.setSelectedIndex(msg.compassOrientationFlip ? 1 : 0);
	
	boolean gateway = msg.useGateway;
	enableGateway.setSelected(gateway);
	
	// The host list array takes precedence; only when it is null or empty are the older single or
	// dual host fields combined, e.g. host "a" port 500 and host2 "b" port 4500 give
	// "a:500,b:4500".
	if(msg.gatewayHosts != null && msg.gatewayHosts.length > 0)
	    hosts.setText(Utilities.join(",", msg.gatewayHosts));
	else
	{
	    StringBuilder sb = new StringBuilder();
	    if(msg.gatewayHost != null)
	    {
		sb.append(msg.gatewayHost);
		sb.append(":");
		sb.append(msg.gatewayPort);
		if(msg.gatewayHost2 != null)
		{
		    sb.append(",");
		    sb.append(msg.gatewayHost2);
		    sb.append(":");
		    sb.append(msg.gatewayPort2);
		}
		// If gatewayHost is null, the hosts text is not touched at all, so a previously shown
		// value stays.
		hosts.setText(sb.toString());
	    }
	}
	hosts.setEnabled(gateway);
	
	gatewayKey.setEnabled(gateway);
	// formatKey returns an empty string unless the key is exactly 32 bytes, so a missing key shows
	// as an empty field.
	gatewayKey.setText(formatKey(msg.gatewayKey));
	keepAlive.setText(msg != null ? formatKeepAliveTime(msg.timeout) : "auto");
	
	if(msg.contactInfo != null)
	{
	    primaryBilling.setText(msg.contactInfo.primaryBillingName);
	    primaryEmail.setText(msg.contactInfo.primaryBillingEmail);
	    secondaryBilling.setText(msg.contactInfo.secondaryBillingName);
	    secondaryEmail.setText(msg.contactInfo.secondaryBillingEmail);
	    mailingAddress.setText(msg.contactInfo.physicalAddress);
	    phoneNumber.setText(msg.contactInfo.phoneNumber);
	    faxNumber.setText(msg.contactInfo.faxNumber);
	}
	
	if(msg.apiKey != null) {
	    apiKey.setText(msg.apiKey);
	    // The valid flag is only loaded together with a non-null key, so a null key leaves the
	    // checkbox as it was.
	    apiKeyValid.setSelected(msg.apiKeyValid);
	}
	
	// The organization id comes from CommandCenter's static state, not from the message.
	trafficServiceFeaturePanel.setOrganizationId(CommandCenter.currentSolarNetOrganizationID);
    }
    
    public void trafficServiceSensorResponse(MsgTrafficServiceSensor msg)
    {
	trafficServiceFeaturePanel.trafficServiceSensorResponse(msg);
    }

    /**
     * Turns seconds into the "1h 15m 30s" form shown in the tooltip, with zero or negative meaning
     * "auto". For 4530: 1 hour leaves 930, 15 minutes leave 30, then "30s", giving "1h 15m 30s".
     * Exact hours or minutes keep a trailing space, e.g. 3600 gives "1h ".
     */
    private String formatKeepAliveTime(int timeout)
    {
	if(timeout <= 0)
	{
	    return "auto";
	}
	StringBuilder sb = new StringBuilder();
	if(timeout > 3599)
	{
	    int hours = timeout/3600;
	    sb.append(hours);
	    sb.append("h ");
	    timeout -= hours * 3600;
	}
	if(timeout > 59)
	{
	    int minutes = timeout/60;
	    sb.append(minutes);
	    sb.append("m ");
	    timeout -= minutes * 60;
	}
	if(timeout > 0)
	{
	    sb.append(timeout);
	    sb.append("s");
	}
	return sb.toString();
    }

    /**
     * Reverses formatKeepAliveTime: "auto" gives 0, otherwise the first number before each of h, m
     * and s is scaled and summed, so "1h 15m 30s" gives 3600 + 900 + 30 = 4530 and the unit order
     * does not matter.
     */
    private int parseKeepAliveTime(String s)
    {
	if("auto".equals(s.trim()))
	{
	    return 0;
	}
	int t=0;
	{
	    Matcher m = Pattern.compile("(\\d+)\\s*[hH]").matcher(s);
	    if(m.find()) t += (3600 * Integer.parseInt(m.group(1)));
	}
	{
	    Matcher m = Pattern.compile("(\\d+)\\s*[mM]").matcher(s);
	    if(m.find()) t += (60 * Integer.parseInt(m.group(1)));
	    else System.out.println(s + " doesn't match minutes!");
	}
	{
	    Matcher m = Pattern.compile("(\\d+)\\s*[sS]").matcher(s);
	    if(m.find()) t += Integer.parseInt(m.group(1));
	}
	// With no recognized unit, the first bare number is taken as seconds, so "90" gives 90; digits
	// too long for an int make parseInt throw, which show catches.
	if(t==0)
	{
	    Matcher m = Pattern.compile("(\\d+)").matcher(s);
	    if(m.find()) t += Integer.parseInt(m.group(1));
	}
	return t;
    }

    /**
     * Renders a 32-byte key as 64 lowercase hex digits in 16 groups of two bytes joined by colons,
     * e.g. bytes 0x0A,0xFF start "0aff:". A byte below 16 gets a leading '0' so each byte is
     * always two digits.
     */
    private String formatKey(byte[] k)
    {
	if(k == null || k.length != 32)
	{
	    return "";
	}
	StringBuilder b = new StringBuilder();
	for(int i=0;i<32;i+=2)
	{
	    for(int j=i;j<i+2;j++)
	    {
		if((k[j] & 0xFF) < 16)
		{
		    b.append('0');
		}
		else
		{
		    b.append(Integer.toHexString((k[j] >> 4) & 0xF));
		}
		b.append(Integer.toHexString(k[j] & 0xF));
	    }
	    if(i != 30)
	    {
		b.append(":");
	    }
	}
	return b.toString();
    }
    
    /**
     * Accepts the formatKey layout and also tolerates spaces, dashes and line breaks, which are
     * stripped first; exactly 64 hex digits must remain, giving 32 bytes, otherwise null is
     * returned.
     */
    private byte[] parseKey(String text)
    {
	if(text == null)
	    return null;
	text = text.replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "").replaceAll("\n", "").replaceAll("\r", "");
	if(text.length() != 64)
	    return null;
	byte[] k = new byte[32];
	for(int i=0;i<32;i++)
	{
	    try
	    {
		// Each pair of characters becomes one byte; a pair that is not valid hex is logged and the
		// whole key is rejected.
		k[i] = (byte)Integer.parseInt(text.substring(i*2,i*2+2), 16);
	    }
	    catch(Exception|Error ex)
	    {
		Log.error(LOG_ID, ex);
		return null;
	    }
	}
	return k;
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	if(source == okButton)
	{
	    // The key is only checked when the gateway is enabled; a malformed key keeps the dialog
	    // open so the user can correct it.
	    if(enableGateway.isSelected())
	    {
		byte[] key = parseKey(gatewayKey.getText());
		if(key == null)
		{
		    CommandCenter.alert(TR.get("They key appears to be mal-formed."));
		    return;
		}
	    }
	    
	    canceled = false;
	    // Disposing the modal dialog is what makes the setVisible call in show return.
	    dialog.dispose();
	}
	else if(source == cancelButton)
	{
	    canceled = true;
	    dialog.dispose();
	}
    }
    
    
    public void show()
    {
	// The message is created before the dialog blocks, but it is only filled and sent after a
	// Save.
	MsgOrganizationSettings msg = new MsgOrganizationSettings();
	
	dialog.setVisible(true);
	
	// we have to wait for the dialog to return.
	// It returns when the user either cancels the dialog or presses OK.
	
	if(canceled)
	    return;    // the user pressed cancel, so don't send anything to SolarNet.
	
	// The user pressed OK, so send a message to SolarNet with the
	// updated organization settings.
	
	msg.query = false;
	msg.contactInfo = new ContactInfo();
	msg.contactInfo.primaryBillingName = primaryBilling.getText();
	msg.contactInfo.primaryBillingEmail = primaryEmail.getText();
	msg.contactInfo.secondaryBillingName = secondaryBilling.getText();
	msg.contactInfo.secondaryBillingEmail = secondaryEmail.getText();
	msg.contactInfo.physicalAddress = mailingAddress.getText();
	msg.contactInfo.phoneNumber = phoneNumber.getText();
	msg.contactInfo.faxNumber = faxNumber.getText();

	
	msg.automaticUpgrades = automaticUpdates.isSelected();
	msg.automaticPasswords = automaticPasswords.isSelected();
	msg.canChangeArrowboardPatterns = arrowboardsAreChangeable.isSelected();
	
	boolean compassFlip;
	if(compassDisplay.getSelectedIndex() == 0)
	    compassFlip = false;
	else
	    compassFlip = true;
	
	System.out.println("MAC COMPASS FLIP???? " + compassFlip);
	
	msg.compassOrientationFlip = compassFlip;

	msg.useGateway = enableGateway.isSelected();
	// Splitting an empty host field gives one empty string rather than an empty array.
	msg.gatewayHosts = hosts.getText().split(",");
	
	// Each of these steps is guarded on its own, so a failure is logged and leaves that message
	// field at its default while the rest is still sent; with the gateway disabled an unparseable
	// key is simply sent as null.
	try { msg.gatewayKey = parseKey(gatewayKey.getText()); } catch(Exception ex) { Log.error(LOG_ID, ex); }
	try { msg.timeout = parseKeepAliveTime(keepAlive.getText()); } catch(Exception ex) { Log.error(LOG_ID, ex); }
	try { msg.apiKey = apiKey.getText().trim(); msg.apiKeyValid = apiKeyValid.isSelected(); } catch(Exception ex) { Log.error(LOG_ID, ex); }
	
	try
	{
	    // If sending throws, the traffic panel save is skipped and only a warning is logged; the
	    // user gets no alert.
	    Log.info(LOG_ID, "Changing organization settings to %s", msg);
	    CommandCenter.sendControlMessage(msg);
	    trafficServiceFeaturePanel.save();
	}
	catch(Exception ex)
	{
	    Log.warn(LOG_ID, ex);
	}
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
    }

    @Override
    public void windowActivated(WindowEvent ev)
    {
    }

    @Override
    public void windowClosing(WindowEvent ev)
    {
	// Closing the window is treated like Cancel, so show returns without sending.
	canceled = true;
    }

    @Override
    public void windowDeactivated(WindowEvent ev)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent ev)
    {
    }

    @Override
    public void windowIconified(WindowEvent ev)
    {
    }

    @Override
    public void windowOpened(WindowEvent ev)
    {
    }

}
