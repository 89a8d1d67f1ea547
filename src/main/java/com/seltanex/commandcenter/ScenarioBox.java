/*
 * Shows one scenario as a Swing panel and keeps its status labels current from execution records.
 * The constructor copies key fields of the incoming message, builds the fixed widgets in
 * createGui, then calls scenario() to fill the sources and actions panels. scenario() registers
 * the regular sources and all actions in id-keyed maps of labels, lines and preview renderers.
 * Later, updateGui stores each ExecutionRecord and toggles visibility, and when live status is on,
 * updateLiveStatus writes readings, errors and message, email and partner-feed results into those
 * labels. Message board previews are refreshed on a single background thread, and the buttons pass
 * edits, deletion, reassignment, reports and workzone switching to the page, editor windows or the
 * control unit.
 */
package com.seltanex.commandcenter;

import com.seltanex.cc3000.ControlCenter;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.RunnableWithParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Stacks three children along the page axis: the header line, an 8-pixel strut, and mainBox
 * holding the sources, actions and button columns.
 */
public class ScenarioBox extends JComponent
{
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String LOG_ID = "ScenarioBox";

    private static final long serialVersionUID = 1L;
    
    /**
     * Mirrors the scenario's active flag. Toggling it sends the page an updated copy of the
     * construction message and enables or disables liveStatus.
     */
    JCheckBox active;
    /**
     * Sets liveStatusOn and is only enabled while the active box is selected.
     */
    JCheckBox liveStatus;
    public JLabel scenarioName;
    /**
     * Visible only while live status is on and no execution record has arrived yet.
     * updateLiveStatus hides it as soon as a record exists.
     */
    JLabel statusLabel;
    
    /**
     * One-column grid where each source takes two rows: a name label with icon, then a status
     * label that updateLiveStatus writes into.
     */
    private JPanel sourcesBox;
    /**
     * Vertical box of one panel per action, each followed by a 5-pixel spacer.
     */
    private JPanel actionsBox;

    private SmartzoneGuiConstants.JButtonNormal manageButton;
    private SmartzoneGuiConstants.JButtonNegativeAction deleteButton;
    private SmartzoneGuiConstants.JButtonNormal reassignButton;

    /**
     * Written only by setChanged and read inside its invokeLater to choose between the dashed and
     * the solid border.
     */
    private boolean changed = false;
    private VerticalBox mainBox;

    /**
     * Receives updates, deletions and report requests, and supplies the source list, jobsites, the
     * base demo flag and the fallback render environment.
     */
    ScenarioPage scenarioPage;
    /**
     * The message currently shown. It is set by scenario(ScenarioMsg) and replaced by
     * scenarioEdited, and the button handlers read it at click time so they act on the latest
     * version.
     */
    private MsgScenarioList.ScenarioMsg scenario;
    /**
     * Taken once in the constructor and returned by getPrevMsg. Later edits do not change it.
     */
    private MsgScenarioList.ScenarioMsg previousScenario;
    
    /**
     * Starts true but createGui overwrites it with the active flag of the construction message
     * before anything reads it.
     */
    public boolean liveStatusOn = true;
    
    /**
     * A single thread, so preview refreshes run one at a time, in submission order and off the
     * event thread.
     */
    ExecutorService messageRetrievalExecutor = Executors.newSingleThreadExecutor();

    /**
     * Null until the first updateGui. It is kept so that toggling liveStatus can redraw from the
     * latest record without waiting for a new one.
     */
    ExecutionRecord lastExecutionRecord;

    private JButton reportButton;

    private JButton liveReportButton;

    private JButton setWorkzoneActiveButton;

    private JButton setWorkzoneInactiveButton;
    
    /**
     * The order matters: scenarioPage must be set before createGui, which reads isBaseDemo, and
     * createGui must run before scenario(), which fills sourcesBox and actionsBox and reveals the
     * workzone buttons. An exception from scenario() is logged, and the box is still built with
     * whatever was added before the failure.
     */
    public ScenarioBox(ScenarioPage page, MsgScenarioList.ScenarioMsg prevMsg)
    {
        storePreviousScenario(prevMsg);
        this.scenarioPage = page;
        createGui(prevMsg);
        try {
            scenario(prevMsg);
        }catch (Exception e) {
            Log.error(LOG_ID, "Couldn't add the scenario box:",e);
        }
        // createGui hides statusLabel, so here it reappears only when live status is on, which for
        // an active scenario shows "Waiting for Status Update" until the first record.
        statusLabel.setVisible(liveStatusOn);
        revalidate();
        repaint();
    }
    
    /**
     * Keeps a shallow copy of the main fields of the scenario this box was created from.
     *
     * @param prevMsg the scenario to copy
     */
    private void storePreviousScenario(MsgScenarioList.ScenarioMsg prevMsg) 
    {
        // Only these six fields are copied. Every other field keeps whatever the no-argument
        // constructor gives it, and the rules reference is shared with prevMsg.
        previousScenario = new MsgScenarioList.ScenarioMsg();
        previousScenario.scenarioID = prevMsg.scenarioID;
        previousScenario.active = prevMsg.active;
        previousScenario.currentPrecedence = prevMsg.currentPrecedence;
        previousScenario.jobsiteTitle = prevMsg.jobsiteTitle;
        previousScenario.rules = prevMsg.rules;
        previousScenario.title = prevMsg.title;
    }

    /**
     * Returns the copy taken at construction, not the currently displayed scenario.
     */
    public MsgScenarioList.ScenarioMsg getPrevMsg()
    {
        return previousScenario;
    }

    /**
     * Stores the record, sets visibility, then fills labels only when live status is on. With live
     * status off, every source status label and action status line is hidden but keeps its last
     * text, so switching it back on shows old values until updateLiveStatus rewrites them.
     */
    public void updateGui(ExecutionRecord executionRecord)
    {        
        // TODO: move the stuff in scenario(ScenarioMsg) into here.
        // Pass in a message with all the current statuses.
        
        // TODO: refactor!

        lastExecutionRecord = executionRecord;
        
        // Example: live status on and a null record shows the waiting label. Live status on with a
        // record, or live status off, hides it.
        statusLabel.setVisible(liveStatusOn && lastExecutionRecord == null);
        for (JLabel p : statusLabels.values())
        {
            p.setVisible(liveStatusOn);
        }
        for (JPanel p : actionStatusLine.values())
        {
            p.setVisible(liveStatusOn);
        }
        
        revalidate();
        repaint();
        
        // The visibility pass above runs first, so labels are laid out before their text changes.
        if (liveStatusOn) {
            updateLiveStatus();
        }
    }
    
