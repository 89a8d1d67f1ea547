/*
 * Lets a user look up a unit by one of several identifiers and jump from a hit to its
 * organization. Each Find button, or Enter in its field, checks the input and sends an MsgFindUnit
 * carrying only that field through the CommandCenter's solarnet control protocol. Replies come
 * back later through results(), which refills the shared list model on the Swing event thread.
 * Selecting a hit copies it to the clipboard and enables Go, which parses the organization and
 * unit name out of the line, switches to that organization and filters the message board by the
 * unit.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.util.Utilities;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class FindUnitDialog implements ActionListener
  {
    private static final String LOG_ID = "FIND_UNIT";
    
    JDialog dialog;
    CommandCenter controlCenter;
    
    private final JTextField
      id,
      factoryID,
      ipAddress;
    
    private final JButton
      findButton,
      closeButton,
      factoryFindButton,
      ipAddressFindButton,
      goButton = new JButton(TR.get("Go to Organization"));
    
    /**
     * Model behind resultsList; results() is the only place that replaces its contents.
     */
    private final DefaultListModel<String> results = new DefaultListModel<String>();
    private final JList<String> resultsList;
    private JTextField meid;
    private JButton meidFindButton;
    /**
     * The software-version field and its button are built only when App.hasThePower is set, so
     * both stay null otherwise.
     */
    private JTextField swVersion;
    private JButton swVersionFindButton;
    
    public FindUnitDialog(CommandCenter controlCenter)
      {
        this.controlCenter = controlCenter;
        
        // With a null owner the dialog is top-level; HIDE_ON_CLOSE keeps the instance alive, so
        // show() can reopen it with the last inputs and results still in place.
        dialog = new JDialog((Window)null, TR.get("Find Unit"));
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        final Container pane = dialog.getContentPane();
        
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        Box line = Box.createHorizontalBox();
        pane.add(line);
        line.add(new JLabel(" "+TR.get("SolarComm ID:")));
        
        id = new JTextField();
        line.add(id);
        id.addActionListener(this);
        // Capping the height at 60 keeps BoxLayout from stretching the input rows, which leaves
        // the spare vertical space to the results list.
        id.setMaximumSize(new Dimension(50000, 60));
        findButton = new JButton(TR.get("Find"));
        line.add(findButton);
        findButton.addActionListener(this);
        
        line = Box.createHorizontalBox();
        pane.add(line);
        line.add(new JLabel(" "+TR.get("Factory Serial #:")));
        
        factoryID = new JTextField();
        line.add(factoryID);
        factoryID.addActionListener(this);
        factoryID.setMaximumSize(new Dimension(50000, 60));
        factoryFindButton = new JButton(TR.get("Find"));
        line.add(factoryFindButton);
        factoryFindButton.addActionListener(this);
        
        line = Box.createHorizontalBox();
        pane.add(line);
        line.add(new JLabel(" "+TR.get("IP Address:")));
        
        ipAddress = new JTextField();
        line.add(ipAddress);
        ipAddress.addActionListener(this);
        ipAddress.setMaximumSize(new Dimension(50000, 60));
        ipAddressFindButton = new JButton(TR.get("Find"));
        line.add(ipAddressFindButton);
        ipAddressFindButton.addActionListener(this);

        line = Box.createHorizontalBox();
        pane.add(line);
        line.add(new JLabel(" "+TR.get("MEID:")));
        
        meid = new JTextField();
        line.add(meid);
        meid.addActionListener(this);
        meid.setMaximumSize(new Dimension(50000, 60));
        meidFindButton = new JButton(TR.get("Find"));
        line.add(meidFindButton);
        meidFindButton.addActionListener(this);

        if (App.hasThePower)
          {
            line = Box.createHorizontalBox();
            pane.add(line);
            line.add(new JLabel(" "+TR.get("Software Version:")));
            swVersion = new JTextField();
            line.add(swVersion);
            swVersion.addActionListener(this);
            swVersion.setMaximumSize(new Dimension(50000, 60));
            swVersionFindButton = new JButton(TR.get("Find"));
            line.add(swVersionFindButton);
            swVersionFindButton.addActionListener(this);
          }
        
        resultsList = new JList<String>(results);
        // Fires on every selection change, including when results() clears the model, so Go is
        // turned off again once nothing is selected.
        resultsList.addListSelectionListener(ev -> itemSelected());
        final JScrollPane sp = new JScrollPane(resultsList);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The oversized preferred size makes the results pane claim whatever room the fixed-height
        // rows leave.
        sp.setPreferredSize(new Dimension(10000, 10000));
        pane.add(sp);
        
        dialog.setSize(640, 480);
        
        line = Box.createHorizontalBox();
        pane.add(line);
        
        line.add(goButton);
        goButton.addActionListener(this);
        goButton.setEnabled(false);
        
        line.add(Box.createHorizontalGlue());
        closeButton = new JButton(TR.get("Done"));
        line.add(closeButton);
        closeButton.addActionListener(this);
      }
    
    public void show()
      {
        dialog.setVisible(true);
        // Focus is requested after the dialog is visible because a hidden window cannot take
        // focus.
        id.requestFocusInWindow();
      }

    /**
     * Enables Go only while a row is selected and copies that row's full text to the system
     * clipboard.
     */
    private void itemSelected()
      {
        System.out.println("Yeah!");
        goButton.setEnabled(resultsList.getSelectedIndex() != -1);
        if (resultsList.getSelectedIndex() != -1) {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(resultsList.getSelectedValue().toString()), null);
        }
      }
    
    /**
     * Text fields appear next to their buttons because JTextField fires an action on Enter. The
     * MEID, software-version and Done checks are separate ifs after the else-if chain, but at most
     * one branch matches, since an event has one source.
     */
    public void actionPerformed(ActionEvent event)
      {
        Object source = event.getSource();
        
        if (source == id || source == findButton)
          {
            findUnitBySolarCommID();
          }
        else if (source == factoryID || source == factoryFindButton)
          {
            findUnitByFactoryID();
          }
        else if (source == ipAddress || source == ipAddressFindButton)
          {
            findUnitByIPAddress();
          }
        else if (source == goButton)
          {
            // A hit of the form "X => OrgA.Unit7 (active)" gives org "OrgA", from after " => " up
            // to the first following '.', and unit_name "Unit7", up to the status marker.
            String line = resultsList.getSelectedValue();
            Log.info(LOG_ID, "Switching to %s", line);
            int pos = line.indexOf(" => ");
            if (pos == -1)
              {
                CommandCenter.alert("The line does not indicate an organization to switch to.");
                return;
              }
            pos += 4;
            int pos2 = line.indexOf('.', pos);
            String org = line.substring(pos, pos2);
            CommandCenter.switchToOrganizationName(org);
            CommandCenter.setCurrentTab(1);
            int pos3 = line.indexOf(" (active)");
            if (pos3 == -1)
              pos3 = line.indexOf(" (deactivated)");
            String unit_name = line.substring(pos2+1, pos3);
            dialog.setVisible(false);
            // The filter is applied after a one-second pause on a separate thread, then handed
            // back to the event thread with invokeLater, so this handler returns without blocking
            // the UI.
            new Thread(() -> 
                         {
                           Utilities.sleep(1000);
                           SwingUtilities.invokeLater(() -> CommandCenter.setMessageBoardQuickFilterText(unit_name));
                         }
                      ).start();
          }
        if (source == meidFindButton) {
            findUnitByMeid();
        }
        if (source == swVersionFindButton) {
            findUnitBySwVersion();
        }
        if (source == closeButton)
          {
            dialog.setVisible(false);
          }
      }
    
    private void findUnitByMeid()
    {
        // Any non-empty text is sent as is; no format check is done on the MEID.
        String text = meid.getText();
        if(text.isEmpty())
        {
            CommandCenter.alert("You must enter a MEID to search by MEID.");
            return;
        }
        MsgFindUnit msg = new MsgFindUnit();
        msg.meid = text;
        try
        {
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Log.error(LOG_ID, ex);
        }
        catch(Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    private void findUnitBySwVersion()
    {
        String text = swVersion.getText();
        if(text.isEmpty())
        {
            CommandCenter.alert("You must enter a SW Version to search by SW Version.");
            return;
        }
        MsgFindUnit msg = new MsgFindUnit();
        msg.swVersion = text;
        try
        {
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        }
        catch(Exception ex)
        {
            Log.error(LOG_ID, ex);
        }
        catch(Error ex) {
            Log.error(LOG_ID, ex);
        }
    }
    private void findUnitByFactoryID()
      {
        String text = factoryID.getText();
        
        // Checked before any message is built, so a rejected serial sends nothing.
        if(!checkFactoryID(text))
          {
            CommandCenter.alert("\""+text+"\" "+TR.get("is not a valid SolarText Serial Number"));
            return;
          }
        
        MsgFindUnit msg = new MsgFindUnit();
        msg.factorySerialNumber = text;
        
        try
          {
            controlCenter.solarnetControlProtocol.sendMessage(msg);
          }
        catch(Exception ex)
          {
            Log.error(LOG_ID, ex);
          }
      }
    
    private void findUnitBySolarCommID()
      {
        // Validate the ID.
        String text = id.getText();
        
        // A SolarComm ID must be exactly six characters: five digits plus a trailing check digit,
        // as checked below.
        if (text.length() != 6)
          {
            CommandCenter.alert(TR.get("You must input a valid Factory ID"));
            return;
          }

        // checkSolarCommID parses hexadecimal, so non-hex text throws NumberFormatException, which
        // this method does not catch.
        if(!checkSolarCommID(text))
          {
            CommandCenter.alert("\""+text+"\" "+TR.get("is not a valid SolarComm ID"));
            return;
          }
        
        MsgFindUnit msg = new MsgFindUnit();
        msg.solarcommID = text;
        
        try
          {
            controlCenter.solarnetControlProtocol.sendMessage(msg);
          }
        catch(Exception ex)
          {
            Log.error(LOG_ID, ex);
          }
      }

    private void findUnitByIPAddress()
      {
        // Validate the address.
        String text = ipAddress.getText();

        // Only a minimum length of three characters is checked; the address text goes to the
        // server unchanged.
        if (text.length() < 3)
          {
            CommandCenter.alert(TR.get("You must input a valid IP address"));
            return;
          }

        MsgFindUnit msg = new MsgFindUnit();
        msg.ipAddress = text;
        
        try
          {
            controlCenter.solarnetControlProtocol.sendMessage(msg);
          }
        catch(Exception ex)
          {
            Log.error(LOG_ID, ex);
          }
      }
    
    /**
     * Weights the digits before the check digit 7, 6, 5, 4, 3, 2 from the right, adds 7 and
     * compares the low hex digit. For "12345C": 7+5*7+4*6+3*5+2*4+1*3 = 92 = 0x5C, low digit C, so
     * it passes. For a six-digit ID the weight-2 step always sees a zero digit.
     */
    public static boolean checkSolarCommID(String idText) throws NumberFormatException
      {
        long id = Long.parseLong(idText, 16);
        
        // Drops the check digit so the loop works on the remaining digits, least significant
        // first.
        long significant_digits = id >> 4;
        
        /* Hard code in the first digit so using the formula isn't required. */
        long total = 7;
        
        for (int i = 7; i > 1; i--)
          {
            total += i * (significant_digits & 0x0f);
            significant_digits = significant_digits >> 4;
          }
                        
        /* Then compare against the check digit */
        
        return (id & 0x0f) == (total & 0x0f);
      }
    
    public static boolean checkFactoryID(String idText) throws NumberFormatException
      {
        return true;
      }
    
    /**
     * Can be called off the event thread; invokeLater moves the clearing and refilling of the list
     * model onto it.
     */
    public void results(MsgFindUnit msg)
      {
        SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
              {
                results.clear();
                // Lines containing "(active)" sort ahead of all others. Arrays.sort on objects is
                // stable, so each group keeps the server's order.
                Arrays.sort(msg.results,
                            // the following pushes matches without (active)
                            // to the bottom of the list.
                            (a, b) -> a.indexOf("(active)") != -1 ?
                              (b.indexOf("(active)") != -1 ? 0 : -1) :
                              (b.indexOf("(active)") != -1 ? 1 : 0));
                for (String r : msg.results)
                  results.addElement(r);
              }
          });
      }
  }
