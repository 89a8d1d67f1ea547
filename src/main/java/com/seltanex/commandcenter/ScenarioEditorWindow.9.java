package com.seltanex.commandcenter;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonSmall;

import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScenarioEditorWindow
{
    /**
     * Incident types are stored and matched as these exact strings. Index 0 is the default for
     * actions without one. Changing a string stops saved actions with the old text from being
     * matched.
     */
    public static final String[] INCIDENT_TYPES = {"No Traffic Information", "Light Traffic", "Moderate Traffic", "Heavy Traffic", "Stand Still Traffic"};                
    ArrayList<ScenarioAction> actions = new ArrayList<ScenarioAction>();

    private abstract class ActionComponent
        extends JComponent
    {
        private static final long serialVersionUID = 1L;
        ScenarioAction a;
        
        public ActionComponent() {
            // By default this caps the height at 32 in a BoxLayout. Subclasses raise the cap to
            // fit their extra rows.
            setMaximumSize(new Dimension(10000, 32));
        }
        
        
        public abstract ScenarioAction getAction();

        public abstract boolean conflicts( ActionComponent other );

        /**
         * A red line border flags this action. Otherwise the inset bevel border that the
         * constructors set is restored.
         */
        public void setProblematic(boolean problematic)
        {
            if (problematic)
                this.setBorder(BorderFactory.createLineBorder(Color.red));
            else
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
        }
        /**
         * This replaces only the held action. The dropdown and other inputs are not updated.
         */
        public void changeAction( ScenarioAction newAction ) {
            this.a = newAction;
        }
    }

    private class SpeedLimitActionComponent
        extends ActionComponent
    {
        private static final long serialVersionUID = 1L;
        SpinnerNumberModel spinnerModel;
        JSpinner spinner;
        JLabel targetLabel;
        JComboBox<ScenarioAction> actionOptions;

        public SpeedLimitActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            this.a = sa;

            this.setMaximumSize(new Dimension(10000, 128));
            
            this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            Box line = Box.createHorizontalBox();
            add(line);
            
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(SpeedLimitActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            line.add(Box.createHorizontalGlue());
            line.add(deleteActionButton);
            
            // Which action dropdown;
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
            line.add(Box.createHorizontalStrut(8));
            ScenarioAction[] my_actions = getActions(3);
            actionOptions = new JComboBox<ScenarioAction>(my_actions);
            actionOptions.setSelectedItem(a);
            line.add(actionOptions);
            
            // Add listener for selections in dropdown box.
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            
            line.add(Box.createHorizontalGlue());
            
            // Display sign's speed.
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("Speed:") + " "));
            // A speed of -1 means none is set, so the spinner starts at 35. Values are limited to
            // 5–100 in steps of 5.
            spinner = new JSpinner( spinnerModel = new SpinnerNumberModel((a.speed != -1) ? a.speed : 35, 5, 100, 5) );
            line.add(spinner);
        }

        @Override
        public ScenarioAction getAction()
        {
            // The returned action is the entry currently selected in the dropdown, not the one
            // passed to the constructor. The spinner value is written into that selected entry.
            a = actionOptions.getItemAt(actionOptions.getSelectedIndex());
            a.speed = spinnerModel.getNumber().intValue();
            return a;
        }

        @Override
        public boolean conflicts( ActionComponent other )
        {
            if (!(other instanceof SpeedLimitActionComponent))
                return false;
            SpeedLimitActionComponent o = (SpeedLimitActionComponent)other;
            // Two speed-limit actions on the same target conflict. Other action kinds never
            // conflict with a speed-limit action. This compares the target held in a, which
            // getAction updates from the dropdown.
            return a.target.equals(o.a.target);
        }
    }

    /**
     * Action that sends an e-mail with a subject, message and de-duplication ID.
     */
    private class EmailActionComponent
    extends ActionComponent
    {
        private static final long
        serialVersionUID = 1L;
        private final JTextField messageInput;
        private final JTextField subjectInput;
        JComboBox<ScenarioAction> actionOptions;
        private JTextField messageIdInput;

        public
        EmailActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            a = sa;

            setMaximumSize(new Dimension(10000, 160));
            
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            Box line = Box.createHorizontalBox();
            add(line);
                        
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(EmailActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            line.add(Box.createHorizontalGlue());
            line.add(deleteActionButton);

            line = Box.createHorizontalBox();
            add(line);
            
            JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
            line.add(Box.createHorizontalStrut(16));
            line.add(icon);
            
            
            
            ScenarioAction[] emailList = getActions(0);
            actionOptions = new JComboBox<ScenarioAction>(emailList);

            //Restore email selection if possible.
            try {
                // The loop does not break, so the last entry with a matching targetName is
                // selected. A null targetName on a makes equals throw, and the catch then selects
                // a directly instead.
                if(emailList != null) {
                    for( int i = 0 ; i < emailList.length ; i++ ) {
                        if (a.targetName.equals( emailList[i].targetName )) {
                            actionOptions.setSelectedIndex(i);
                        }
                    }
                }
            } catch( Error | Exception e) {
                actionOptions.setSelectedItem(a);
            }
            
            // The listener is added only after the selection has been restored, so restoring it
            // does not fire ItemChangeListener.
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            line.add(actionOptions);
            line.add(Box.createHorizontalGlue());
            
            // Message subject
            line = Box.createHorizontalBox();
            line.add(Box.createHorizontalStrut(16));
            add(line);
            line.add(new JLabel(TR.get("Subject:") + " "));
            subjectInput = new JTextField();
            fixHeight(subjectInput);
            if( sa != null && sa.subject != null )
            {
                subjectInput.setText(sa.subject);
            }

            line.add(subjectInput);

            // Message input
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("Message:") + " "));
            messageInput = new JTextField();
            fixHeight(messageInput);
            if( sa != null && sa.message != null )
            {
                messageInput.setText(sa.message);
            }

            line.add(messageInput);

            // Message ID for de-dup
            line = Box.createHorizontalBox();
            add(line);
            line.add(Box.createHorizontalStrut(16));
            line.add(new JLabel(TR.get("De-duplication ID:") + " "));
            messageIdInput = new JTextField();
            messageIdInput.setToolTipText(TR.get("An ID used for de-duplicating messages; give every email message which is about the same thing the same ID. Can be any text."));
            fixHeight(messageIdInput);

            if( sa != null && sa.messageID != null )
            {
                messageIdInput.setText(sa.messageID);
            }

            line.add(messageIdInput);
        }


        @Override
        public ScenarioAction getAction()
        {
            // The text fields are trimmed and written back into a, and the same object is
            // returned.
            a.subject = subjectInput.getText().trim();
            a.message = messageInput.getText().trim();
            a.messageID = messageIdInput.getText().trim();
            return a;
        }

        @Override
        public boolean
        conflicts( ActionComponent other )
        {
            if (!(other instanceof EmailActionComponent))
                return false;
            EmailActionComponent o = (EmailActionComponent)other;
            // Email actions never conflict, even with each other.
            return false;
        }
    }

    /**
     * Action that posts an incident with a type and message to a partner feed.
     */
    private class PartnerFeedActionComponent
    extends ActionComponent
    {
        private static final long
        serialVersionUID = 1L;
        private final JTextField messageInput;
        JComboBox<ScenarioAction> actionOptions;
        JComboBox<String> incidentTypeOptions;

        public
        PartnerFeedActionComponent( final ScenarioAction sa, final Rule rule, final Box box )
        {
            a = sa;

            setMaximumSize(new Dimension(10000, 170));
            
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            
            // The gap around grid cells is a quarter of buttonMedium, truncated to an int. For
            // example, 42 gives 10.
            int iSize = (int)(buttonMedium*.25);
            JPanel line = new JPanel();
            add(line);
            
            GridBagLayout gbl = new GridBagLayout();
           
            line.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(iSize,iSize,iSize,iSize);
            
           
            gbc.weightx = 1; gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.LINE_END;
            gbl.setConstraints(line, gbc);
            
            // Delete action button
            JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
            deleteActionButton.addActionListener((e)->{deleteAction(PartnerFeedActionComponent.this,rule,box);});
            deleteActionButton.setToolTipText("Delete this action");
            
            
            line.add(deleteActionButton,gbc);
           
          
            line = new JPanel();
            line.setLayout(gbl);
            
            add(line);
            
            JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
            
            line.add(Box.createHorizontalStrut(16));
            gbc.weightx = .1;
            gbc.anchor = GridBagConstraints.LINE_START;
            line.add(icon,gbc);
            
            ScenarioAction[] actions = getActions(4);
            actionOptions = new JComboBox<ScenarioAction>(actions);

            //Restore action selection if possible.
            if(a != null ) {
                for( int i = 0 ; i < actions.length ; i++ ) {
                    // Entries are matched by target, and both targets must be non-null. The last
                    // match wins, and its type is copied into a so the type matches the selected
                    // entry.
                    if (actions[i].target!= null && a.target!= null && actions[i].target.equals( a.target )) {
                        actionOptions.setSelectedIndex(i);
                        a.type = actions[i].type;
                    }
                }
            }
            
            actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
            gbc.weightx = .9;
            gbc.anchor = GridBagConstraints.LINE_START;
            line.add(actionOptions,gbc);
           
                        

            // Incident Type Dropdown
            Box bl = Box.createHorizontalBox();
            
            bl.add(Box.createHorizontalStrut(16));
            add(bl);


            JLabel messageLabel = new JLabel(TR.get("Incident Type:") + " ");
            bl.add(messageLabel);
            incidentTypeOptions = new JComboBox<String>(INCIDENT_TYPES);


            if(a != null ) {
                // A missing incident type defaults to the first entry. If the stored text is not
                // in INCIDENT_TYPES, nothing is selected here. The combo then shows index 0 while
                // a keeps its old text.
                if (a.incidentType==null) a.incidentType = INCIDENT_TYPES[0];
                for( int i = 0 ; i < INCIDENT_TYPES.length ; i++ ) {
                    if (INCIDENT_TYPES[i].equals( a.incidentType )) {
                        incidentTypeOptions.setSelectedIndex(i);
                    }
                }
            }
             //Records the incident type as soon as a new one is selected.

            incidentTypeOptions.addItemListener(new ItemListener() {

              @Override
              public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                  // The incident type is written into a as soon as it is picked. That is why
                  // getAction only has to read the message.
                  a.incidentType = e.getItem()+"";
                }
              }

            });
            bl.add(incidentTypeOptions);
            
            // Message input
            bl = Box.createHorizontalBox();
            bl.add(Box.createHorizontalStrut(16));
            add(bl);


            messageLabel = new JLabel(TR.get("Message:") + " ");
            bl.add(messageLabel);


            messageInput = new JTextField();
            fixHeight(messageInput);
            if( sa != null && sa.message != null )
            {
                messageInput.setText(sa.message);
            }

            bl.add(messageInput);

        }


        @Override
        public ScenarioAction getAction()
        {
            // Only the message is read here, because the incident type was already stored by its
            // listener.
            a.message = messageInput.getText().trim();
            return a;
        }


        @Override
        public boolean conflicts( ActionComponent other )
        {
            if (!(other instanceof PartnerFeedActionComponent))
                return false;
            PartnerFeedActionComponent o = (PartnerFeedActionComponent)other;
            // Partner feed actions never conflict, even with each other.
            return false;
        }
        

    }
    

    /**
     * The string is only shortened when it exceeds trimLength by more than three characters, so
     * the result is at most trimLength + 3 long. With trimLength 10, a 14-character string becomes
     * 10 characters plus "...", while a 13-character string is kept whole.
     */
    private String trim(String original, int trimLength)
    {
        if (original.length() > trimLength + 3)
            return original.substring(0, trimLength) + "...";
        else
            return original;
    }
    
    private abstract class SourceComponent
        extends JComponent
    {
        private static final long serialVersionUID = 1L;
        protected ItsSource s;

        
        public SourceComponent() {
            setMaximumSize(new Dimension(10000, 96));
        }
        
        /**
         * The red border flags this condition. Otherwise the same inset bevel border as the
         * constructor is restored.
         */
        public void setProblematic(boolean problematic)
        {
            if (problematic)
                this.setBorder(BorderFactory.createLineBorder(Color.red));
            else
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
        }
        
        public ItsSource getSource()
        {
            return s;
        }
        
        public abstract ScenarioCondition getCondition();

        public abstract void setValues( ScenarioCondition c );

        public abstract boolean conflicts( SourceComponent other );
        
    }


    private class BluetoothTravelTimeSourceComponent
        extends SourceComponent
    {
        private static final long serialVersionUID = 1L;
        JSpinner minInput;
        JSpinner maxInput;
        public BluetoothTravelTimeSourceComponent( ItsSource ret, Rule rule, Box box  )
        {
            try
            {
                // Both spinners start at 0 and accept whole numbers from 0 to 9000.
                SpinnerModel min_travel_times  = new SpinnerNumberModel(0,0,9000,1);
                SpinnerModel max_travel_times  = new SpinnerNumberModel(0,0,9000,1);
                minInput = new JSpinner(min_travel_times);
                maxInput = new JSpinner(max_travel_times);
                
                minInput.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        int current_min =Integer.parseInt(minInput.getValue().toString());
                        int current_max =Integer.parseInt(maxInput.getValue().toString());
                        // The two halves of this test are the same check. Whenever min exceeds
                        // max, max is raised to match min. For example, min 10 with max 4 gives
                        // max 10.
                        if(current_min > current_max || current_max < current_min) {
                            maxInput.setValue(current_min);
                        }
                    }
                
                });
                
                maxInput.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        int current_min =Integer.parseInt(minInput.getValue().toString());
                        int current_max =Integer.parseInt(maxInput.getValue().toString());
                        if(current_min > current_max || current_max < current_min) {
                            // Editing max goes through the same rule, so max can never be moved
                            // below min. Instead it snaps back up to min. Setting it here fires
                            // this listener again, but min equals max by then, so it stops.
                            maxInput.setValue(current_min);
                        }
                    }
                
                });


                s = ret;

                
                this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

                // Delete source button
                Box line = Box.createHorizontalBox();
                add(line);
                line.add(Box.createHorizontalGlue());
                JButtonNegativeAction deleteSourceButton = new JButtonNegativeAction(TR.get("X"),buttonSmall);
                deleteSourceButton.addActionListener((e)->{deleteSource(BluetoothTravelTimeSourceComponent.this,rule,box);});
                deleteSourceButton.setToolTipText("Delete this condition");
                line.add(deleteSourceButton);
                
                // Source menu
                line = Box.createHorizontalBox();
                add(line);

                JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
                line.add(Box.createHorizontalStrut(16));
                line.add(icon);

                JComboBox<ItsSource> sources = new JComboBox<ItsSource>(getAvailableSources());
                
                sources.setSelectedItem(s);
                // The listener is added after the current source is selected, so setting up the
                // dropdown does not trigger a source change.
                sources.addItemListener(new ItemChangeListener(this,rule,box));
                line.add(sources);

                // Min/max values
                line.add(Box.createHorizontalGlue());
                
                line = Box.createHorizontalBox();
                add(line);
                line.add(Box.createHorizontalStrut(16));

                String unitLabelText = TR.get("minutes");
                // Only the unit label changes between reading types. The numbers are stored as
                // entered, whichever unit is shown.
                if(ItsSource.isTrafficServiceReadingType(ret.readingType)) {
                    unitLabelText = TR.get("seconds");
                }
                
                line.add(new JLabel(TR.get(" Min:") + " "));
                fixHeight(minInput);
                line.add(minInput);
                line.add(new JLabel(unitLabelText));

                line.add(Box.createHorizontalGlue());
                line.add(new JLabel(TR.get(" Max:") + " "));

                fixHeight(maxInput);
                line.add(maxInput);
                line.add(new JLabel(unitLabelText));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public ScenarioCondition getCondition()
        {
            // Every call builds a new condition from the source chosen at construction and the
            // current spinner values.
            ScenarioCondition c = new ScenarioCondition();
            c.source = new ScenarioSource();
            c.source.sourceID = s.id;
            c.source.type = s.readingType;
            c.source.name = s.name;
            // The spinner values are parsed from their text form into doubles for the condition.
            c.min = Double.parseDouble(minInput.getValue().toString());
            c.max = Double.parseDouble(maxInput.getValue().toString());
            return c;
        }

        @Override
        public void setValues( ScenarioCondition values )
        {
            // The casts drop any fraction: a stored max of 12.7 shows as 12. Setting either
            // spinner runs its listener, which can raise max to the current min.
            maxInput.setValue((int)values.max);
            minInput.setValue((int)values.min);
        }

        @Override
        public boolean conflicts( SourceComponent other )
        {
            // Travel time conditions never conflict with any other condition.
            return false;
        }
        
    }

}
