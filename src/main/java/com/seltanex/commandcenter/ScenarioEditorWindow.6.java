package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ScenarioEditorWindow
{
    private final ArrayList<Rule> rules = new ArrayList<>();
    private final ArrayList<Rule> errorRules = new ArrayList<>();
    private Container rulesPane;
    private Container errorRulesPane;
    private JScrollPane rulesScrollPane;
    private JScrollPane errorRulesScrollPane;
    private final DefaultListModel<MsgItsDataSources.ItsSource> virtualSourceListModel = new DefaultListModel<>();
    private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>();
    private JCheckBox useActiveWorkzoneControl;

    
    private abstract class ActionComponent extends JComponent
    {
        private static final long serialVersionUID = 1L;
        MsgScenarioList.ScenarioAction a;
        public ActionComponent()
        {
            // The large width lets box layouts stretch the row sideways while the height stays
            // capped at 32.
            setMaximumSize(new Dimension(10000, 32));
        }
        public abstract MsgScenarioList.ScenarioAction getAction();
        public abstract boolean conflicts(ActionComponent other);
        public void setProblematic(boolean problematic)
        {
            if(problematic)
                setBorder(BorderFactory.createLineBorder(Color.red));
            else
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
        }
        public void changeAction(MsgScenarioList.ScenarioAction newAction)
        {
            a = newAction;
        }
    }
    
    private abstract class SourceComponent extends JComponent
    {
        private static final long serialVersionUID = 1L;
        protected MsgItsDataSources.ItsSource s;
        public SourceComponent()
        {
            // Same stretching as actions, but capped at 96 pixels high.
            setMaximumSize(new Dimension(10000, 96));
        }
        public void setProblematic(boolean problematic)
        {
            if(problematic)
                setBorder(BorderFactory.createLineBorder(Color.red));
            else
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(2, 2, 2, 2),
                        BorderFactory.createLoweredBevelBorder()));
        }
        public MsgItsDataSources.ItsSource getSource()
        {
            return s;
        }
        public abstract MsgScenarioList.ScenarioCondition getCondition();
        
        public abstract void setValues(MsgScenarioList.ScenarioCondition other);

        public abstract boolean conflicts(SourceComponent other);
    }

    
    // Splits a rule with error actions into one error rule per error action.
    public void errorScenario(MsgScenarioList.ScenarioRule errorRule)
    {
        // A rule without error actions adds nothing here.
        if(errorRule.errorActions == null)
            return;
        for(MsgScenarioList.ScenarioError err: errorRule.errorActions)
        {
            MsgScenarioList.ScenarioRule newErrorRule = new MsgScenarioList.ScenarioRule();
            newErrorRule.sources = new MsgScenarioList.ScenarioCondition[err.source.length];
            newErrorRule.actions = new MsgScenarioList.ScenarioAction[err.actions.length];
            newErrorRule.errorActions = new MsgScenarioList.ScenarioError[errorRule.errorActions.length];
            for(int i = 0; i < err.actions.length; i++)
                newErrorRule.actions[i] = err.actions[i];
            for(int i = 0; i < err.source.length; i++)
            {
                MsgScenarioList.ScenarioCondition c = new MsgScenarioList.ScenarioCondition();
                c.source = err.source[i];
                // The parent's condition for the same source object (matched by reference, last
                // match wins) replaces the fresh one, keeping its settings; with no match the
                // condition carries only the source.
                for(MsgScenarioList.ScenarioCondition cond : errorRule.sources)
                {
                    if(cond.source == err.source[i])
                        c = cond;
                }
                newErrorRule.sources[i] = c;
            }
            Rule r = new Rule(newErrorRule);
            errorRules.add(r);
            errorRulesPane.add(r);
        }
    }
    
    
    public void rules(MsgScenarioList.ScenarioRule[] rls)
    {
        for(MsgScenarioList.ScenarioRule r: rls)
        {
            if(r.errorActions == null || r.errorActions.length == 0)
            {
                Rule rule = new Rule(r);
                rules.add(rule);
                // Each rule goes in at index 1, so the pane must already hold a component, index 0
                // stays first, and rules appear in reverse order of the array: for rules A, B, C
                // the pane reads C, B, A after the first component.
                rulesPane.add(rule, 1);
            }
            else
                errorScenario(r);
        }
        // Both panes are revalidated because either may have gained components.
        rulesPane.revalidate();
        errorRulesPane.revalidate();
    }

    private void createNewRule()
    {
        // Type 0 marks a normal rule; deleteRule sends anything but type 1 to the main list.
        Rule r = new Rule(0);
        rules.add(r);
        rulesPane.add(r);
        rulesPane.revalidate();
        // Deferred because revalidate only queues the layout; the scroll bar's maximum grows to
        // include the new rule after layout runs, so scrolling now would stop short of it.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
                sbr.setValue(sbr.getMaximum());
            }
        });
    }
    
    private void createNewErrorRule()
    {
        Rule r = new Rule(1);
        errorRules.add(r);
        errorRulesPane.add(r);
        errorRulesPane.revalidate();
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JScrollBar sbr = errorRulesScrollPane.getVerticalScrollBar();
                sbr.setValue(sbr.getMaximum());
            }
        });
    }
    
    
    private void deleteRule(Rule r)
    {
        if(r.type == 1)
        {
            errorRules.remove(r);
            errorRulesPane.remove(r);
            errorRulesPane.revalidate();
            errorRulesPane.repaint();
        }
        else
        {
            rules.remove(r);
            rulesPane.remove(r);
            rulesPane.revalidate();
            rulesPane.repaint();
            // Conditions in error rules can refer to this rule's sources, so each removed source
            // is rechecked against them.
            for(SourceComponent comp: r.sources)
                if(errorRules.size() != 0)
                    validateErrorSources(comp);
        }
        JScrollBar sbr = rulesScrollPane.getVerticalScrollBar();
        sbr.setValue(sbr.getMaximum());
        validateRules(false);
    }

    
    private void deleteSource(SourceComponent comp, Rule rule, Box box)
    {
        if(rule.type == 0)
        {
            // Only normal-rule sources are rechecked against error rules.
            rule.sources.remove(comp);
            if(errorRules.size() != 0)
                validateErrorSources(comp);
        }
        if(rule.type == 1)
            rule.errorSources.remove(comp);
        // Removing a component does not redraw the box; revalidate and repaint both follow.
        box.remove(comp);
        box.revalidate();
        box.repaint();
        validateRules(false);
    }
    
    private void deleteAction(ActionComponent comp, Rule rule, Box box)
    {
        if(rule.type == 1)
            rule.errorActionComponents.remove(comp);
        else
            rule.actionComponents.remove(comp);
        box.remove(comp);
        box.revalidate();
        box.repaint();
        validateRules(false);
    }

    ArrayList<MsgScenarioList.ScenarioAction>     actions = new ArrayList<>();
    ArrayList<MsgItsDataSources.ItsSource> availableSources = new ArrayList<>();
    ArrayList<MsgItsDataSources.ItsSource> availableErrorSources = new ArrayList<>();
    
    private MsgItsDataSources.ItsSource[] getAvailableSources()
    {
        ArrayList<MsgItsDataSources.ItsSource> r = new ArrayList<MsgItsDataSources.ItsSource>();
        // Order of the result: the workzone source when the box is ticked, virtual sources in list
        // order, unit sources sorted by name, then availableSources.
        if(useActiveWorkzoneControl.isSelected())
        {
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.id = "SWZ_ACTIVE";
            s.name = "Workzone Active";
            s.readingType = 23;
            r.add(s);
        }
        
        r.addAll(Collections.list(virtualSourceListModel.elements()));
        
        // Unit sources are sorted in their own list so the virtual sources keep their list order.
        ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<>();
        
        for(UnitRoleLine u: unitSensorRoles)
            sources.add(u.toItsSource());
        // Every unit source needs a non-null name, or the comparison throws.
        sources.sort((MsgItsDataSources.ItsSource s1, MsgItsDataSources.ItsSource s2) -> s1.name.compareTo(s2.name));
        for(MsgItsDataSources.ItsSource s: sources)
            r.add(s);
        r.addAll(availableSources);
        
        return r.toArray(new MsgItsDataSources.ItsSource[r.size()]);
    }

}
