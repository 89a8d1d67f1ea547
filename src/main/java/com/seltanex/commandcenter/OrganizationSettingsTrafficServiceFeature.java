/*
 * Lets a user choose which traffic service providers an organization uses, showing one checkbox
 * per provider and a text area with the change history. setOrganizationId clears the view and
 * sends a fetch request. The reply arrives through trafficServiceSensorResponse, which rebuilds
 * the checkboxes sorted by description, fills in the history and snapshots the saved provider ids.
 * save compares the checkboxes against that snapshot and sends a message only when something
 * differs. All UI changes are queued onto the Swing event thread, while currentOrganizationId and
 * savedProviderIdSet are shared under the object's lock.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;
import com.seltanex.trafficservice.TrafficServiceClientInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OrganizationSettingsTrafficServiceFeature
{
  public static final String LOG_ID = "OrganizationSettingsTrafficServiceFeature";  
  private Container contentPane;
  private String currentOrganizationId = null;
  /**
   * Each checkbox's name holds the providerId and its text holds the description, and the list is
   * kept in description order.
   */
  private List<JCheckBox> providerCheckboxes = new ArrayList<>();
  private JTextArea history = new JTextArea();
  private JScrollPane historyScrollPane = new JScrollPane(history);
  /**
   * Provider ids as last loaded from the server, used by detectChanges as the baseline for the
   * current selection.
   */
  private Set<String> savedProviderIdSet = new HashSet<>();
  
  public OrganizationSettingsTrafficServiceFeature()
  {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("constructor must run in EDT");
    }
    
    contentPane = Box.createVerticalBox();
    // providerCheckboxes is still empty here, so only the label, the history heading and the
    // history pane appear until a response arrives.
    createGui();
  }
  
  /** 
   * Save traffic service settings to the server. 
   */
  public synchronized void save()
  {
    // detectChanges never returns null, so an empty list means nothing is sent; for example, with
    // saved {A} and checkboxes A and B both ticked, the list is just "added " plus B's text.
    List<String> changes = detectChanges();
    if (changes != null && changes.size() > 0) {
      MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
      msg.organizationSettings = new MsgTrafficServiceConfiguration();
      
      // The full selected set is sent, not only the delta; the delta travels separately as change
      // history entries.
      msg.organizationSettings.serviceProviderIds = providerCheckboxes.stream()
          .filter(cb -> cb.isSelected()).map(cb -> cb.getName())
          .toArray(String[]::new);
      
      msg.organizationSettings.changeHistory = changes.stream()
          .map(s -> new MsgTrafficServiceConfiguration.ChangeHistory(s))
          .toArray(MsgTrafficServiceConfiguration.ChangeHistory[]::new);
  
      // A failed send is only logged, and savedProviderIdSet is not touched on either outcome, so
      // the baseline changes only when a new server response arrives.
      try {
        CommandCenter.sendControlMessage(msg);
      } catch(IOException e) {
        Log.error(LOG_ID, "sendControlMessage failed for save", e);
      }      
    }
  }
  
  public void setOrganizationId(String orgId)
  {
    // orgId must not be null. Asking again for the organization already loaded skips the refetch
    // and keeps any unsaved checkbox changes.
    if (orgId.equals(currentOrganizationId)) {
      return;
    }
    
    // clear resets currentOrganizationId to null, so a repeat call with the same id before the
    // response arrives sends another fetch.
    clear();
    
    MsgTrafficServiceSensor msg = new MsgTrafficServiceSensor();
    msg.fetchOrganizationSettings = true;
    try {
      CommandCenter.sendControlMessage(msg);
    } catch(IOException e) {
      Log.error(LOG_ID, "sendControlMessage failed for fetch", e);
    }
  }
  
  public void trafficServiceSensorResponse(MsgTrafficServiceSensor msg)
  {
    // A response missing either the provider map or the settings is ignored and leaves the current
    // view as it is.
    if (msg.providerMap == null || msg.organizationSettings == null) {
      return;
    }
    
    // clear queues its UI wipe before the invokeLater below, so on the event thread the wipe runs
    // first and cannot remove the new checkboxes.
    clear();
    
    // Receive the (global list of) provider map and this organization's settings.
    Map<String, TrafficServiceClientInfo> providersOrderedByDescription = new TreeMap<>();
    // The map is keyed by description, so providers that share a description collapse into one
    // entry (the last one wins), and the TreeMap orders the checkboxes alphabetically.
    msg.providerMap.forEach((id,info) -> { 
      providersOrderedByDescription.put(info.description, info);
    });
    
    SwingUtilities.invokeLater(() -> {
      // Create checkboxes for all available providers; pre-select this organization's current providers
      providersOrderedByDescription.forEach((desc,info) -> {
        // A box starts ticked only when its providerId appears in the organization's saved list; a
        // null list leaves every box unticked.
        JCheckBox cb = new JCheckBox(desc, msg.organizationSettings.serviceProviderIds != null 
            && Arrays.stream(msg.organizationSettings.serviceProviderIds).anyMatch(s -> s.equals(info.providerId)));
        cb.setName(info.providerId); // store the providerId in the checkbox's name field
        providerCheckboxes.add(cb);
      });       
      
      history.setText(MsgTrafficServiceConfiguration.ChangeHistory.formatHistory(msg.organizationSettings.changeHistory));
      
      // The components changed after the pane was shown, so revalidate and repaint are needed for
      // the new checkboxes to be laid out and drawn.
      createGui();
      contentPane.revalidate();
      contentPane.repaint();
  
      // This takes the same lock as save and clear, so a save sees the organization id and its
      // baseline set together.
      synchronized(this) {
        // Snapshot the set of saved provider Ids for change detection on save operation.
        currentOrganizationId = msg.organizationSettings.organizationId;        
        savedProviderIdSet.clear();
        if (msg.organizationSettings.serviceProviderIds != null) {
          Arrays.stream(msg.organizationSettings.serviceProviderIds).forEach(id -> savedProviderIdSet.add(id));
        }
      }
      
      // The nested invokeLater runs after the layout queued by revalidate, so the history view is
      // scrolled back to the top once the new text is in place.
      SwingUtilities.invokeLater(() -> {
        history.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
      });
    });    
  }
  
  /**
   * Method to return the pane this GUI creates.
   */
  public Container getContainer()
  {
    return contentPane;
  }
  
  private void createGui()
  {
    // Clearing first lets this method be called again after a response without duplicating the
    // label, checkboxes or history pane.
    contentPane.removeAll();
    
    // Add help label
    JComponent comp = new JLabel(TR.get("Select Traffic Services For Organization"));
    comp.setAlignmentX(Component.LEFT_ALIGNMENT);
    contentPane.add(comp);
    contentPane.add(Box.createVerticalStrut(8));
    
    // Add checkboxes for all available providers.
    providerCheckboxes.forEach(cb -> { contentPane.add(cb);});
 
    // Add history
    comp = new SeparatorTitled("History");
    // Capping the height at the preferred height stops the vertical box from stretching the
    // separator, so spare height goes to the history scroll pane.
    comp.setMaximumSize(new Dimension(comp.getMaximumSize().width, comp.getPreferredSize().height));
    contentPane.add(comp);
    contentPane.add(historyScrollPane);
  }

  private synchronized void clear()
  {
    // The id is reset immediately under the lock, while the widgets are wiped later on the event
    // thread.
    currentOrganizationId = null; 
    
    // Clear the UI
    SwingUtilities.invokeLater(() -> {
      contentPane.removeAll();
      providerCheckboxes.clear();
      history.setText("");
      contentPane.revalidate();
      contentPane.repaint();
    });    
  }
  
  /** 
   * Returns change summaries for adding or removing providers.
   */
  private List<String> detectChanges()
  {
    // Checkboxes are matched by providerId (the name) but reported by display text. A saved id
    // that has no checkbox produces no entry.
    List<String> changes = new ArrayList<>();
    providerCheckboxes.forEach(cb -> {
      if (cb.isSelected()) {
        if (!savedProviderIdSet.contains(cb.getName())) {
          changes.add("added " + cb.getText());
        }
      } else if (savedProviderIdSet.contains(cb.getName())) {
        changes.add("removed " + cb.getText());
      }
    });
    return changes;
  }
}
