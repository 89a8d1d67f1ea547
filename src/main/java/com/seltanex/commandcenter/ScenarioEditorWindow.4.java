package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.util.EasyIcon;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

// This file is one part of a larger class, showing the section that manages the unit role lines,
// the text substitution rules and the virtual source list of the scenario editor window.
// Members declared in other parts that this section uses:
//   private MsgItsDataSources.ItsSource[] getAvailableSources()
//   MsgScenarioList.ScenarioAction[] getActions(int type)
//   private void alert(String text)
//   private static void rationalize(JComponent c)
public class ScenarioEditorWindow
{

    /**
     * One editable row for a unit role. Type 0 is a sensor role and type 1 is a target role. Rows
     * order by role name.
     */
    private final class UnitRoleLine extends JComponent implements Comparable<UnitRoleLine>
    {
        private static final long serialVersionUID = 1L;
        private String roleID = null;
        private JTextField text;
        private JLabel sourceLabel;
        private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<MsgItsDataSources.ItsSource>();
        private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<MsgScenarioList.ScenarioAction>();
        private MsgItsDataSources.ItsSource source = null;
        private MsgScenarioList.ScenarioAction target = null;
        private int type;
        private JComboBox<DropdownUnitType> typeDropdown;

        public UnitRoleLine(int type) { 
            this.type = type;
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            
            add(new JLabel(TR.get("Role Name")+": "));
            text = new JTextField(14);
            // Capping the size at its preferred size keeps BoxLayout from stretching the field
            // across the row.
            text.setMaximumSize(text.getPreferredSize());
            add(text);

            add(new ThinHorizontalStrut(12));
            
            add(new JLabel(TR.get("Type")+": "));
            typeDropdown = getTypeDropdown(type);
            typeDropdown.setMaximumSize(typeDropdown.getPreferredSize());
            add(typeDropdown);
            
            
            add(new ThinHorizontalStrut(12));
            add(new JLabel(TR.get("Implemented by:")+" "));
            add(sourceLabel = new JLabel("[none]"));
            sourceLabel.setForeground(Color.BLUE);
            add(new ThinHorizontalStrut(8));
            JButton b = new JButton(TR.get("Change"));
            add(b);
            b.addActionListener((ev)-> { changeSource(); });
            add(Box.createHorizontalGlue());
            
            b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
            b.addActionListener((ev)-> 
            {
                // Type 1 lines belong to the target list and panel, others to the sensor ones.
                // Both the list and the panel are updated so they stay in step.
                if(type == 1)
                {
                    unitTargetRoles.remove(this);
                    unitTargetRolePanel.remove(this);
                    unitTargetRolePanel.revalidate();
                }
                else
                {
                    unitSensorRoles.remove(this);
                    unitSensorRolePanel.remove(this);
                    unitSensorRolePanel.revalidate();
                }
            });
            add(b);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        }
        
        private void changeSource()
        {
            // Type 0 is a sensor role and picks a data source. Any other type picks among the
            // sorted target actions.
            if(type == 0)
            {
                ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
                MsgItsDataSources.ItsSource src = dialog.getSelection("Please select a data source", "Select", getAvailableSources(), sourceCellRenderer);
                // A null selection (cancel) keeps the current choice.
                if(src != null)
                {
                    source = src;
                    sourceLabel.setText(src.name);
                }
            }
            else //TARGET Role
            {
                MsgScenarioList.ScenarioAction[] actions = getActions(1);
                Arrays.sort(actions);
                ListDialog<MsgScenarioList.ScenarioAction> dialog = new ListDialog<>();
                MsgScenarioList.ScenarioAction trgt = dialog.getSelection("Please select a target", "Select", actions, actionCellRenderer);
                if(trgt != null)
                {
                    target = trgt;
                    sourceLabel.setText(trgt.targetName);
                }
            }
        }
        
