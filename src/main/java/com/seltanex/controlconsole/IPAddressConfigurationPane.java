/*
 * Lets the user choose how the Ethernet interface gets its address: DHCP client, static address,
 * or running a DHCP server. showPane centers the pane and then reads the stored "Ethernet Network
 * Configuration" from the InformationDaemon, and setMode fills the fields and selects the matching
 * radio button. OK writes a NetworkConfiguration built from the current selection and field text
 * back under the same key, then navigates on; Cancel goes back without saving. The address fields
 * are editable only in static mode, and focusing any field points the on-screen keyboard at it.
 * The read, write and disabled warnings are shown at most once per pane instance.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.NetworkConfiguration;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class IPAddressConfigurationPane extends JPanel implements
ControlPane, ActionListener, FocusListener {
  
  private static final String LOG_ID = "IP_CONFIG_PANE";

  private static final long serialVersionUID = 1L;

  private final MediaFetcher mediaFetcher;

  /**
   * All three radio buttons share this group, including the DHCP server option in its separate
   * panel, so at most one mode is selected.
   */
  ButtonGroup group;
  JRadioButton dhcp;
  JRadioButton manual;
  JRadioButton dhcpServer;
  JButton okButton;
  JButton cancelButton;

  JTextField ipInput;
  JTextField gatewayInput;
  JTextField netmaskInput;

  /**
   * Because readConfiguration runs on every show, these flags limit each warning dialog to one
   * appearance for the life of the pane, while errors are still logged every time.
   */
  boolean warnedDisabled = false;
  boolean warnedRead = false;
  boolean warnedWrite = false;

  public IPAddressConfigurationPane(MediaFetcher mediaFetcher) {
    this.mediaFetcher = mediaFetcher;

    setOpaque(true);
    final JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    panel.add(Box.createVerticalStrut(2));

    {
        JPanel typePanel = new JPanel();
        typePanel.setLayout( new GridLayout(2,1));
        panel.add(typePanel);

        group = new ButtonGroup();

        dhcp = new JRadioButton(TR.get("Obtain IP Address Automatically     "));
        group.add(dhcp);
        dhcp.addActionListener(this);
        typePanel.add(dhcp);
        dhcp.setAlignmentX(JRadioButton.RIGHT_ALIGNMENT);

        manual = new JRadioButton(TR.get("Assign Static IP Address            "));
        group.add(manual);
        manual.addActionListener(this);
        typePanel.add(manual);
        manual.setAlignmentX(JRadioButton.RIGHT_ALIGNMENT);
    }


    JPanel manualPane = new JPanel();
    panel.add(manualPane);

    // With three rows and nine components, GridLayout ignores the column count of 2 and computes 9
    // / 3 = 3 columns. Each row therefore holds a label, a field and a 38-pixel strut, and the
    // strut sets the minimum row height.
    manualPane.setLayout(new GridLayout(3, 2));

    JLabel label;

    manualPane.add(label = new JLabel(TR.get("Address: ")));
    label.setHorizontalAlignment(JLabel.RIGHT);
    manualPane.add(ipInput = new JTextField(24));
    ipInput.addFocusListener(this);
    manualPane.add(Box.createVerticalStrut(38));

    manualPane.add(label = new JLabel(TR.get("Gateway: ")));
    label.setHorizontalAlignment(JLabel.RIGHT);
    manualPane.add(gatewayInput = new JTextField(24));
    gatewayInput.addFocusListener(this);
    manualPane.add(Box.createVerticalStrut(38));

    manualPane.add(label = new JLabel(TR.get("Net Mask: ")));
    label.setHorizontalAlignment(JLabel.RIGHT);
    manualPane.add(netmaskInput = new JTextField(24));
    netmaskInput.addFocusListener(this);
    manualPane.add(Box.createVerticalStrut(38));

    // Placed below the address fields in its own left-aligned panel, but it belongs to the same
    // button group as the other two modes.
    JPanel dhcpServerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(dhcpServerPanel);
    dhcpServer = new JRadioButton(TR.get("Run a DHCP Server"));
    group.add(dhcpServer);
    dhcpServer.addActionListener(this);
    dhcpServerPanel.add(dhcpServer);
    panel.add(Box.createVerticalStrut(2));

    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
    panel.add(Box.createVerticalGlue());
    panel.add(bp);
    bp.add(Box.createHorizontalGlue());

    cancelButton = new JButton( TR.get("Cancel") );
    cancelButton.setBackground(ControlConsole.CANCEL_COLOR);
    cancelButton.setMargin(ControlConsole.buttonMargins);
    bp.add(cancelButton);
    cancelButton.addActionListener(this);
    bp.add(Box.createHorizontalStrut(20));

    okButton = new JButton(TR.get("OK"));
    okButton.setBackground( ControlConsole.OK_COLOR );
    okButton.setMargin(ControlConsole.buttonMargins);
    bp.add(okButton);
    okButton.addActionListener(this);
    bp.add(Box.createHorizontalStrut(8));
    panel.add(Box.createVerticalStrut(18));

  }

  private JButton wifiButton;

  @Override
  public void actionPerformed(ActionEvent ev) {
    Object source = ev.getSource();

    if( source == wifiButton ) {
      ControlConsole.go(71);
      return;
    }

    if (source == cancelButton) {
      ControlConsole.goBack();
      return;
    }

    // Any mode change recomputes editability; only the static mode makes the fields editable. Text
    // already typed stays in the fields when switching.
    if (source == dhcp || source == manual || source == dhcpServer) {
      boolean editable = manual.isSelected();
      ipInput.setEditable(editable);
      gatewayInput.setEditable(editable);
      netmaskInput.setEditable(editable);
      return;
    }

    // writeConfiguration handles its own failures, so navigation happens whether or not the save
    // succeeded.
    if (source == okButton) {
      // Write configuration
      writeConfiguration();

      ControlConsole.go(52);
      return;
    }
  }

  @Override
  public void focusGained(FocusEvent ev) {
    Object source = ev.getSource();

    if( source instanceof JTextField ) {
      JTextField field = (JTextField) source;
      ScreenKeyboard.getKeyboard().setTarget(field);
    }
  }

  @Override
  public void focusLost(FocusEvent ev) {
  }

  /**
   * Null values leave a field's current text, except the netmask, which falls back to
   * 255.255.255.0. For example, mode null with netmask null selects DHCP, makes the fields
   * read-only and shows 255.255.255.0. "disabled" only shows the warning and keeps the previous
   * selection and editability. Any other unrecognized mode changes nothing.
   */
  private void setMode(String mode, String ipAddr, String netmask, String gateway) {
    // set the boxes
    if( ipAddr != null )
      ipInput.setText(ipAddr);
    if( gateway != null )
      gatewayInput.setText(gateway);
    if( netmask != null )
      netmaskInput.setText(netmask);
    else netmaskInput.setText("255.255.255.0");
    
    if( mode == null || "dhcp".equals( mode ) ) {
      dhcp.setSelected(true);
      ipInput.setEditable(false);
      gatewayInput.setEditable(false);
      netmaskInput.setEditable(false);
    }
    if( "static".equals( mode ) ) {
      manual.setSelected(true);
      ipInput.setEditable(true);
      gatewayInput.setEditable(true);
      netmaskInput.setEditable(true);
    }
    if( "dhcp_server".equals( mode ) ) {
      dhcpServer.setSelected(true);
      ipInput.setEditable(false);
      gatewayInput.setEditable(false);
      netmaskInput.setEditable(false);
    }
    
    if ("disabled".equals( mode )) {
      if(!warnedDisabled){
        mediaFetcher.showText(TR.get("Networking is currently disabled on this controller, but this interface does not support that. You can still use this interface to re-enable networking."));
        warnedDisabled = true;
      }
    }
  }

  /**
   * The mode starts as "disabled" and is replaced by the string for whichever radio button is
   * selected; it stays "disabled" only if none is. The text of all three fields is passed as-is,
   * even when they are read-only.
   */
  private void writeConfiguration() {
    try {
      String mode = "disabled";
      if( dhcp.isSelected() ) {
        mode = "dhcp;";
      }
      if( manual.isSelected() ) {
        mode = "static;";
      }
      if( dhcpServer.isSelected() ) {
        mode = "dhcp_server;";
      }
      
      NetworkConfiguration networkConfiguration = new NetworkConfiguration(mode,
          ipInput.getText(), netmaskInput.getText(), gatewayInput.getText());
      
      // The configuration is stored as its string form under the same key that readConfiguration
      // loads, so the next showPane reads back what was written here.
      InformationDaemon.setConfiguration("Ethernet Network Configuration", networkConfiguration.toString());
      return;

    } catch (Exception | Error ex) {
      if(!warnedWrite){
        mediaFetcher.showText(TR.get("An error occurred while saving configuration"));
        warnedWrite = true;
      }
      
      Log.error(LOG_ID,ex);
    }
  }

  /**
   * Any failure in fetching or parsing the stored value leaves the fields and selection as they
   * were before the call.
   */
  private void readConfiguration() {
    try {
      String value = InformationDaemon.getConfiguration("Ethernet Network Configuration");
      
      NetworkConfiguration networkConfiguration = NetworkConfiguration.fromString(value);
      
      String mode = networkConfiguration.getMode();
      String ipAddress = networkConfiguration.getIPAddress();
      String netmask = networkConfiguration.getNetmask();
      String gateway = networkConfiguration.getGateway();
      
      setMode(mode, ipAddress, netmask, gateway);
    } catch (Exception | Error ex) {
      if(!warnedRead){
        mediaFetcher.showText(TR.get("An error occurred while reading configuration"));
        warnedRead = true;
      }
      
      Log.error(LOG_ID, ex);
    }
  }

  @Override
  public boolean switchTextLanguage() {
    return false;
  }

  @Override
  public void dispose() {
  }

  @Override
  public void showPane(boolean forward) {
    // The configuration is read after centering, so the fields are refilled from the stored value
    // each time the pane is shown.
    ControlConsole.setCenter(this, ipInput);

    readConfiguration();
  }

  @Override
  public void hidePane() {
  }

  public JComponent getJComponent() {
    return this;
  }

}