    /** Refreshes the live status labels from the last execution record, if there is one. */
    public void updateLiveStatus() {
            
        // With no record yet, only the final revalidate and repaint of mainBox run.
        if (lastExecutionRecord != null) {
            statusLabel.setVisible(false);
            
            // Copying into sets collapses entries that are equal under the record types' equals
            // and hashCode, so each distinct reading and error is drawn once.
            HashSet<ExecutionRecord.SensorReading> readings = new HashSet<>();
            HashSet<ExecutionRecord.ExecutionError> errors = new HashSet<>();
            for (ExecutionRecord.SensorReading sr : lastExecutionRecord.sensorReadings) {
                readings.add(sr);
            }
            for (ExecutionRecord.ExecutionError error : lastExecutionRecord.errors) {
                errors.add(error);
            }
            
            for (ExecutionRecord.SensorReading sr : readings) {
                
                // Finding a source takes up to three tries. First the exact id. Then, for an id
                // containing "::", the part before it (reading "A::2" finds key "A"). Then any key
                // whose part before "::" equals the reading id (reading "A" finds key "A::2").
                JLabel l2 = statusLabels.get(sr.id);
                MsgScenarioList.ScenarioSource s = id_to_source.get(sr.id);
                
                if (s == null && sr.id.indexOf("::") != -1) {
                    // look the source up by the part of the id before the "::"
                    String id = sr.id.substring(0,sr.id.indexOf("::"));
                    s = id_to_source.get(id);
                    l2 = statusLabels.get(id);
                }
                // The labelled block lets break leave the search at the first matching key. With
                // several matching keys, HashMap iteration order decides which one wins.
                search: if(s==null) {
                    for(Iterator<Entry<String, MsgScenarioList.ScenarioSource>> iterator = id_to_source
                            .entrySet().iterator(); iterator.hasNext();) {
                        Entry<String, MsgScenarioList.ScenarioSource> e = iterator.next();
                        String sourceidFromMap = e.getKey();
                        int i = sourceidFromMap.indexOf("::");
                        // i > 0 requires a non-empty prefix, so a key starting with "::" never
                        // matches.
                        if(i > 0 && sourceidFromMap.substring(0, i).equals(sr.id)) {
                            s = e.getValue();
                            l2 = statusLabels.get(sourceidFromMap);
                            break search; // stop searching once a match is found
                        }
                    }
                }
                
                if (s != null) {
                    // A value at or below -2290 is shown as "[error]" in red instead of being
                    // formatted by type.
                    if (sr.value > -2290) {

                        try {
                            // The source's reading type picks the wording and unit. Any type
                            // without its own case falls to default and prints the raw double.
                            switch (s.type) {
                            case 0: // speed
                                l2.setText("      Current average speed: " + String.format("%.2f", sr.value) + " MPH");
                                break;
                            
                            case 1: // temperature
                                l2.setText("      Current average temperature: " + String.format("%.2f", sr.value) + "&#176; F");
                                break;
                                
                            case 2: { // time
                                // The double is truncated to milliseconds since the epoch, and %tc
                                // prints the full date and time in the JVM's default locale and
                                // time zone.
                                long timeMillis = (long) sr.value;
                                l2.setText(String.format("   %tc", timeMillis));
                                break;
                            }

                            case 3:
                                // Prints the double as Java renders it, so a value of 12 shows as
                                // "12.0".
                                l2.setText("      " + sr.value);
                                break;

                            case 5: // bluetooth travel time (minutes)
                                l2.setText("     Current BlueTooth travel time: "
                                        + String.format("%.2f", sr.value) + " minutes");
                                break;
                                
                            case 6: // speed min (bottom quartile)
                                l2.setText("   Current bottom quartile: "
                                        + String.format("%.2f", sr.value) + " MPH");
                                break;
                                
                            case 7: // speed max (top quartile)
                                l2.setText("   Current top quartile: "
                                        + String.format("%.2f", sr.value) + " MPH");
                                break;
                            
                            case 8: // vehicle count
                                // The int cast truncates toward zero, so 12.9 shows as "12
                                // vehicles". The other count and time cases below behave the same
                                // way.
                                l2.setText("   Current vehicle count: " + (int)sr.value + " vehicles");
                                break;
                                
                            case 9: // vehicle volume
                                l2.setText("   Current vehicle volume: " + (int)sr.value + " vehicles");
                                break;
                                
                            case 10: // vehicle gap
                                l2.setText("   Current vehicle gap: "
                                        + String.format("%.2f", sr.value) + " milliseconds");
                                break;
                                
                            case 11: // vehicle count class 1
                                l2.setText("   Current vehicle count (class 1): " + (int)sr.value + " vehicles");
                                break;

                            case 12: // vehicle count class 2
                                l2.setText("   Current vehicle count (class 2): " + (int)sr.value + " vehicles");
                                break;

                            case 13: // vehicle count class 3
                                l2.setText("   Current vehicle count (class 3): " + (int)sr.value + " vehicles");
                                break;

                            case 14: // vehicle count class 4
                                l2.setText("   Current vehicle count (class 4): " + (int)sr.value + " vehicles");
                                break;

                            case 17: // travel time (seconds)
                                l2.setText("     Current travel time: " + (int)sr.value + " seconds");
                                break;

                            case 18: // speed (int)
                                l2.setText("     Current average speed: " + (int)sr.value + " MPH");
                                break;
                                
                            case 21: // speed (mph)
                                l2.setText("    Current speed: " + String.format("%.2f MPH", sr.value));
                                break;
                            
                            case 23: // workzone active
                                // Only exactly 1.0 counts as active. Any other value, including
                                // 0.5, shows "Workzone Inactive".
                                if (sr.value == 1.0) {
                                    l2.setText("     Workzone Active");
                                } else {
                                    l2.setText("     Workzone Inactive");
                                }
                                break;

                            default:
                                l2.setText("     Current value: " + sr.value);
                                break;
                            }

                            // Reached only after a case set the text, so every formatted reading
                            // turns bold green.
                            l2.setForeground(SmartzoneGuiConstants.positive_green);
                            l2.setFont(new Font(
                                    Font.SANS_SERIF, Font.BOLD,
                                    SmartzoneGuiConstants.buttonMedium));
                        }
                        catch (Exception | Error e) {
                            Log.error(LOG_ID,
                                    "Error encountered processing scenario source " + s,
                                    e);
                        }

                    } else {
                        l2.setText("   Current value: [error]");
                        l2.setForeground(SmartzoneGuiConstants.negative_red);
                    }
                } else {
                    // A reading with no known source is matched against the page's source list by
                    // its id before any "::". The last matching entry wins, and unknown ids and
                    // type 22 sources are skipped.
                    Log.info(LOG_ID, "Odd, a null source (id=%s)", sr.id);
                    
                    //if s is null we need to try and find it in the provided
                    //data sources and add it to the list to handle roles
                    String name = null, id = sr.id; int type = 0;
                    if(sr.id.indexOf("::")!=-1) {
                        int stop = sr.id.indexOf("::");
                        id = sr.id.substring(0, stop);
                    }
                    for(ItsSource src : scenarioPage.getSources().sources) {
                        if(id.equals(src.id)) {
                            name = src.name;
                            type = src.readingType;
                        }
                    }
                    // The new source is registered under the full reading id with that id as its
                    // sourceID. Its labels are added now but stay empty until the next record,
                    // when the exact lookup finds them.
                    if(name != null && type != 22) {
                        ScenarioSource ss = new ScenarioSource();
                        ss.sourceID = sr.id;
                        ss.name = name;
                        ss.type = type;
                        id_to_source.put(sr.id, ss);
                        createLiveStatusLabels(ss);
                    }
                }
            }
            
            // Errors run after readings, so a source with both gets its red error text in place of
            // the value in this pass.
            for (ExecutionRecord.ExecutionError error : errors) {
                try {
                    JLabel l2 = statusLabels.get(error.sourceID);
                    MsgScenarioList.ScenarioSource s = id_to_source.get(error.sourceID);
                    // Entries are stored under their own sourceID, so a found source normally
                    // passes the equality check.
                    if (s != null && s.sourceID.equals(error.sourceID)) {
                        
                        l2.setText("     ERROR: " + error.error);
                        l2.setForeground(SmartzoneGuiConstants.negative_red);
                        l2.setFont(new Font(
                                Font.SANS_SERIF, Font.BOLD,
                                SmartzoneGuiConstants.buttonMedium));
                    }
                    // A record can name sources that no longer appear in the scenario. These are
                    // only logged.
                    if (s == null) {
                        Log.error(LOG_ID, "Error getting error for scenario source, sourceID likely no longer valid " + error.sourceID);
                    }
                }
                catch (Error | Exception e) {
                    Log.error(LOG_ID, "Error getting error for scenario source, sourceID likely no longer valid " + error.sourceID, e);
                }
            }
            // Revalidation is needed because the loop above may have added new label pairs to
            // sourcesBox.
            sourcesBox.revalidate();
            sourcesBox.repaint();
            
            // Results are matched through the action map by unit id, and the action's target must
            // equal that unit id. On a match, the board's preview is refreshed on the background
            // thread.
            for (ExecutionRecord.MessageResult mr : lastExecutionRecord.messageResults) {
                JLabel l2 = actionStatusLabels.get(mr.unitID);
                MsgScenarioList.ScenarioAction a = id_to_action.get(mr.unitID);
                if (a != null && a.target != null && a.target.equals(mr.unitID)) {
                    if (mr.success) {
                        // The successful message text is shown in quotes in bold green. A failure
                        // shows the error in red italics.
                        l2.setText("  \"" + mr.message + "\"");
                        l2.setForeground(SmartzoneGuiConstants.positive_green);
                        l2.setFont(new Font(
                                Font.SANS_SERIF, Font.BOLD,
                                SmartzoneGuiConstants.buttonMedium));
                    } else {
                        l2.setText("  Error during last message activation attempt: " + mr.error);
                        l2.setForeground(SmartzoneGuiConstants.negative_red);
                        l2.setFont(new Font(
                                Font.SANS_SERIF, Font.ITALIC,
                                SmartzoneGuiConstants.buttonMedium));
                    }

                    updateRenderPreview(a.target);
                }
            }
            
            // Email results are keyed by address, matching actions whose target is that address.
            for (ExecutionRecord.EmailResult er : lastExecutionRecord.emailResults) {
                JLabel l2 = actionStatusLabels.get(er.address);
                MsgScenarioList.ScenarioAction a = id_to_action.get(er.address);
                if (a.target.equals(er.address)) {
                    if (er.success) {
                        l2.setText("  Last message emailed: " + er.message);
                        l2.setForeground(SmartzoneGuiConstants.positive_green);
                        l2.setFont(new Font(
                                Font.SANS_SERIF, Font.BOLD,
                                SmartzoneGuiConstants.buttonMedium));
                    } else {
                        l2.setText("  Error during last email attempt: " + er.error);
                        l2.setForeground(SmartzoneGuiConstants.negative_red);
                        l2.setFont(new Font(
                                Font.SANS_SERIF, Font.ITALIC,
                                SmartzoneGuiConstants.buttonMedium));
                    }
                }
            }
            
            
            
            //clear the partner feed result messages
            for(Entry<String, MsgScenarioList.ScenarioAction> e : id_to_action.entrySet()) {
                if(e.getValue().type == 4 || e.getValue().type == 5) {
                    JLabel l = actionStatusLabels.get(e.getKey());
                    if(l != null) {
                        l.setText("");
                    }
                    l = actionStatusLabels2.get(e.getKey());
                    if(l != null) {
                        l.setText("");
                    }
                }
            }
            
            //iterate over the feed results to display their values
            for (ExecutionRecord.PartnerFeedResult r : lastExecutionRecord.partnerFeedResults) {
                ScenarioAction a = id_to_action.get(r.unitID);
                if(a.target.equals(r.unitID)) {
                    JLabel l1 = actionStatusLabels.get(r.unitID);
                    JLabel l2 = actionStatusLabels2.get(r.unitID);
    
                    if (r.success) {
                        l1.setText(r.incidentType);
                        l1.setForeground(SmartzoneGuiConstants.positive_green);
                        l2.setText(r.message);
                        l2.setForeground(SmartzoneGuiConstants.positive_green);
                    } else {
                        l1.setText("  Error during last message activation attempt: " + r.error);
                        l1.setForeground(SmartzoneGuiConstants.negative_red);
                        l2.setText("");
                    }
                }
            }
            
            // Revalidation lets the action rows resize to their new text.
            actionsBox.revalidate();
            actionsBox.repaint();
        }
        // Runs with or without a record, so visibility changes from updateGui are always laid out.
        mainBox.revalidate();
        mainBox.repaint();
    }
    
    
    /**
     * Builds the header line and the three-column mainBox. The scenario-specific rows are added
     * later by scenario(). scenarioPage must already be set because several widgets depend on
     * isBaseDemo.
     */
    public void createGui(MsgScenarioList.ScenarioMsg prevMsg)
    {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // Leaves 16 pixels below the box to separate it from the next scenario.
        setBorder(BorderFactory.createEmptyBorder(2,2,16,2));

        VerticalBox line = new VerticalBox();
        line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(line);
        
        active = new JCheckBox(TR.get("Live"));
        active.setForeground(SmartzoneGuiConstants.positive_green);
        active.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 
                SmartzoneGuiConstants.buttonMedium));
        // Pins the preferred size to the minimum so the checkbox takes no extra room in the row.
        active.setPreferredSize(active.getMinimumSize());
        active.setSelected(prevMsg.active);
        line.add(active);
        // The listener copies prevMsg, the message captured at construction, changes only its
        // active flag, and hands it to the page together with this box.
        active.addActionListener(ev -> {
            ScenarioMsg msg1 = new ScenarioMsg(prevMsg);
            msg1.active = active.isSelected();
            liveStatus.setEnabled(active.isSelected());
            scenarioPage.scenarioUpdated(msg1, this);
        });

        // The base demo's active state is locked, and the tooltip explains why.
        if (scenarioPage.isBaseDemo) {
            active.setEnabled(false);
            active.setToolTipText("The SmartZone Demo active status cannot be changed.");
        }

        line.add(Box.createHorizontalStrut(16));

        scenarioName = new JLabel(prevMsg.title);
        scenarioName.setForeground(SmartzoneGuiConstants.vermillion);
        scenarioName.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 
                SmartzoneGuiConstants.buttonMedium));
        line.setBackground(SmartzoneGuiConstants.clean);
        line.add(scenarioName);
        // The glue pushes the status label and liveStatus to the right end of the row.
        line.add(Box.createHorizontalGlue());
        
        statusLabel = new JLabel("  Waiting for Status Update...");
        statusLabel.setForeground(SmartzoneGuiConstants.negative_red);
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 
                SmartzoneGuiConstants.buttonSmall));
        statusLabel.setVisible(false);
        line.add(statusLabel);

        liveStatus = new JCheckBox(TR.get("live status"));
        liveStatus.setForeground(SmartzoneGuiConstants.positive_green);
        liveStatus.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 
                SmartzoneGuiConstants.buttonMedium));
        liveStatus.setPreferredSize(liveStatus.getMinimumSize());
        // The liveStatus checkbox, liveStatusOn and the enabled state all start out following the
        // active flag.
        liveStatus.setSelected(active.isSelected());
        liveStatusOn = active.isSelected();
        liveStatus.setEnabled(active.isSelected());

        line.add(liveStatus);
        // Re-running updateGui with the stored record shows or hides the status widgets at once
        // and refills them when turned on.
        liveStatus.addActionListener(ev -> {
            
            liveStatusOn = liveStatus.isSelected(); 
            updateGui(lastExecutionRecord);
        });
        
        if (scenarioPage.isBaseDemo) {
            liveStatus.setEnabled(false);
            liveStatus.setToolTipText("The SmartZone Demo live status cannot be changed.");
        }

        add(Box.createVerticalStrut(8));

        mainBox = new VerticalBox();
        // This call sets the border of the box itself, replacing the empty border set above.
        // setChanged later switches between borders of the same shape on mainBox.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), 
        		BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
        add(mainBox);
        
        // Row 0 holds three cells anchored to the top: sources at x 0 and actions at x 1, both
        // stretching horizontally with weight 1, and the button column at x 2 with weight 0 and no
        // fill.
        mainBox.setLayout(new GridBagLayout());
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.anchor = GridBagConstraints.PAGE_START;
            
            sourcesBox = new JPanel();
            sourcesBox.setLayout(new GridLayout(0,1));
            TitledBorder title = BorderFactory.createTitledBorder(TR.get("Sources"));

            sourcesBox.setBorder(title);
            c.gridx = 0;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            mainBox.add(sourcesBox, c);

            actionsBox = new JPanel();
            GridLayout layout = new GridLayout(0, 1);
            layout.setVgap(0);
            actionsBox.setLayout(new BoxLayout(actionsBox, BoxLayout.PAGE_AXIS));
            actionsBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            title = BorderFactory.createTitledBorder(TR.get("Actions"));

            actionsBox.setBorder(title);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.weightx = 1.0;
            mainBox.add(actionsBox, c);

            JPanel group = new JPanel();
            group.setLayout(new GridBagLayout());
            c.fill = GridBagConstraints.NONE;
            c.gridx = 2;
            c.weightx = 0;
            mainBox.add(group, c);
            {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1.0;
                gbc.gridx = 0;
                
                // Adds a 12-pixel gap above the first button so it lines up below the panels'
                // titled borders.
                group.add(Box.createRigidArea(new Dimension(0, 12)), gbc);

                manageButton = new JButtonNormal(TR.get("Manage"), SmartzoneGuiConstants.buttonSmall);
                manageButton.addActionListener( a -> editScenario());
                gbc.gridy = 1;
                group.add(manageButton, gbc);
                if (scenarioPage.isBaseDemo) {
                    manageButton.setEnabled(false);
                    manageButton.setToolTipText("The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
                }

                deleteButton = new JButtonNegativeAction(TR.get("Delete"), SmartzoneGuiConstants.buttonSmall);
                // The handler reads the scenario field when clicked, so it deletes whichever
                // version is shown at that moment.
                deleteButton.addActionListener( a -> deleteScenario(scenario.scenarioID));
                gbc.gridy = 2;
                group.add(deleteButton, gbc);
                if (scenarioPage.isBaseDemo) {
                    deleteButton.setEnabled(false);
                    deleteButton.setToolTipText("Scenarios in the original SmartZone Demo cannot be deleted. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
                }

                // Reassign exists only for accounts allowed to create organizations. Every later
                // button uses gridy++, so rows close up when it is absent.
                if(CommandCenter.getCommandCenter().solarnetAccount.canCreateOrganizations) {
                    reassignButton = new JButtonNormal(TR.get("Reassign"), SmartzoneGuiConstants.buttonSmall);
                    reassignButton.addActionListener(a -> reassignScenario(scenario.scenarioID));
                    gbc.gridy++;
                    group.add(reassignButton, gbc);
                    if(scenarioPage.isBaseDemo) {
                        reassignButton.setEnabled(false);
                        reassignButton.setToolTipText("Scenarios in the original SmartZone Demo cannot be reassigned. " +
                                "Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
                    }
                }

                
                // The report buttons are added only when App.hasThePower is set.
                if(App.hasThePower) {
                    reportButton = new JButton("Gen Report");
                    gbc.gridy++;
                    group.add(reportButton, gbc);
                    
                    reportButton.addActionListener(ev -> {
                        try {
                            String date = JOptionPane.showInputDialog("Enter a date in the format YYYY-MM-DD:","2022-");
                            // Whitespace is removed and slashes become underscores, so the title
                            // "Main St/North" gives the prefix "MainSt_North".
                            String prefix = scenario.title.replaceAll("\\s","").replace("/", "_");
                            //I'm assuming the system default time zone here...
                            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                            System.out.println("Parsed date as "+d);
                            
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(d);
                            // The parsed date is midnight local time, so setting only the hour
                            // gives 22:00:00 on the entered day.
                            cal.set(Calendar.HOUR_OF_DAY, 22);
                            long start_time = cal.getTimeInMillis();
                            System.out.println("Start time == "+start_time);

                            // Adding a day rolls over the month or year as needed, and the stop
                            // time is 06:00 the next morning, an 8-hour window.
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                            cal.set(Calendar.HOUR_OF_DAY, 06);
                            long stop_time = cal.getTimeInMillis();

                            scenarioPage.sendReportRequest(scenario.scenarioID, prefix, start_time, stop_time);
                        } catch(Exception|Error ex) {
                            Log.error(LOG_ID, ex);
                            CommandCenter.alert("Error requesting report: "+ex);
                        }
                    });

                    liveReportButton = new JButton("Reports");
                    gbc.gridy++;
                    group.add(liveReportButton, gbc);
                    liveReportButton.addActionListener(ev -> {
                        try {
                            //make sure we url encode the scenario title before putting it in the url
                            String encodedTitle = URLEncoder.encode(scenario.title, "UTF-8");
        
                            // Opens the system browser at the report page for this organization
                            // and scenario. Any failure is only logged.
                            java.awt.Desktop.getDesktop().browse(new java.net.URI("https://reports.example/heatmap/region/query.html?title="+encodedTitle+"&id="+CommandCenter.currentSolarNetOrganizationID+"/"+scenario.scenarioID));
                                                            
                        } catch(Exception ex) {
                            Log.error(LOG_ID, ex);
                        }
                    });
                }

                // A separator sits above the two workzone buttons, which take the next two rows.
                gbc.gridy++;
                group.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
                gbc.gridy++;

                
                // hidden until scenario() finds a workzone active control unit
                setWorkzoneActiveButton = new JButton("Set Workzone Active");
                // Both buttons start hidden. scenario() reveals them when the scenario names a
                // workzone control unit that resolves to an id.
                setWorkzoneActiveButton.addActionListener((e) -> setWorkzoneActive(true));
                setWorkzoneActiveButton.setVisible(false);
                group.add(setWorkzoneActiveButton, gbc);
                
                gbc.gridy++;
                
                setWorkzoneInactiveButton = new JButton("Set Workzone Inactive");
                setWorkzoneInactiveButton.addActionListener((e) -> setWorkzoneActive(false));
                setWorkzoneInactiveButton.setVisible(false);
                group.add(setWorkzoneInactiveButton, gbc);
                
            }
            // Caps the button column at 140 pixels wide so it does not take space from the panels.
            group.setMaximumSize(new Dimension(140,5000));
        }
    }

    /**
     * Places exactly three components in one row at y 0: the first at the left edge, the second
     * centered, the third directly after the second. It needs at least three components and only
     * sets locations, not sizes.
     */
    private static class CustomLayout implements LayoutManager
    {
        ArrayList<Component> components = new ArrayList<Component>();
        
        @Override
        public void addLayoutComponent(String name, Component comp) {
            components.add(comp);
        }

        @Override
        public void layoutContainer(Container parent) {
            int total_width = parent.getWidth();
            int total_height = parent.getHeight();
            
            Dimension md = components.get(1).getPreferredSize();
            // Example: a parent 500 wide and a middle component 100 wide put the middle at x 200
            // and the third at x 300.
            int rw = (total_width - md.width) / 2;
            int h = 0;
            for (Component c : components) {
                h = Math.max(h, c.getPreferredSize().height);
            }
            components.get(0).setLocation(0, 0);
            components.get(1).setLocation(rw, 0);
            components.get(2).setLocation(rw + md.width, 0);
        }

        /**
         * Widths are summed and the tallest height is kept, so components of 50x20 and 30x25 give
         * a minimum of 80x25.
         */
        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Dimension d = new Dimension();

            for (Component c : components) {
                Dimension dc = c.getMinimumSize();
                d.height = Math.max(d.height, dc.height);
                d.width += dc.width;
            }
            
            return d;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension d = new Dimension();

            for (Component c : components) {
                Dimension dc = c.getPreferredSize();
                d.height = Math.max(d.height, dc.height);
                d.width += dc.width;
            }

            return d;
        }

        @Override
        public void removeLayoutComponent(Component comp) {
            components.remove(comp);
        }
    }
    
    
    /**
     * Lays its children out in a row (LINE_AXIS). The size overrides keep it at its minimum height
     * while letting it widen.
     */
    public static class VerticalBox extends JPanel
    {
        private static final long serialVersionUID = 1L;

        public VerticalBox()
        {
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        }
        
        @Override
        public Dimension getPreferredSize()
        {
            // minimum height, preferred width
            Dimension d1 = getMinimumSize();
            // The minimum height with the preferred width stops a page-axis BoxLayout parent from
            // giving it extra vertical space.
            Dimension d2 = super.getPreferredSize();
            d1.width = d2.width;
            return d1;
        }
        
        @Override
        public Dimension getMaximumSize()
        {
            // minimum height, practically unlimited width
            Dimension d = getMinimumSize();
            // A very large maximum width lets BoxLayout parents stretch it horizontally.
            d.width = 60000; // just a really big number
            return d;
        }
        
        
    }
    
    /**
     * Strings longer than trimLength + 3 are cut to trimLength characters plus "...", so
     * trim("abcdefghij", 5) gives "abcde...". An 8-character string with trimLength 5 is returned
     * unchanged.
     */
    private String trim(String original, int trimLength) {
        if(original.length() > trimLength+3) {
            return original.substring(0,trimLength)+"...";
        }
        return original;
    }

    /**
     * Action name labels, keyed like actionStatusLabels. updateRenderPreview replaces a board's
     * label text with the unit's name.
     */
    HashMap<String, JLabel> unitNameLabels = new HashMap<String, JLabel>();
        
    /**
     * Status labels keyed by source id. This is the second label of each source pair, created in
     * createLiveStatusLabels.
     */
    HashMap<String, JLabel> statusLabels = new HashMap<String, JLabel>();

    /**
     * Status labels for actions, keyed by resolved unit id for boards and by target for partner
     * feeds and emails.
     */
    HashMap<String, JLabel> actionStatusLabels = new HashMap<String, JLabel>();
    
    // Partner feeds have 2 labels
    HashMap<String, JLabel> actionStatusLabels2 = new HashMap<String, JLabel>();

    /**
     * The panel holding each board action's preview and status label, which updateGui shows or
     * hides as a whole. Partner feed actions have no entry here.
     */
    HashMap<String, JPanel> actionStatusLine = new HashMap<String, JPanel>();
    
    /**
     * Maps each id used in execution records to its source or action, so updateLiveStatus can tell
     * which labels to write and how to format them.
     */
    HashMap<String, MsgScenarioList.ScenarioSource> id_to_source = new HashMap<String, MsgScenarioList.ScenarioSource>();
    HashMap<String, MsgScenarioList.ScenarioAction> id_to_action = new HashMap<String, MsgScenarioList.ScenarioAction>();
    
    /**
     * Stores the message, refreshes the checkbox and title, then builds one row per distinct
     * source and action. Sources are keyed by sourceID and actions by target, so an id repeated
     * across rules appears once and the last put wins. The lists are sorted with the message
     * types' natural order before layout.
     */
    public void scenario(MsgScenarioList.ScenarioMsg scenario)
    {
        this.scenario = scenario;

        active.setSelected(scenario.active);
        scenarioName.setText(scenario.title);
        
        HashMap<String, MsgScenarioList.ScenarioSource> sources = new HashMap<String, MsgScenarioList.ScenarioSource>();
        HashMap<String, MsgScenarioList.ScenarioAction> actions = new HashMap<String, MsgScenarioList.ScenarioAction>();
        
        HashMap<String, MsgScenarioList.ScenarioSource> errorSources = new HashMap<String, MsgScenarioList.ScenarioSource>();
        HashMap<String, MsgScenarioList.ScenarioAction> errorActions = new HashMap<String, MsgScenarioList.ScenarioAction>();
        
        // iterate over the rules to separate the regular sources and actions from the error ones
        if (scenario.rules != null) {
            for (MsgScenarioList.ScenarioRule rule : scenario.rules) {
                //tally up all the source and actions
                if (rule.errorActions == null) {
                    for (MsgScenarioList.ScenarioCondition cnd : rule.sources) {
                        sources.put(cnd.source.sourceID, cnd.source);
                    }
    
                    for (MsgScenarioList.ScenarioAction action : rule.actions) {
                        actions.put(action.target, action);
                    }
                } else {
                    //handle error sources and actions here
                    for (MsgScenarioList.ScenarioError err : rule.errorActions) {
                        for(ScenarioSource cnd : err.source) {
                            errorSources.put(cnd.sourceID, cnd);
                        }
                        
                        for (MsgScenarioList.ScenarioAction action: err.actions){
                            errorActions.put(action.target, action);
                        }
                    }
                }
            }
        }
        List<MsgScenarioList.ScenarioSource> sourcelist = new ArrayList<MsgScenarioList.ScenarioSource>(sources.values());
        Collections.sort(sourcelist);
        
        List<MsgScenarioList.ScenarioSource> errorSourcelist = new ArrayList<MsgScenarioList.ScenarioSource>(errorSources.values());
        Collections.sort(errorSourcelist);
        
        for (MsgScenarioList.ScenarioSource s : sourcelist) {
            createLiveStatusLabels(s);
            // Also, if its a virtual source, create the sources it is made of as well
            ItsSource src = scenario.findVirtualSourceDefinition(s.sourceID);
            if(src != null) {
                for(String sub_src_id : src.sourceIDs) {
                    String name = null, id = scenario.findRoleImplementerID(sub_src_id);
                    if(id == null) { continue; }
                    int type = 0;
                    for(ItsSource candidate : scenarioPage.getSources().sources) {
                        if(id!=null && candidate!=null && id.equals(candidate.id)) {
                            name = candidate.name;
                            type = candidate.readingType;
                        }
                    }
                    if(type != 22 && name != null && !id_to_source.containsKey(id)) {
                        ScenarioSource ss = new ScenarioSource();
                        ss.sourceID = id;
                        ss.name = name;
                        ss.type = type;
                        id_to_source.put(id, ss);
                        createLiveStatusLabels(ss);
                    }
                }
            }
        }
        
        // Error sources get the same label pair with an "(Error Source)" suffix. They are not put
        // in id_to_source or statusLabels, so updateLiveStatus never writes to their status label.
        for (MsgScenarioList.ScenarioSource s : errorSourcelist){
            // icon and text
            Icon sourceIcon = getIcon(s);
            JLabel l = null;
            if (sourceIcon != null) {
                l = new JLabel(s.name+"(Error Source)", sourceIcon, JLabel.LEFT);
            } else if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(s.type)) {
                JLabel l2 = new JLabel(s.name+"(Error Source)", JLabel.LEFT);
                l = l2;
                
                // For traffic-service types with no static icon, the task runs once the provider
                // for this source is available. It sets the provider's icon on the event thread
                // and grows the label to the icon's height if the icon is taller.
                RunnableWithParameter<TrafficServiceProvider> icon_task = new RunnableWithParameter<TrafficServiceProvider>()
                {
                    // The traffic service provider is passed in through
                    // setRuntimeParameter before run() is called.
                    private TrafficServiceProvider tsp;
                    
                    @Override
                    public void run() {
                        SwingUtilities.invokeLater(()->{
                            l2.setIcon(tsp.getIcon());
                            if(l2.getPreferredSize().height < tsp.getIcon().getIconHeight()) {
                                Dimension d1 = new Dimension(l2.getPreferredSize().width, tsp.getIcon().getIconHeight());
                                l2.setPreferredSize(d1);
                                l2.setMinimumSize(d1);
                            }
                        });
                    }

                    @Override
                    public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                        tsp = runtimeParam;
                    }
                };
                
                CommandCenter.getCommandCenter().smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(s.sourceID, icon_task);
            }

            // tooltip
            String sourceToolTip = "(Error Source)";
            // Without a description, the tooltip is just "(Error Source)". With one, it is "name -
            // description".
            if(s.description!= null && !s.description.isEmpty()) {
                sourceToolTip = s.name + " - " + s.description;
            }

            l.setToolTipText(sourceToolTip);
            Dimension d = l.getPreferredSize();
            // Labels are at least 400 pixels wide, so a preferred width of 250 becomes 400 while
            // 520 stays 520.
            d.width = Math.max(d.width, 400);

            // size
            l.setMinimumSize(d);
            l.setPreferredSize(d);
            
            // status stuff
            sourcesBox.add(l);
            JLabel l2 = new JLabel("", JLabel.LEFT);
            sourcesBox.add(l2);
        }
        
        List<MsgScenarioList.ScenarioAction> actionslist = new ArrayList<MsgScenarioList.ScenarioAction>(actions.values());
        Collections.sort(actionslist);
        
        List<MsgScenarioList.ScenarioAction> errorActionslist = new ArrayList<MsgScenarioList.ScenarioAction>(errorActions.values());
        Collections.sort(errorActionslist);

        for (MsgScenarioList.ScenarioAction a : actionslist) {
            // Partner feed actions are laid out differently
            if(a.type == 4 || a.type == 5) {
                GridBagLayout layout = new GridBagLayout();
                JPanel p = new JPanel();
                p.setLayout(layout);
                actionsBox.add(p);
                actionsBox.add(Box.createRigidArea(new Dimension(0,5)));

                JLabel l = new JLabel("   ", getIcon(a), JLabel.LEFT);

                GridBagConstraints gbc = new GridBagConstraints();
                gbc.weightx = 0;
                gbc.anchor = GridBagConstraints.LINE_START;

                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.gridheight = 3;
                gbc.gridwidth = 1;

                p.add(l, gbc);

                // for partner feed name
                l = new JLabel(a.targetName);
                gbc.weightx = 1.0;
                gbc.weighty = 0.33;
                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.gridheight = 1;
                gbc.gridwidth = 1;
                
                p.add(l, gbc);
                unitNameLabels.put(a.target, l);

                // for live updates
                l = new JLabel(a.incidentType);
                gbc.gridy = 1;
                p.add(l, gbc);
                // The incident type label doubles as the first status label, and the message label
                // below becomes the second.
                actionStatusLabels.put(a.target, l);

                l = new JLabel(a.message);
                gbc.gridy = 2;
                p.add(l, gbc);

                id_to_action.put(a.target, a);
                actionStatusLabels2.put(a.target, l);
            } else {
                // Board and other actions are keyed by the unit that implements the target role. A
                // message board supplies its own fonts, environment and effects, and any part it
                // cannot supply falls back to a shared default, with a log entry.
                String unitID = scenario.findRoleImplementerID(a.target);
    
                DisplayFontManager fontManager = null;
                OperatingEnvironment environment = null;
                SpecialEffects effects = null;
    
                PowerUnit pu = CommandCenter.getAsset(unitID);
    
                if (pu != null && pu instanceof PowerUnitMessageBoard) {
                    PowerUnitMessageBoard pumb = (PowerUnitMessageBoard) pu;
                    
                    fontManager = pumb.fontManager;
                    environment = (PowerUnitMessageBoard)pumb;
                    effects = pumb.getSpecialEffects();
                }
    
                if (fontManager == null) {
                    Log.error(LOG_ID, "could not get font manager for unitID=" + unitID + " using generic font manager");
                    fontManager = CommandCenter.displayFontManager;
                }
    
                if (environment == null) {
                    Log.error(LOG_ID, "could not get operating environment for unitID=" + unitID + " using generic environment");
                    environment = scenarioPage.cs.powerManagementPage.env;
                }
                
                if (effects == null) {
                    Log.error(LOG_ID, "could not get special effects for unitID=" + unitID + " using generic effects");
                    effects = new SpecialEffects();
                }
    
                JPanel p = new JPanel();
                p.setLayout(new BorderLayout());
                actionsBox.add(p);
                actionsBox.add(Box.createRigidArea(new Dimension(0,5)));
    
                JLabel l = new JLabel("", getIcon(a), JLabel.LEFT);
                l.setAlignmentY(JLabel.TOP_ALIGNMENT);
                l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                l.setHorizontalAlignment(JLabel.LEFT);
                p.add(l, BorderLayout.NORTH);
                
                p.add(Box.createRigidArea(new Dimension(10,0)), BorderLayout.CENTER);
                
                JPanel line = new JPanel();
                line.setLayout(new BorderLayout());
                p.add(line, BorderLayout.SOUTH);
    
                // Type 1 actions get a 48x27 LED preview driven by a started renderer. Both are
                // stored under unitID, which updateRenderPreview looks up by the unit's
                // solarnetID.
                if (a.type == 1) 
                {
                    l.setText(a.targetName + "  ");
                    l.setToolTipText(a.targetName);
                    BufferJPanel previewPanel = new BufferJPanel(48, 27, 1, 0, 0); // TODO: figure out unit resolution and ID
                    previewPanel.setLedColor(102, 187, 255);
                    previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                    		BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), 
                    		BorderFactory.createLineBorder(Color.BLACK, 2)));
                    panels.put(unitID, previewPanel);
                    SequenceRenderer previewRenderer = new SequenceRenderer("ScenarioBoxRenderer-" + a.id, 
                            previewPanel, fontManager, 20, environment, effects, false);
                    previewRenderer.start();
                    previewRenderers.put(unitID, previewRenderer);
                    line.add(previewPanel, BorderLayout.BEFORE_LINE_BEGINS);
                    updateRenderPreview(unitID);
                }
                // Type 0 actions show the resolved unit id as their label.
                if (a.type == 0) 
                {
                    l.setText(unitID + "  ");
                    l.setToolTipText(unitID);
                }

                line.add(Box.createVerticalStrut(2));
                
                JLabel l2 = new JLabel("", JLabel.LEFT);
                line.add(l2);
                
                unitNameLabels.put(unitID, l);

                id_to_action.put(unitID, a);
                actionStatusLabels.put(unitID, l2);
                actionStatusLine.put(unitID, line);
            }
        }
        
        // Error actions use the same row layout with an "(Error Action)" suffix. Their previews
        // always use the shared font manager, the page's environment and new effects rather than
        // the unit's own.
        for (MsgScenarioList.ScenarioAction a : errorActionslist){
            String unitID = scenario.findRoleImplementerID(a.target);
            
            JPanel p = new JPanel();
            p.setLayout(new BorderLayout());
            actionsBox.add(p);
            actionsBox.add(Box.createRigidArea(new Dimension(0,5)));

            JLabel l = new JLabel("", getIcon(a), JLabel.LEFT);
            l.setAlignmentY(JLabel.TOP_ALIGNMENT);
            l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            l.setHorizontalAlignment(JLabel.LEFT);
            p.add(l, BorderLayout.NORTH);
            
            p.add(Box.createRigidArea(new Dimension(10,0)), BorderLayout.CENTER);
            
            JPanel line = new JPanel();
            line.setLayout(new BorderLayout());
            p.add(line, BorderLayout.SOUTH);

            if (a.type == 1)
            {
                l.setText(a.targetName + "  " + " (Error Action)");
                l.setToolTipText(a.targetName + " (Error Action)");
                BufferJPanel previewPanel = new BufferJPanel(48, 27, 1, 0, 0);
                previewPanel.setLedColor(102, 187, 255);
                previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                		BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), 
                		BorderFactory.createLineBorder(Color.BLACK, 2)));
                panels.put(unitID, previewPanel);
                SequenceRenderer previewRenderer = new SequenceRenderer("ScenarioEditorRenderer-" + a.id, 
                		previewPanel, CommandCenter.displayFontManager, 20, scenarioPage.cs.powerManagementPage.env, 
                		new SpecialEffects(), false);
                previewRenderer.start();
                previewRenderers.put(unitID, previewRenderer);
                line.add(previewPanel, BorderLayout.BEFORE_LINE_BEGINS);
                updateRenderPreview(unitID);
            }
            if (a.type == 0) 
            {
                l.setText(unitID + "  (Error Action)");
                l.setToolTipText(unitID + "  (Error Action)");
            }

            line.add(Box.createVerticalStrut(2));
            
            JLabel l2 = new JLabel("", JLabel.LEFT);
            line.add(l2);
            
            unitNameLabels.put(unitID, l);

            id_to_action.put(unitID, a);
            actionStatusLabels.put(unitID, l2);
            actionStatusLine.put(unitID, line);
        }
        
        // The workzone buttons appear only when the scenario enables workzone control, names a
        // control unit, and that role resolves to an id.
        if(scenario.useWorkzoneActiveControl && (scenario.workzoneActiveControlUnitID != null)) {
            String id = scenario.findRoleImplementerID(scenario.workzoneActiveControlUnitID);
            if(id != null) {
                setWorkzoneActiveButton.setVisible(true);
                setWorkzoneInactiveButton.setVisible(true);
            }
        }
    }

    /**
     * Adds a name label and an empty status label to sourcesBox and registers both under
     * s.sourceID. Registering an id again replaces the map entries, but the earlier labels stay in
     * the panel.
     */
    private void createLiveStatusLabels(MsgScenarioList.ScenarioSource s)
    {
        // icon and text
        Icon sourceIcon = getIcon(s);
        JLabel l = null;
        if (sourceIcon != null) {
            l = new JLabel(s.name, sourceIcon, JLabel.LEFT);
        } else if(MsgItsDataSources.ItsSource.isTrafficServiceReadingType(s.type)) {
            JLabel l2 = new JLabel(s.name, JLabel.LEFT);
            l = l2;
            
            RunnableWithParameter<TrafficServiceProvider> icon_task = new RunnableWithParameter<TrafficServiceProvider>()
            {
                // The traffic service provider is passed in through
                // setRuntimeParameter before run() is called.
                private TrafficServiceProvider tsp;
                
                @Override
                public void run() {
                    SwingUtilities.invokeLater(()->{
                        l2.setIcon(tsp.getIcon());
                        if(l2.getPreferredSize().height < tsp.getIcon().getIconHeight()) {
                            Dimension d1 = new Dimension(l2.getPreferredSize().width, tsp.getIcon().getIconHeight());
                            l2.setPreferredSize(d1);
                            l2.setMinimumSize(d1);
                        }
                    });
                }

                @Override
                public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                    tsp = runtimeParam;
                }
            };
            
            CommandCenter.getCommandCenter().smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(s.sourceID, icon_task);
        }

        // tooltip
        String sourceToolTip = s.name;
        if(s.description!= null && !s.description.isEmpty()) {
            sourceToolTip = s.name + " - " + s.description;
        }

        l.setToolTipText(sourceToolTip);
        Dimension d = l.getPreferredSize();
        // Same 400-pixel minimum width as the error source labels, so the name column lines up.
        d.width = Math.max(d.width, 400);

        // size
        l.setMinimumSize(d);
        l.setPreferredSize(d);
        
        // status stuff
        sourcesBox.add(l);
        JLabel l2 = new JLabel("", JLabel.LEFT);
        sourcesBox.add(l2);
        id_to_source.put(s.sourceID, s);
        statusLabels.put(s.sourceID, l2);
    }
    
    /**
     * Scans every asset and returns the first whose solarnetID equals unitID, or null when none
     * does.
     */
    private PowerUnit getMessageBoard(String unitID)
    {
        Collection<PowerUnit> units = CommandCenter.getAssets().values();
        for (PowerUnit mb : units) {
            if (unitID.equals(mb.solarnetID)) {
                return mb;
            }
        }
        
        return null;
    }
    
    /**
     * Queues the work on the background executor. The task finds the unit, puts its name on the
     * action label, and gives the currently playing sequence, wrapped in a NestedSequence, to the
     * renderer stored under its solarnetID. Nothing happens when no asset matches.
     */
    private void updateRenderPreview(String unitID)
    {
        Runnable r = new Runnable() {
            public void run() {
                PowerUnit unit = getMessageBoard(unitID);
                if (unit != null) {
                    JLabel l = unitNameLabels.get(unitID);
                    l.setText(unit.getUnitName() + "  "); 
                    l.setToolTipText(unit.getUnitName());
                    Sequence seq = ((PowerUnitMessageBoard)unit).getCurrentlyPlayingMessage();
                    if (seq != null) {
                        if (seq != null) {
                            previewRenderers.get(unit.solarnetID).setSequence(new NestedSequence(seq));
                        }
                    }
                    actionsBox.revalidate();
                    actionsBox.repaint();
                }
            }
        };
        
        messageRetrievalExecutor.submit(r);
    }

    HashMap<String, SequenceRenderer> previewRenderers = new HashMap<String, SequenceRenderer>();
    HashMap<String, BufferJPanel> panels = new HashMap<String, BufferJPanel>();

    
    /**
     * May return null. Traffic-service reading types then get their icon later through the
     * provider callback.
     */
    private Icon getIcon(MsgScenarioList.ScenarioSource s)
    {
        return SmartZoneIcons.getSourceIcon(s.type);
    }

    private Icon getIcon(MsgScenarioList.ScenarioAction a)
    {
        return SmartZoneIcons.getActionIcon(a.type);
    }

    
    /**
     * Sets the maximum to the preferred height with a 10000-pixel width, so a BoxLayout can widen
     * the component but not make it taller.
     */
    private void fixHeight(JComponent c)
    {
        Dimension d = c.getPreferredSize();
        d.width = 10000;
        c.setMaximumSize(d);
    }
    
    /**
     * Opens the editor on the current scenario. When the edit is confirmed, the editor calls
     * scenarioEdited.
     */
    private void editScenario()
    {
        scenarioPage.editor = new ScenarioEditorWindow(scenarioPage.getSources(), scenario, this::scenarioEdited, scenarioPage, scenarioPage.getJobsites(), CommandCenter.getSolarnetLibrarianProtocol(), scenarioPage.cs);
    }
    
    private void scenarioEdited(ScenarioMsg msg)
    {
        // The page is told about the edit before this box switches its scenario field to the new
        // message.
        scenarioPage.scenarioUpdated(msg, this);
        // switch over to the new version.
        scenario = msg;
    }
    
    private void deleteScenario(String scenarioID)
    {
        // Nothing is deleted unless the user answers Yes. The page then receives this box and the
        // current scenario field.
        if (JOptionPane.showConfirmDialog(this, TR.get("Are you sure want to delete this scenario? NOTE: This cannot be undone."), 
                TR.get("Delete SmartZone Scenario"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            scenarioPage.scenarioDeleted(this, scenario);
        }
    }
    
    private void reassignScenario(String scenarioID)
    {
        // Opens a reassignment window for the current scenario and leaves the rest to that window.
        new ScenarioReassignmentWindow(scenario);
    }
    
    /**
     * The flag is set at once, but the border change runs on the event thread: a dashed green
     * border when changed, the plain 3-pixel border otherwise.
     */
    public void setChanged(boolean c)
    {
        changed = c;
        
        SwingUtilities.invokeLater( () -> {
            if (changed)
            {
                mainBox.setBorder(BorderFactory.createCompoundBorder(
                		BorderFactory.createEmptyBorder(5, 5, 5, 5), 
                		BorderFactory.createDashedBorder(SmartzoneGuiConstants.positive_green, 3.0f, 3.0f, 1, false)));
            }
            else
            {
                mainBox.setBorder(BorderFactory.createCompoundBorder(
                		BorderFactory.createEmptyBorder(5, 5, 5, 5), 
                		BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));            	
            }
            
            mainBox.repaint();
        });
    }
    
    // =======================================
    // workzone active button stuff
    // =======================================
    
    private void setWorkzoneActive(boolean active) {
        // Resolves the workzone control role to a unit, checks that it is a message board, and
        // writes its "SWZ Active" variable. Each failure path alerts the user and returns without
        // changing anything.
        if(scenario==null) {
            ControlCenter.alert("Cannot find the workzone control unit.");
            Log.error(LOG_ID, "scenario is null!");
            return;
        }
        
        String unit_id = scenario.findRoleImplementerID(scenario.workzoneActiveControlUnitID);
        if(unit_id==null) {
            ControlCenter.alert("Cannot find the workzone control unit.");
            return;
        }
        // The unit is looked up in the command center's asset map by the resolved id. A missing
        // unit fails the instanceof check and gets the "not a messageboard" alert.
        PowerUnit unit = CommandCenter.getCommandCenter().assets.get(unit_id);
        if(unit instanceof PowerUnitMessageBoard) {
            PowerUnitMessageBoard mb = (PowerUnitMessageBoard)unit;
            try {
                // Sends "active" or "inactive". The confirmation warns that the scenario status
                // may take up to a minute to reflect the change.
                mb.setConfigurationVariable("SWZ Active", active?"active":"inactive");
                if(active) {
                    ControlCenter.info("Workzone has been set to active on the workzone control unit. "
                            + "This may take up to a minute to be reflected in the scenario status.");
                } else {
                    ControlCenter.info("Workzone has been set to inactive on the workzone control unit. "
                            + "This may take up to a minute to be reflected in the scenario status.");
                }
            } catch(Exception|Error ex) {
                // Any exception or error from the control unit is shown to the user and logged,
                // and the box's state is left unchanged.
                ControlCenter.alert("Unable to set status on control unit: " + ex.getMessage());
                Log.error(LOG_ID, "Error when setting SWZ Active: ", ex);
            }
        } else {
            ControlCenter.alert("Control Unit is not a messageboard!");
        }

    }
}
