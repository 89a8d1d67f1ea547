/*
 * Shows one partner feed entry in a map page's list and hosts the GUI of the PartnerFeedProvider
 * behind it. A new entry lets the user pick a provider from a combo box, or picks it automatically
 * when only one is available, and then calls startProcess. Entries restored from a saved payload
 * or built from a dynamic tracking alert get their provider from the factory and call
 * makeInitialRequests. Clicking the entry selects it through the map page; setSelected swaps the
 * border and asks the page to refresh. toMessage builds the payload used for saving. Static
 * helpers parse "lat, lon" text and format sample times.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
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

public class PartnerFeedComponent extends JComponent {
private static final long serialVersionUID = 1L;
private static String LOG_ID = "PartnerFeedComponent";
/**
 * The owning page, used to select this entry, remove it, refresh feed map components and anchor
 * the confirm dialog.
 */
private SmartZoneMapPage mapPage;
private JLabel mainLabel;
private boolean isSelected;
private JPanel guiPanel;
private String instanceId;
/**
 * Stays null until a provider is chosen or while the factory fails. Most getters check for null,
 * but startProcess needs it to be set.
 */
private PartnerFeedProvider providerInstance;
private JComboBox<String> providerSelector;
private JLabel spinner;
private JButton deleteButton;

public PartnerFeedComponent(SmartZoneMapPage mapPage) {
this.mapPage = mapPage;
// New entries get a random id; restored entries keep the id from their payload or alert.
this.instanceId = UUID.randomUUID().toString();
createGui();
// The spinner stays up until this queued task runs. Making the combo box visible fires its
// componentShown listener, which may pick the only available provider automatically.
SwingUtilities.invokeLater(() -> {
spinner.setVisible(false);
providerSelector.setVisible(true);
});
}

public PartnerFeedComponent(SmartZoneMapPage mapPage, PartnerFeedInstancePayload instanceData) {
this.mapPage = mapPage;
this.instanceId = instanceData.id;
// If the factory returns null, createGui is never run and guiPanel, mainLabel and deleteButton
// stay null.
this.providerInstance = PartnerFeedProviderFactory.getInstance(instanceData.providerName, instanceData, this);
if (this.providerInstance != null) {
SwingUtilities.invokeLater(() -> {
createGui();// This needs to come first so later methods have a non-null guiPanel
// This drops the combo box and spinner that createGui added, so only the restored provider's GUI
// remains.
this.guiPanel.removeAll();
this.mainLabel.setText("Partner Feed");
this.guiPanel.add(this.providerInstance.createGui());
// Restored entries call makeInitialRequests instead of startProcess, which user-created entries
// use.
providerInstance.makeInitialRequests();
});
}
}

public PartnerFeedComponent(SmartZoneMapPage mapPage, MsgScenarioList.DynamicTrackingAlert instanceData) {
this.mapPage = mapPage;
this.instanceId = instanceData.instanceId;
// The fixed key must match the name the dynamic tracking provider registered under in the factory.
this.providerInstance = PartnerFeedProviderFactory.getInstance("Dynamic Tracking", instanceData, this);
if (this.providerInstance != null) {
SwingUtilities.invokeLater(() -> {
createGui();// This needs to come first so later methods have a non-null guiPanel
this.guiPanel.removeAll();
this.mainLabel.setText("Dynamic Tracking");
// Entries created from an alert cannot be removed from this panel.
this.deleteButton.setVisible(false);
this.guiPanel.add(this.providerInstance.createGui());
providerInstance.makeInitialRequests();
});
}
}

public PartnerFeedInstancePayload toMessage() {
// Null means there is nothing to save: either no provider exists yet or the entry is driven by
// dynamic tracking.
if(providerInstance == null 
|| providerInstance instanceof PartnerFeedDynamicTrackingProvider) {
return null;
}

PartnerFeedInstancePayload msg = new PartnerFeedInstancePayload();
msg.id = this.instanceId;
this.providerInstance.populateMessage(msg);
return msg;
}

public PartnerFeedProvider getPartnerFeedProvider() {
return this.providerInstance;
}

public String getId() {
return this.instanceId;
}

public boolean isSelected() {
return this.isSelected;
}

public AbstractMapComponent getSmartZoneMapComponent() {
return this.providerInstance != null ? this.providerInstance.getSmartZoneMapComponent() : null;
}