        public void takeValues(MsgScenarioList.Role r)
        {
            System.out.printf("UnitRoleLine.takeValues(%s)\n", r);
            roleID = r.id;
            type = r.roleType;
            text.setText(r.roleName);
            // Selects the entry whose id equals r.type. If none matches, the default first entry
            // stays selected.
            for(int i=0; i<typeDropdown.getItemCount(); i++)
            {
                if(r.type == typeDropdown.getItemAt(i).id)
                    typeDropdown.setSelectedIndex(i);
            }
            
            if(r.currentImplementerID != null)
            {
                // Non-sensor roles resolve the implementer against the action targets and return
                // whether it is found or not, so the sensor lookup below never runs for them. If
                // it is not found, the label and target stay as they were.
                if(type != 0)
                {
                    MsgScenarioList.ScenarioAction[] actions = getActions(1);
                    System.out.println("Looking for "+r.currentImplementerID + " in "+actions.length+" items.");
                    for(MsgScenarioList.ScenarioAction a : actions)
                    {
                        if(r.currentImplementerID.equals(a.target))
                        {
                            target = a;
                            sourceLabel.setText(a.targetName);
                            return;
                        }
                    }
                    return;
                }
                
                // Sensor roles match by plain ID, and the first match wins.
                MsgItsDataSources.ItsSource[] avail = getAvailableSources();
                if(avail != null)
                {
                    for(MsgItsDataSources.ItsSource s : avail)
                    {
                        if(r.currentImplementerID.equals(s.id))
                        {
                            source = s;
                            sourceLabel.setText(s.name);
                            break;
                        }
                    }
                }
                
                if(source == null)
                    Log.info("ScenarioEditorWindow", "Couldn't find source %s", r.currentImplementerID); 
                    
            }
        }
        
        /**
         * Only the role name is checked. A role with no implementer passes.
         */
        public boolean validate(boolean giveFeedback)
        {
            if(text.getText().length() == 0)
            {
                if(giveFeedback)
                    alert(TR.get("Unit Roles cannot have empty placeholder text."));
                return false;
            }
            return true;
        }
        
        private String getID()
        {
            if(roleID != null)
                return roleID;
            else
                return roleID = String.format("%x", (System.currentTimeMillis() ^ text.getText().hashCode()));
        }
        public MsgScenarioList.Role toRole()
        {
            MsgScenarioList.Role r = new MsgScenarioList.Role();
            r.id = getID();
            r.roleName = text.getText();
            
            // The implementer ID is set only once something has been chosen, otherwise it is left
            // unset.
            if(type == 1) //Target
            {
                if(target != null) 
                {
                    System.out.println("Setting currentImplementerID to "+target.target);
                    r.currentImplementerID = target.target;
                }
            }
            else
            {
                if(source != null)
                    r.currentImplementerID = source.id;
            }
            
            r.roleType = type;
            // The dropdown always has items and is not editable, so the selected index is never -1
            // here.
            r.type = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            return r;
        }
        
        /**
         * id and sensorID both carry the same line ID.
         */
        public MsgItsDataSources.ItsSource toItsSource()
        {
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.id = getID();
            s.sensorID = getID();
            s.name = text.getText();
            s.readingType = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            
            return s;
        }
        
        /**
         * id and target both carry the same line ID.
         */
        public MsgScenarioList.ScenarioAction toScenarioAction()
        {
            MsgScenarioList.ScenarioAction a = new MsgScenarioList.ScenarioAction();
            a.id = getID();
            a.targetName = text.getText();
            a.target = getID();
            a.type = typeDropdown.getItemAt(typeDropdown.getSelectedIndex()).id;
            
            return a;
        }
        
