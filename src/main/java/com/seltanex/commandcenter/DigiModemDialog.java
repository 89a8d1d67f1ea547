package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUnitSensorDebug;
import com.seltanex.util.Utilities;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for editing the unit's remote Digi modem IDs and viewing modem status. It is shown as
 * soon as it is constructed.
 */
public class DigiModemDialog {
    private static final String LOG_ID = "DigiModemDialog";
    
    JDialog dialog;
    private JTextArea statusTextArea;
    private final CmsUnitManagementPane cmsPane;
    
    DigiModemDialog(CmsUnitManagementPane cmsUnitManagementPane)
    {
        this.cmsPane = cmsUnitManagementPane;
        createGUI();
    }
    
    StringBuilder statusText = new StringBuilder();
    private JTextField idField;
    private volatile String unitRemoteModemIDs;
    
    private void createGUI() {
        // A null owner makes this an ownerless, modeless dialog.
        dialog = new JDialog((JDialog)null, TR.get("Digi Radio Modem Setup"));
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        JTextArea info;
        pane.add(info = new JTextArea());
        info.setEditable(false);
        info.setLineWrap(true);
        info.setMargin(new Insets(8, 8, 8, 8));
        info.setText(TR.get("Enter the IDs of the remote Digi Radio Modems, separated by commas."));
        
        Box line;
        pane.add(line = Box.createHorizontalBox());
        line.add(new JLabel(" " + TR.get("Remote Digi Modem IDs") + ": "));
        line.add(idField = new JTextField());
        
        pane.add(line = Box.createHorizontalBox());
        {
            line.add(Box.createHorizontalGlue());
            JButton button;
            line.add(button = new JButton(TR.get("Save")));
            button.addActionListener((ev) -> {
                saveDigiModems();
            });
        }
        
        pane.add(Box.createVerticalStrut(16));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(16));
        
        pane.add(line = Box.createHorizontalBox());
        {
            JButton button;
            button = new JButton(TR.get("Fetch Modem Status"));
            button.addActionListener((e) -> {
                addStatusText("Fetching...\n");
                cmsPane.fetchDigiModemStatus();
            });
            line.add(Box.createHorizontalGlue());
            line.add(button);
            line.add(Box.createHorizontalGlue());

            statusTextArea = new JTextArea();
            statusTextArea.setEditable(false);
            JScrollPane sp = new JScrollPane(statusTextArea);
            // An oversized preferred size lets the status area take whatever room the 720x1280
            // dialog leaves.
            sp.setPreferredSize(new Dimension(10000, 10000));
            pane.add(sp);
            
            pane.add(line = Box.createHorizontalBox());
            line.add(Box.createHorizontalGlue());
            button = new JButton(TR.get("Done"));
            line.add(button);
            button.addActionListener((ActionEvent ev) -> {
                // Until the unit has reported its IDs there is nothing to compare, so Done closes
                // without asking. Both sides are compared in config format, so spacing or comma
                // differences alone are not treated as changes.
                if (this.unitRemoteModemIDs != null) {
                    if (!this.unitRemoteModemIDs.equals(toConfigVariableFormat(idField.getText()))){
                        if (JOptionPane.showConfirmDialog(dialog, "There are unsaved changes to the ID field. Close anyway?", "Discard Changes?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                }
                dialog.setVisible(false);
            });
            
        }
        dialog.setSize(720, 1280);
        dialog.setVisible(true);
    }

    /**
     * Trims the text, turns commas into spaces, then collapses each whitespace run into one tab.
     * For example, " 12, 34  56 " becomes 12, 34 and 56 separated by single tabs. Null stays null,
     * and blank input gives an empty string.
     */
    private static String toConfigVariableFormat(String id) {
        if (id == null) {
            return null;
        }
        
        id = id.trim()
               .replaceAll(",", " ")
               .replaceAll("\\s+", "\t");
        
        return id;
    }
    
    private void saveDigiModems() {
        String id = toConfigVariableFormat(idField.getText());
        cmsPane.sendConfigurationVariable("Remote Digi Modem IDs", id);
    }
    
    public void setModemStatusText(String text)
    {
        SwingUtilities.invokeLater(() -> statusTextArea.setText(text));
    }

    public void show() {
        dialog.setVisible(true);
    }
    
    /**
     * Runs on the Swing event thread. The accumulated text only grows and is never cleared.
     */
    private void addStatusText(String text) {
        statusText.append(text);
        statusTextArea.setText(statusText.toString());
    }
    
    public void sensorStatus(MsgUnitSensorDebug msg) {
        SwingUtilities.invokeLater(() -> {
            StringBuilder txt = new StringBuilder();
            txt.append("================================\n");
            if (msg.result != null) {
                txt.append(msg.result);
            }
            txt.append("================================\n");
            addStatusText(txt.toString());
        });
    }

    /**
     * The unit keeps the IDs tab-separated, and they are shown comma-separated. The field is set
     * off the event thread, hence volatile, and is read by the Done check.
     */
    public void remoteModemIDs(String value) {
        Log.info(LOG_ID, "remoteModemIDs(%s)", value);
        unitRemoteModemIDs = value;
        SwingUtilities.invokeLater(() -> {
            idField.setText(Utilities.join(",", value.split("\t")));
        });
    }
}