public void setSelected(boolean isSelected) {
// The change is computed before the field is overwritten, so the page refresh below fires only on
// a real transition.
boolean stateChanged = isSelected != this.isSelected;
this.isSelected = isSelected;
if (this.providerInstance != null) {
// The provider is notified on every call, even when the state did not change.
this.providerInstance.setSelected();
}

if (isSelected) {
// Both borders keep the 12-pixel top gap. A selected entry gets a 4-pixel blue line, an unselected
// one a 2-pixel black line.
this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
BorderFactory.createLineBorder(Color.BLUE, 4)));
}
else {
this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
BorderFactory.createLineBorder(Color.BLACK, 2)));
}

if (stateChanged) {
this.getMapPage().refreshPartnerFeedMapComponents();
}
}

public void startProcess() {
this.providerInstance.startProcess();
}

public GeoPosition getNominalPosition() {
return this.providerInstance != null ? this.providerInstance.getNominalPosition() : null;
}

public SmartZoneMapPage getMapPage() {
return this.mapPage;
}

public JPanel getGuiPanel() {
return this.guiPanel;
}

public void createGui() {
// Off the event thread the method reschedules itself and returns at once, so the widgets it builds
// exist only after that queued run.
if (!SwingUtilities.isEventDispatchThread()) {
SwingUtilities.invokeLater(() -> createGui());
return;
}
GridBagConstraints c = new GridBagConstraints();
// A click on this component that no child consumes makes it the page's selected partner feed.
this.addMouseListener(new MouseAdapter() {
@Override
public void mouseClicked(MouseEvent e) {
mapPage.setSelectedPartnerFeedComponent(PartnerFeedComponent.this);
super.mouseClicked(e);
}
});

this.setOpaque(true);
this.setForeground(Color.white);

this.setBackground(new Color(32, 32, 32));

this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0),
BorderFactory.createLineBorder(Color.BLACK, 2)));

// Row 0 holds a spacer, the centered label and the delete button. Row 1 holds guiPanel spanning
// all three columns.
this.setLayout(new GridBagLayout());

// MAIN LABEL
this.mainLabel = new JLabel("New Partner Feed");
c.gridx = 1;
c.gridy = 0;
c.weightx = 1.0;
c.anchor = GridBagConstraints.CENTER;
this.add(this.mainLabel, c);

// DELETE BUTTON
GridBagConstraints c2 = new GridBagConstraints();
c2.gridx = 2;
c2.gridy = 0;
c2.anchor = GridBagConstraints.LINE_END;
deleteButton = new JButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
deleteButton.setBackground(new Color(0, 0, 0, 0));
deleteButton.setBorder(null);
deleteButton.setMargin(new Insets(0, 0, 0, 0));
deleteButton.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent event) {
try {
Icon icon = new SvgIcon("images/exclamation_triangle.svg");
// If the SVG icon fails to load, a TranscoderException is thrown before the dialog opens and the
// entry is not removed.
int input = JOptionPane.showConfirmDialog(mapPage.mapKit.getMainMap(),
"Do you want to remove this?", "Remove Partner Feed Instance",
JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
if (input == JOptionPane.YES_OPTION) {
// Any mouse capture on the map is cancelled before the entry is removed.
mapPage.cancelMouseCapture();
mapPage.removePartnerFeedComponent(PartnerFeedComponent.this);
}
}
catch (TranscoderException e) {
Log.error(LOG_ID, "loading svgicon", e);
}
}
});
this.add(this.deleteButton, c2);

c2 = new GridBagConstraints();
c2.gridx = 0;
c2.gridy = 0;
// The invisible box matches the delete button's size in column 0, so the label in column 1 sits
// centered between equal side columns.
Component comp = Box.createRigidArea(this.deleteButton.getPreferredSize());
this.add(comp, c2);

// GUI PANEL
this.guiPanel = new JPanel();
c.gridy++;
c.gridx = 0;
c.gridwidth = 3;
c.anchor = GridBagConstraints.LINE_START;
this.add(this.guiPanel, c);