        /**
         * Type 1 offers only the message board type; other types offer the sensor reading types.
         * The ids are what toRole stores in Role.type and what takeValues matches against.
         */
        private JComboBox<DropdownUnitType> getTypeDropdown(int type)
        {
            if(type == 1)
            {
                //Target Dropdown
                return new JComboBox<>(new DropdownUnitType[]{
                        new DropdownUnitType(1, "Message Board")
                });
            }
            else
            {
                //Sensor dropdown
                return new JComboBox<>(new DropdownUnitType[]{
                        new DropdownUnitType(0, "Radar Speed"),
                        new DropdownUnitType(22, "Location"),
                        new DropdownUnitType(5, "BlueTooth Travel Time"),
                        new DropdownUnitType(17, "Traffic Service Travel Time"),
                        new DropdownUnitType(131, "Speed & Distance")
                });
            }
        }
        
        @Override
        public int compareTo(UnitRoleLine o)
        {
            // toRole assigns the ID through getID, so sorting or printing a line fixes its ID.
            // Null role names compare as empty strings, which puts them first.
            String ts = ""; //this string/os string will never be null
            if((toRole() != null) && (toRole().roleName != null)) ts = toRole().roleName;
            String os = "";
            if((o != null) && (o.toRole() != null) && (o.toRole().roleName != null)) os = o.toRole().roleName;

            return ts.compareTo(os);
        }
        
        @Override //we use this and toString will never be null
        public String toString()
        {
            return (toRole() != null) && (toRole().roleName != null) ? toRole().roleName : ""; 
        }
    } //End UnitRoleLine

    private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<MsgScenarioList.ScenarioAction>();

  ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<>();
  
  private JList<MsgItsDataSources.ItsSource> virtualSourceList;
  
  private void virtualSourceSelectionChanged()
  {
    MsgItsDataSources.ItsSource sel = virtualSourceList.getSelectedValue();
    // Configure and deactivate are enabled only while something is selected.
    virtualSourceConfigureButton.setEnabled(sel != null);
    virtualSourceDeactivateButton.setEnabled(sel != null);
  }

  private final DefaultListModel<MsgItsDataSources.ItsSource> virtualSourceListModel = new DefaultListModel<>();
  
  private Box unitSensorRolePanel, unitTargetRolePanel;
  private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>();
  private ArrayList<UnitRoleLine> unitTargetRoles = new ArrayList<>();

  private JButton virtualSourceConfigureButton, virtualSourceDeactivateButton;
  
  private void newVirtualSource(ActionEvent e)
  {
      SmartzoneVirtualSensorCreationDialog manager = new SmartzoneVirtualSensorCreationDialog(); 
      final MsgItsDataSources msg = new MsgItsDataSources();
      msg.sources = getAvailableSources();
      manager.setSources(msg);
      manager.setSaveAction((MsgItsDataSources.ItsSource src)->{
        // The ID comes only from the name, so "Gate A" becomes "s:Gate A", and two sources with
        // the same name get the same ID.
        src.id = "s:" + src.name;
        Gson gson = new Gson();
        System.out.printf("Got %s\n", gson.toJson(src));
        
        boolean added = false;
        // This insert keeps the model in case-insensitive name order, provided it was already
        // ordered. The new source goes before the first entry whose name is equal or greater. For
        // example, "charlie" goes into [Alpha, Delta] at index 1, and a name equal to an existing
        // one lands in front of it.
        for(int i=0; i<virtualSourceListModel.size(); i++)
        {
          if(virtualSourceListModel.get(i).name.compareToIgnoreCase(src.name) >= 0)
          {
            virtualSourceListModel.add(i, src);
            added = true;
            break;
          }
        }
        if(!added) virtualSourceListModel.addElement(src);
      });
      manager.show();
  }
  
