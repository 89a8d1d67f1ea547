package com.seltanex.commandcenter;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.MultiListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class ScenarioEditorWindow
{
    private MsgItsDataSources dataSources;
    private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<>();
    JComboBox<String> jobsitesDropdown;
    private ArrayList<UnitRoleLine> unitTargetRoles = new ArrayList();
    private ArrayList<DynamicWazeAlertLine> dynamicWazeAlertLines = new ArrayList();


    ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<>();
    /**
     * Filled by standard rules as they gain sources, and offered as the choices for error-rule
     * conditions.
     */
    ArrayList<MsgItsDataSources.ItsSource> availableErrorSources = new ArrayList<>();

    private abstract class SourceComponent extends JComponent
    {
        private static final long serialVersionUID = 1L;

        protected MsgItsDataSources.ItsSource s;

        public SourceComponent()
        {
            // The height cap of 96 keeps a condition from stretching when the vertical box has
            // spare room. Width is effectively unbounded.
            setMaximumSize(new Dimension(10000,96));
        }

        public void setProblematic(boolean problematic)
        {
            if(problematic)
            {
                setBorder(BorderFactory.createLineBorder(Color.red));
            }
            else
            {
                // The non-problem border keeps a 2-pixel gap around the bevel, so rows do not
                // touch.
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                        BorderFactory.createLoweredBevelBorder()));
            }
        }

        public MsgItsDataSources.ItsSource getSource()
        {
            return s;
        }

        public abstract MsgScenarioList.ScenarioCondition getCondition();
        public abstract void setValues(MsgScenarioList.ScenarioCondition v);
        public abstract boolean conflicts(SourceComponent other);
    }

    private class Rule extends JComponent
    {
        private static final long serialVersionUID = 1L;
        private Box sourcesBox;
        private Box actionsBox;
        private JComboBox<String> operationDropdown;

        private ListCellRenderer<MsgItsDataSources.ItsSource> sourceCellRenderer;
        private ListCellRenderer<MsgScenarioList.ScenarioAction> actionCellRenderer;
        private final ArrayList<SourceComponent> sources = new ArrayList<>();
        private final ArrayList<SourceComponent> errorSources = new ArrayList<>();
        private final ArrayList<ActionComponent> actionComponents = new ArrayList<>();
        private final ArrayList<ActionComponent> errorActionComponents = new ArrayList<>();
        /**
         * Stays -1 until a constructor assigns it. Values other than STANDARD_RULE or ERROR_RULE
         * make addSource and addAction add nothing to the rule's lists.
         */
        private int type = -1;
        public static final int STANDARD_RULE = 0;
        public static final int ERROR_RULE = 1;

        public Rule(int ruleType)
        {
            type = ruleType;
            createGUI();
        }

        public void setProblematic(boolean problematic)
        {
            if(problematic)
            {
                setBorder(BorderFactory.createLineBorder(Color.red));
            }
            else
            {
                setBorder(null);
            }
        }


        /**
         * Rebuilds a rule from a stored ScenarioRule. createGUI runs first while type is still -1;
         * type must be set before the loops below, because addSource and addAction branch on it.
         */
        public Rule(MsgScenarioList.ScenarioRule rule)
        {
            createGUI();

            if (rule.and)
                operationDropdown.setSelectedIndex(0);
            else
                operationDropdown.setSelectedIndex(1);

            // A rule counts as an error rule only when errorActions is non-null, even if that
            // array is empty. Both branches still load rule.actions, and addAction files them by
            // type.
            if(rule.errorActions != null)
            {
                type = ERROR_RULE;
            }
            else
            {
                type = STANDARD_RULE;
            }

            if(type == STANDARD_RULE)
            {
                for (MsgScenarioList.ScenarioCondition condition : rule.sources)
                {
                    assert (condition.source != null);
                    assert (condition.source.sourceID != null);

                    String conditionSourceId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(condition.source.sourceID, condition.source.type, condition.source.lane);

                    // search the available sources for this condition's source; conditions without a match are skipped
                    search_sources_for_condition:
                    {
                        // Standard rules look only among the sources offered for the current
                        // jobsite. A condition whose qualified id (source id, type and lane)
                        // matches none of them is dropped without notice.
                        for (MsgItsDataSources.ItsSource s : getAvailableSources())
                        {
                            assert (s != null);
                            assert (s.id != null);

                            if (conditionSourceId.equals(s.getQualifiedSourceId()))
                            {
                                // A one-element list gives a one-element result. addSource also
                                // refreshes the available sources and revalidates the rules on
                                // each call, once per matched condition.
                                SourceComponent cmp[] = addSource(Collections.singletonList(s), -1);
                                cmp[0].setValues(condition);
                                break search_sources_for_condition;
                            }

                        }

                    }
                }

                for (MsgScenarioList.ScenarioAction action : rule.actions)
                    addAction(new MsgScenarioList.ScenarioAction(action), -1);
            }
            // This is not an else, but type is set only once above, so at most one of the two
            // branches runs.
            if(type == ERROR_RULE)
            {
                for (MsgScenarioList.ScenarioCondition condition : rule.sources)
                {
                    assert (condition.source != null);
                    assert (condition.source.sourceID != null);

                    String conditionSourceId = MsgItsDataSources.ItsSource.makeQualifiedSourceId(condition.source.sourceID, condition.source.type, condition.source.lane);

                    // search all data sources for this condition's source; conditions without a match are skipped
                    search_sources_for_condition:
                    {
                        // Error rules look through every data source, not only the ones offered
                        // for the current jobsite.
                        for (MsgItsDataSources.ItsSource s : dataSources.sources)
                        {
                            assert (s != null);
                            assert (s.id != null);

                            if (conditionSourceId.equals(s.getQualifiedSourceId()))
                            {
                                SourceComponent cmp[] = addSource(Collections.singletonList(s), -1);
                                cmp[0].setValues(condition);
                                break search_sources_for_condition;
                            }

                        }

                    }
                }

                for (MsgScenarioList.ScenarioAction action : rule.actions)
                    addAction(new MsgScenarioList.ScenarioAction(action), -1);
            }
        }

        public boolean conditionsConjoined()
        {
            return operationDropdown.getSelectedIndex() == 0;
        }

        public MsgScenarioList.ScenarioRule getScenarioRule()
        {
            MsgScenarioList.ScenarioRule sr = new MsgScenarioList.ScenarioRule();

            // Index 0 is "All Conditions Met" (AND) and index 1 is "Any Conditions Met" (OR).
            // Reordering the dropdown items changes what gets saved.
            sr.and = operationDropdown.getSelectedIndex() == 0;

            // The result keeps the on-screen order of the conditions and actions.
            sr.sources = new MsgScenarioList.ScenarioCondition[sources.size()];
            for (int i = 0; i < sr.sources.length; i++)
            {

                sr.sources[i] = sources.get(i).getCondition();
                if (sr.sources[i].id == null)
                {
                    // Long.toString ignores any radix above 36 and uses base 10, so this id is the
                    // decimal millis followed by the decimal nanos (millis 1234 and nanos 5678
                    // give "12345678"). Masking with ~0L keeps every bit, so it does not change
                    // the value.
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    sr.sources[i].id = tmpId;
                }
            }

            sr.actions = new MsgScenarioList.ScenarioAction[actionComponents.size()];
            for (int i = 0; i < sr.actions.length; i++)
            {
                sr.actions[i] = actionComponents.get(i).getAction();
                if (sr.actions[i].id == null)
                {
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    sr.actions[i].id = tmpId;
                }
            }
            return sr;

        }

        /**
         * Collects this rule's error actions and error sources. It reads only
         * errorActionComponents and errorSources, so a standard rule gives empty arrays.
         */
        public MsgScenarioList.ScenarioError getErrorActions()
        {
            MsgScenarioList.ScenarioError err = new MsgScenarioList.ScenarioError();

            err.actions = new MsgScenarioList.ScenarioAction[errorActionComponents.size()];
            err.source = new MsgScenarioList.ScenarioSource[errorSources.size()];

            for (int i = 0; i < err.actions.length; i++)
            {
                err.actions[i] = errorActionComponents.get(i).getAction();
                if (err.actions[i].id == null)
                {
                    String tmpId = Long.toString(System.currentTimeMillis(), 64) + Long.toString(System.nanoTime() & ~0L, 64);
                    err.actions[i].id = tmpId;
                }
            }

            for(int i = 0; i < err.source.length; i++)
            {
                // Only each error condition's source is kept. Any other values the component's
                // condition holds are not carried into the ScenarioError.
                err.source[i] = errorSources.get(i).getCondition().source;
            }

            return err;
        }

        public void createGUI()
        {
            JPanel line;

            BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);


            // top line
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));

            setLayout(layout);

            setMinimumSize(new Dimension(1080, 100));

            // The delete rule button
            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
            line.add(Box.createHorizontalGlue());
            SmartzoneGuiConstants.JButtonNegativeAction deleteRuleButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
            // Inside the lambda, this is the Rule, so the button deletes its own rule.
            deleteRuleButton.addActionListener(a -> deleteRule(this));
            deleteRuleButton.setToolTipText("Delete this rule");
            deleteRuleButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
            line.add(deleteRuleButton);
            add(line);


            // center
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout());
            panel.setAlignmentX(0.5f);
            add(panel);


            sourcesBox = Box.createVerticalBox();


            sourcesBox.setBorder(BorderFactory.createTitledBorder(TR.get("Conditions")));
            panel.add(sourcesBox);

            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

            sourcesBox.add(line);

            // The operation dropdown and the "Add Source" button.
            operationDropdown = new JComboBox<>(new String[]{"All Conditions Met", "Any Conditions Met"});
            Dimension preferredSize = operationDropdown.getPreferredSize();
            // A huge maximum width with the preferred height lets BoxLayout stretch the dropdown
            // across the line without making it taller.
            preferredSize.width = 10000;
            operationDropdown.setMaximumSize(preferredSize);
            operationDropdown.addActionListener(ev -> conditionChanged());

            line.add(operationDropdown);
            line.add(Box.createHorizontalGlue());
            SmartzoneGuiConstants.JButtonNormal button = new SmartzoneGuiConstants.JButtonNormal("+", SmartzoneGuiConstants.buttonLarge);
            button.setToolTipText("Add a condition");
            line.add(button);
            button.addActionListener(a -> addSource(null, -1));

            actionsBox = Box.createVerticalBox();

            actionsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Actions")));
            panel.add(actionsBox);

            // The "Add Action" button.
            line = new JPanel();
            line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

            actionsBox.add(line);
            line.add(Box.createHorizontalGlue());
            button = new SmartzoneGuiConstants.JButtonNormal("+", SmartzoneGuiConstants.buttonLarge);
            button.setToolTipText("Add an action");
            line.add(button);
            button.addActionListener(a -> addAction(null, -1));


            // The renderers are created last. That is fine because the "+" listeners read them
            // only when clicked, after construction.
            sourceCellRenderer = new SourceCellComponentRenderer<>();
            actionCellRenderer = new SourceCellComponentRenderer<>();
        }

        private void conditionChanged()
        {
            validateRules(false);
        }


        @Override
        public Dimension getMaximumSize()
        {
            Dimension d = getPreferredSize();
            // Same trick for the whole rule: it fills the available width in the vertical list but
            // never grows taller than its preferred height.
            d.width = 60000;
            return d;
        }

        public SourceComponent[]  addSource(List<MsgItsDataSources.ItsSource> srcs, int pos)
        {
            // Refreshes the offered sources for the selected jobsite before any dialog or lookup.
            // Null means no jobsite filter is available.
            setAvailableSources(jobsitesDropdown!=null?jobsitesDropdown.getSelectedItem().toString():null);

            if (srcs == null)
            {

                if (type == STANDARD_RULE)
                {
                    ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();

                    srcs = dialog.getSelections("Please select a data source for the condition", "Select", getAvailableSources(), sourceCellRenderer);


                }
                else if (type == ERROR_RULE)
                {
                    ListDialog<MsgItsDataSources.ItsSource> dialog = new ListDialog<>();
                    srcs = dialog.getSelections("Please select a data source for the condition", "Select", availableErrorSources.toArray(new MsgItsDataSources.ItsSource[0]), sourceCellRenderer);


                }
            }

            // A cancelled dialog, or a rule of unknown type, yields null, and nothing is added.
            if(srcs == null)
                return null;

            SourceComponent[] cmps = new SourceComponent[srcs.size()];

            if (type == STANDARD_RULE)
            {
                int i = 0;
                for (MsgItsDataSources.ItsSource src : srcs)
                {
                    System.out.println("Adding source " + src);
                    // Each reading type maps to at most one component class, since the sets below
                    // do not overlap. Types not listed get GenericSourceComponent. If the rule
                    // type is neither standard nor error, this loop is skipped and the returned
                    // array holds only nulls.
                    if (src.readingType == 0 || 
                        src.readingType == 6 ||
                        src.readingType == 7 ||
                        src.readingType == 18 ||
                        src.readingType == 20 ||
                        src.readingType == 21
                        )
                    {
                        cmps[i] = new RadarSourceComponent(src, this, sourcesBox);
                        
                    }
                    
                    if(src.readingType == 1)
                        cmps[i] = new TemperatureSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 2)
                        cmps[i] = new CalendarSourceComponent(src, this, sourcesBox);
                    
                    /* use AverageSourceComponent */
                    if(src.readingType == 128
                      ||src.readingType == 129
                      ||src.readingType == 130
                      ||src.readingType == 9
                      ||src.readingType == 8
                      ||src.readingType == 11
                      ||src.readingType == 12
                      ||src.readingType == 13
                      ||src.readingType == 14
                      ||src.readingType == 10
                    )
                        cmps[i] = new AverageSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 5||src.readingType == 19||src.readingType == 17)
                        cmps[i] = new BluetoothTravelTimeSourceComponent(src, this, sourcesBox);
                    
                    if(src.readingType == 23)
                        cmps[i] = new SwzActiveSourceComponent(src, this, sourcesBox);

                    if(cmps[i] == null)
                        cmps[i] = new GenericSourceComponent(src, this, sourcesBox);
                    if(cmps[i] != null)
                    {
                        sources.add(cmps[i]);
                        // Every non-calendar (reading type 2) source added to a standard rule
                        // becomes selectable in later error rules. The list is shared by the whole
                        // window and is never pruned here.
                        if(type == STANDARD_RULE && src.readingType != 2 && !availableErrorSources.contains(src))
                        {
                            availableErrorSources.add(src);
                        }
                        // A pos of -1 appends. Otherwise pos indexes sourcesBox, whose child 0 is
                        // the dropdown and "+" line, so pos 0 would put the condition above it.
                        if (pos != -1)
                            sourcesBox.add(cmps[i], pos);
                        else
                            sourcesBox.add(cmps[i]);
    
                        sourcesBox.revalidate();
                    }
                    i++;
                }
                // Validate once after the whole batch rather than per source, so conflicts are
                // checked against the full set.
                validateRules(false);

            }
            if (type == ERROR_RULE)
            {
                int i = 0;
                for (MsgItsDataSources.ItsSource src : srcs)
                {
                    cmps[i] = new ErrorSourceComponent(src, this, sourcesBox);

                    if (cmps[i] != null) {
                        errorSources.add(cmps[i]);
                        if (pos != -1)
                            sourcesBox.add(cmps[i], pos);
                        else
                            sourcesBox.add(cmps[i]);

                        sourcesBox.revalidate();
                    }
                    i++;
                }
                validateRules(false);
            }
            return cmps;
        }

        public void addAction(MsgScenarioList.ScenarioAction act, int pos)
        {
            if (act == null)
            {
                // Unlike addSource, the fallback here is the string "Select" rather than null when
                // there is no jobsite dropdown.
                setAvailableActions(jobsitesDropdown!=null?jobsitesDropdown.getSelectedItem().toString():"Select");
                ArrayList<MsgScenarioList.ScenarioAction> emails = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> message_boards = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> arrow_boards = new ArrayList<>();
                ArrayList<MsgScenarioList.ScenarioAction> speed_limit_trailers = new ArrayList<>();
                // Only types 0-3 are offered from the action list. Each group is sorted before
                // display, which relies on ScenarioAction's natural ordering.
                for (MsgScenarioList.ScenarioAction a : actions)
                {
                    if (a.type == 0)
                        emails.add(a);
                    if (a.type == 1)
                        message_boards.add(a);
                    if (a.type == 2)
                        arrow_boards.add(a);
                    if (a.type == 3)
                        speed_limit_trailers.add(a);
                }
                Collections.sort(message_boards);
                Collections.sort(emails);
                Collections.sort(arrow_boards);
                Collections.sort(speed_limit_trailers);

                ArrayList<MsgScenarioList.ScenarioAction> roles = new ArrayList<>();
                for(UnitRoleLine l : unitTargetRoles)
                {
                    roles.add(l.toScenarioAction());
                }
                Collections.sort(roles);

                ArrayList<MultiListDialog.Choice<MsgScenarioList.ScenarioAction>> choices = new ArrayList<>();
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Roles",roles));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Email", emails));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Message Boards", message_boards));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Arrow Boards", arrow_boards));
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Speed Limit Trailers", speed_limit_trailers));

                // add all the partner feeds
                ArrayList<MsgScenarioList.ScenarioAction> partnerFeeds = new ArrayList<>();
               
                // Partner feed (type 4) and dynamic Waze alert (type 5) targets are built fresh on
                // each call. Both appear under the single "Partner Feeds" category.
                for(PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances())
                {
                    MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 4;
                    sa.target = pfp.getSensorId();
                    sa.targetName = pfp.getName();
                    partnerFeeds.add(sa);
                }
                
                for(DynamicWazeAlertLine w : dynamicWazeAlertLines)
                {
                    MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 5;
                    sa.target = w.instanceId;
                    // This takes the alert name as currently typed in its field, whereas
                    // getActions uses the alertName field.
                    sa.targetName = w.alertNameTextField.getText();
                    partnerFeeds.add(sa);
                }
                
                choices.add(new MultiListDialog.Choice<MsgScenarioList.ScenarioAction>("Partner Feeds", partnerFeeds));
                
                MultiListDialog<MsgScenarioList.ScenarioAction> dialog = new MultiListDialog<MsgScenarioList.ScenarioAction>("Select an action", "Select", choices, actionCellRenderer, (JFrame) SwingUtilities.getRoot(this));
                dialog.setParentLocation(CommandCenter.frame);
                dialog.setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                act = dialog.getSelection();
            }

            if (act != null)
            {
                ActionComponent comp = null;

                if (act.type == 1)
                    comp = new MessageActionComponent(act, this, actionsBox);
                if (act.type == 2)
                    comp = new ArrowboardActionComponent(act, this, actionsBox);
                if (act.type == 3)
                    comp = new SpeedLimitActionComponent(act, this, actionsBox);
                if (act.type == 0)
                    comp = new EmailActionComponent(act, this, actionsBox);
                
                // Actions of any type other than 0-5 produce no component and are silently
                // ignored.
                if(act.type == 4 | act.type == 5)
                    comp = new PartnerFeedActionComponent(act, this, actionsBox);

                if (comp != null)
                {
                    // The same component class is used for both rule types. Only the list it lands
                    // in differs, and that decides whether getScenarioRule or getErrorActions
                    // reports it.
                    if (type == STANDARD_RULE)
                        actionComponents.add(comp);
                    if(type == ERROR_RULE)
                        errorActionComponents.add(comp);
                    // As with sources, pos counts the "+" button line at child 0 of actionsBox.
                    if (pos != -1)
                        actionsBox.add(comp, pos);
                    else
                        actionsBox.add(comp);

                    actionsBox.revalidate();
                }
            }
        }
    }

    private abstract class ActionComponent extends JComponent
    {
        private static final long serialVersionUID = 1L;

        MsgScenarioList.ScenarioAction a;

        public ActionComponent()
        {
            // Action rows are capped at 32 pixels high for the same reason.
            setMaximumSize(new Dimension(10000,32));
        }

        public abstract MsgScenarioList.ScenarioAction getAction();
        public abstract boolean conflicts(ActionComponent other);

        public void setProblematic(boolean problematic)
        {
            if(problematic)
                setBorder(BorderFactory.createLineBorder(Color.red));
            else
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2),BorderFactory.createLoweredBevelBorder()));
        }

        public void changeAction(MsgScenarioList.ScenarioAction newAction)
        {
            a = newAction;
        }
    }

    String header = TR.get("Message:") + " ";
    JComboBox<String> organizationLibraryList;

    /**
     * For type 4, this returns both partner feeds (4) and Waze alerts (5). For other types, it
     * returns the matching roles first, then the matching actions, with no sorting.
     */
    MsgScenarioList.ScenarioAction[] getActions(int type)
    {
        ArrayList<MsgScenarioList.ScenarioAction> ret = new ArrayList<>();

        if(type == 4)
        {
            for(PartnerFeedProvider pfp : CommandCenter.getSmartZoneMapPage().getPartnerFeedInstances())
            {
                MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 4;
                    sa.target = pfp.getSensorId();
                    sa.targetName = pfp.getName();
                    ret.add(sa);
            }
            for(DynamicWazeAlertLine w : dynamicWazeAlertLines)
            {
                MsgScenarioList.ScenarioAction sa = new MsgScenarioList.ScenarioAction();
                    sa.type = 5;
                    sa.target = w.instanceId;
                    sa.targetName = w.alertName;
                    ret.add(sa);
            }
        }
        else
        {
            if(!unitTargetRoles.isEmpty())
            {
                for(UnitRoleLine t : unitTargetRoles)
                {
                    if(t.type == type)
                        ret.add(t.toScenarioAction());
                }
            }

            for(MsgScenarioList.ScenarioAction a: actions)
            {
                if(a.type == type)
                    ret.add(a);
            }
        }

        return ret.toArray(new MsgScenarioList.ScenarioAction[ret.size()]);
    }
}