// PROVIDER SELECTOR
providerSelector = new JComboBox<String>(PartnerFeedProviderFactory.getAvailableProviderNames());
providerSelector.addActionListener(new ActionListener() {
public void actionPerformed(ActionEvent event) {
// Every selection builds a fresh provider through the factory and replaces any earlier
// providerInstance.
JComboBox<String> cb = (JComboBox<String>)event.getSource();
String name = (String) cb.getSelectedItem();
providerInstance = PartnerFeedProviderFactory.getInstance(name, PartnerFeedComponent.this);
if (providerInstance != null) {
guiPanel.removeAll();
mainLabel.setText(name);
guiPanel.add(providerInstance.createGui());
// Revalidating from guiPanel up through every ancestor lets the new provider GUI's size reach the
// enclosing layouts.
for (Component c = guiPanel; c != null; c = c.getParent()) {
c.revalidate();
}
startProcess();
}
}
});
// The combo box starts hidden while the spinner shows; the first constructor makes it visible
// later.
this.providerSelector.setVisible(false);
this.providerSelector.addComponentListener(new ComponentListener() {
public void componentShown(ComponentEvent e) {
SwingUtilities.invokeLater(() -> {
// if there is a user-created instance, we have already replaced the jcombobox w/ ui
if (providerInstance == null && PartnerFeedProviderFactory.getAvailableProviderNames().length == 1) {
String name = PartnerFeedProviderFactory.getAvailableProviderNames()[0];
providerInstance = PartnerFeedProviderFactory.getInstance(name, PartnerFeedComponent.this);
if (providerInstance != null) {
guiPanel.removeAll();
mainLabel.setText(name);
revalidate();
// A dynamic tracking provider picked this way also loses its delete button.
if (providerInstance instanceof PartnerFeedDynamicTrackingProvider) {
deleteButton.setVisible(false);
}
guiPanel.add(providerInstance.createGui());
for (Component c = guiPanel; c != null; c = c.getParent()) {
c.revalidate();
}
startProcess();
}
}
});
}

public void componentResized(ComponentEvent e) {
}

public void componentMoved(ComponentEvent e) {
}

public void componentHidden(ComponentEvent e) {
}
});
this.guiPanel.add(providerSelector);

// SPINNER
spinner = new JLabel(EasyIcon.getIcon("images/Ajax-loader.gif"));
this.guiPanel.add(spinner);
this.revalidate();
this.repaint();
}

/**
* @see java.awt.Component#getPreferredSize()
*/
@Override
public Dimension getPreferredSize() {
// Returns the inherited size unchanged.
Dimension dim = super.getPreferredSize();
return dim;
}

/**
* @see java.awt.Component#getMinimumSize()
*/
@Override
public Dimension getMinimumSize() {
Dimension dim = super.getMinimumSize();
return dim;
}

/**
* @see java.awt.Component#getMaximumSize()
*/
@Override
public Dimension getMaximumSize() {
Dimension mdim = super.getMaximumSize();
Dimension pdim = super.getPreferredSize();
// The inherited maximum width is kept, but the height is clamped to the preferred height so a
// parent layout does not stretch the entry vertically.
mdim.setSize(mdim.getWidth(), pdim.getHeight());
return mdim;
}

/**
 * Accepts optional leading "(", "[" or spaces, two runs of digits, dots and signs separated by a
 * comma and/or spaces, and optional trailing ")", "]" or spaces; "[(0.123456789, 2)" yields lat
 * 0.123456789, lon 2.
 */
private static Pattern GEO_POSITION_PATTERN = Pattern.compile("[(\\s\\[]*([\\d.+-]+)[,\\s]+([\\d.+-]+)[)\\s\\]]*");

public static GeoPosition parseGeoPositionString(String s) throws Exception {
Matcher m = GEO_POSITION_PATTERN.matcher(s);
// matches() needs the whole string to fit the pattern, which always has exactly two groups. Text
// like "1.2.3" still matches but makes parseDouble throw a NumberFormatException, which propagates
// to the caller.
if (m.matches() && m.groupCount() == 2) {
Double lat = Double.parseDouble(m.group(1));
Double lon = Double.parseDouble(m.group(2));
return new GeoPosition(lat, lon);
}
else {
throw new Exception("error parsing '" + s + "' as lat, lon");
}
}

public static String formatLastSampleTime(Date lastSample) {
if (lastSample == null) {
return "--";
}

// within 12 hours show the time of day, otherwise the date
String formatSpecifier = "hh:mmaa zzz";
// 43200000 ms is 12 hours. Older samples show the date, while newer or future ones show the time
// of day.
if (System.currentTimeMillis() - lastSample.getTime() > 43200000L) {
formatSpecifier = "MM/dd/yyyy";
}
// The formatter uses the default locale and time zone.
SimpleDateFormat fmt = new SimpleDateFormat(formatSpecifier);
return fmt.format(lastSample);
}

public static void main(String[] args) {
// "absd" fails to match and prints an error, "0,1" parses to 0,1, and the bracketed case parses to
// 0.123456789,2.
String[] tests = { "absd", "0,1", "[(0.123456789, 2)" };
for (String t : tests) {
try {
GeoPosition gp = parseGeoPositionString(t);
System.out.println("gp '" + t + "' = " + gp);
}
catch (Exception e) {
System.out.println("test string \"" + t + "\" has err " + e);
}
}
}
}