  private SmartzoneVirtualSensorCreationDialog manager;
  // Configure the selected virtual data source
  public void configureVirtualSource(ActionEvent e)
  {
    List<MsgItsDataSources.ItsSource> selection = virtualSourceList.getSelectedValuesList();
    if(selection.size() == 0)
    {
      CommandCenter.alert(TR.get("Please select a source."));
      return;
    }
    else if (selection.size() > 1)
    {
      CommandCenter.alert(TR.get("Only one may be configured at a time."));
      return;
    }
    // Saving replaces the entry at the index that was selected when the dialog opened. The entry
    // keeps its position rather than being re-sorted by name.
    final int selected_index = virtualSourceList.getSelectedIndex();
    final MsgItsDataSources.ItsSource to_edit = selection.get(0);
    manager = new SmartzoneVirtualSensorCreationDialog();
    manager.show();
    MsgItsDataSources msg = new MsgItsDataSources();
    msg.sources = getAvailableSources();
    manager.setSources(msg);
    manager.setSaveAction((s)->{
      virtualSourceListModel.set(selected_index, s); //just update it in the view
    });
    manager.loadSource(to_edit);
  }
  
  public void deactivateVirtualSource(ActionEvent e)
  {
    List<MsgItsDataSources.ItsSource> selection = virtualSourceList.getSelectedValuesList();
    if(selection.isEmpty())
    {
      CommandCenter.alert(TR.get("You must select a source to deactivate."));
      return;
    }

    if("Trade Show".equals(SmartZone.currentSolarNetOrganizationName))
    {
        String pw = JOptionPane.showInputDialog("Please Input the Trade Show password:");
        if(!"<TRADE_SHOW_PASSWORD>".equals(pw)) return;
    }
    // Only an explicit No aborts. Closing the dialog still removes the sources.
    if(JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("Deactivating a source will cause active SmartZone scenarios that depend on this source to stop functioning. Are you sure you wish to continue?"), TR.get("Deactivate SmartZone Source"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
      return;

    // Removal only touches the list model.
    for(MsgItsDataSources.ItsSource s : selection)
      virtualSourceListModel.removeElement(s);
  }

  /**
   * The combo shows name through toString, and id is the value stored in messages.
   */
  static class DropdownUnitType
  {
      public final String name;
      public final int id;
      public DropdownUnitType(int i, String n)
      {
          id = i;
          name = n;
      }
      
      @Override
      public String toString()
      {
          return name;
      }
      
  }
  
  private Box textReplacePanel;
  private ArrayList<TextSubstitionRule> textSubstitutionRules = new ArrayList<>();
  
  private TextSubstitionRule createNewTextSubstitution()
  {
      TextSubstitionRule r = new TextSubstitionRule();
      textSubstitutionRules.add(r);
      // Rules are appended to the list but inserted at the top of the panel, so the panel shows
      // them in reverse list order.
      textReplacePanel.add(r, 0);
      
      return r;
  }
  
  /**
   * One row mapping placeholder text to a data source reading, with its decimal digits and
   * rounding step.
   */
  private final  class TextSubstitionRule extends JComponent
  {
      private static final long serialVersionUID = 1L;
      
      private JTextField text;
      private JLabel sourceLabel;
      private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<MsgItsDataSources.ItsSource>();
      private MsgItsDataSources.ItsSource source = null;
      private String sourceID = null; //saved when the source is not found
      private JComboBox<Integer> precisionDropdown;
      private SpinnerNumberModel roundModel;
      public TextSubstitionRule() 
      { 
          setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
          
          add(new JLabel(TR.get("Text:")+" "));
          text = new JTextField(8);
          text.setMaximumSize(text.getPreferredSize());
          add(text);

          add(new ThinHorizontalStrut(8));
          add(new JLabel(TR.get("Replace With:")+" "));
          add(sourceLabel = new JLabel("[none]"));
          
          add(new ThinHorizontalStrut(6));
          JButton b = new JButton(TR.get("Change"));
          add(b);
          b.addActionListener((ev)-> { changeSource(); });
          
          add(new ThinHorizontalStrut(32));
          add(new JLabel(TR.get("Decimal Digits:")+" "));
          precisionDropdown = new JComboBox<>(new Integer[]{0, 1, 2, 3, 4, 5, 6});
          precisionDropdown.setEditable(false);
          rationalize(precisionDropdown);
          add(precisionDropdown);
          
          add(new ThinHorizontalStrut(32));
          add(new JLabel(TR.get("Round to nearest:")+" "));
          // The rounding step runs from 0.0 to 1.0 in steps of 0.01 and starts at 0.5.
          roundModel = new SpinnerNumberModel(0.5, 0.0, 1.0, 0.01);
          JSpinner rounder = new JSpinner(roundModel);
          rationalize(rounder);
          add(rounder);
                  
          add(Box.createHorizontalGlue());
          setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
      }
      
      public void takeValues(MsgScenarioList.TextReplacementRule r)
      {
          text.setText(r.text);
         
          MsgItsDataSources.ItsSource[] avail = getAvailableSources();
          int numberOfMatches = 0;
          if(avail != null)
          {
              for(MsgItsDataSources.ItsSource s : avail)
              {
                  // Every source is scanned and each match is counted, so with several matches the
                  // last one is shown. Qualified IDs are compared against the qualified form, and
                  // plain IDs against s.id.
                  if (MsgItsDataSources.ItsSource.isQualifiedSourceId(r.sourceID))
                  { //we have the qualifiedSourceId, so we want to check this way
                      if (r.sourceID.equals(s.getQualifiedSourceId())) 
                      {
                          numberOfMatches++;
                          source = s;
                          sourceLabel.setText(s.name);
                      }
                  }
                  else
                  {   //unqualified sourceId, match on the plain id
                      if(r.sourceID.equals(s.id))
                      {
                          numberOfMatches++;
                          source = s;
                          sourceLabel.setText(s.name);
                      }
                  }
              }
          }
          if(source == null)
          {
              Log.error("ScenarioEditorWindow", "Couldn't find text replacement source %s", r.sourceID);
              // The unresolved ID is kept in sourceID, while source stays null.
              sourceID = r.sourceID;
          }          
          else if (numberOfMatches > 1) 
          {                
            Log.error("ScenarioEditorWindow", "text replacement sourceID is not unique %s", r.sourceID);
            // source stays set to the last match, and the raw ID is also kept.
            sourceID = r.sourceID; //save the String, we cannot use this source, something is fishy!
          }               
          
          // The dropdown is not editable, so a value outside 0 to 6 leaves the current selection
          // as it is.
          precisionDropdown.setSelectedItem(r.decimalPlaces);
          roundModel.setValue(r.roundTo);
      }
      
      private void changeSource()
      {
          ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
          // Several items may be picked, but only the first is used. Cancel or an empty pick keeps
          // the current source.
          List<MsgItsDataSources.ItsSource> srcs = dialog.getSelections("Please select a data source for the condition", "Select", ScenarioEditorWindow.this.getAvailableSources(), sourceCellRenderer);
          if(srcs != null && srcs.size() > 0)
          {
              source = srcs.get(0);
              sourceLabel.setText(source.name);
          }
      }

      /**
       * Both the text and a selected source are required.
       */
      public boolean validate(boolean giveFeedback)
      {
          if(text.getText().length() == 0)
          {
              if(giveFeedback)
                  alert(TR.get("Sensor substitution rules cannot have empty placeholder text."));
              return false;
          }
          else if(source == null)
          {
              if(giveFeedback)
                  alert(TR.get("Sensor substution rules must have a data source selected to substitute for the placeholder text."));
              return false;
          }
          return true;
      }
      
      /**
       * This reads source.id, so call it only after validate returned true.
       */
      public MsgScenarioList.TextReplacementRule toRule()
      {
          MsgScenarioList.TextReplacementRule r = new MsgScenarioList.TextReplacementRule();
          r.text = text.getText();
          r.sourceID = source.id;
          
          r.decimalPlaces = precisionDropdown.getItemAt(precisionDropdown.getSelectedIndex());
          r.roundTo = roundModel.getNumber().doubleValue();
          
          return r;
      }
  }
}
