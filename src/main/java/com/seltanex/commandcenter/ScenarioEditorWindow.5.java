package com.seltanex.commandcenter;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.DynamicTrackingAlert;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.MonitoringAccount;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ReportSensorClass;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.Role;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioError;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.TextReplacementRule;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ScenarioEditorWindow
{
	private MsgItsDataSources dataSources;
    private MsgJobsiteList jobsiteSources;
	private ScenarioMsg activeScenario;
    private final ArrayList<Rule> rules = new ArrayList<Rule>();
	private final ArrayList<Rule> errorRules = new ArrayList<Rule>();
    private Container rulesPane;
    private Container errorRulesPane;
    private JSpinner workzoneSpeedSpinner;
    private SpinnerNumberModel workzoneSpeedSpinnerModel;
    
    private JFrame window;
    Consumer<ScenarioMsg> handler;
	ScenarioPage scenarioPage;
    
    String currentPrecedence;

    private JTextArea titleInput;
 
    JComboBox<String> jobsitesDropdown;

    
    private Box textReplacePanel;

    private ArrayList<TextSubstitionRule> textSubstitutionRules = new ArrayList<>();
    private final DefaultListModel<ItsSource> virtualSourceListModel = new DefaultListModel<>();
    private ArrayList<UnitRoleLine> unitRoles = new ArrayList<>();
    private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>();
    private ArrayList<MonitorLine> monitorLines = new ArrayList<>();
    private ArrayList<DynamicWazeAlertLine> dynamicWazeAlertLines = new ArrayList<>();
    private JLabel workzoneActiveSwitchLabel;
    private ScenarioAction workzoneActiveControlUnit;
    private ItsSource permanentSensorUnit;
    private JLabel permanentSensorLabel;
    private ArrayList<ReportSensorClassUI> reportSensorClasses = new ArrayList<>();
    private JCheckBox useActiveWorkzoneControl;
    
    private abstract class ActionComponent extends JComponent {
    	private static final long serialVersionUID = 1L;
    	ScenarioAction a;
    	
        /**
         * Height is capped at 32 and the width bound is large, so box layouts stretch each action
         * across the row but not down.
         */
        public ActionComponent() {
			super();
			setMaximumSize(new Dimension(10000, 32));
		}
        public abstract ScenarioAction getAction();
        public abstract boolean conflicts(ActionComponent other);
        /**
         * The normal border keeps the same 2-pixel padding, so switching highlight does not shift
         * the layout.
         */
        public void setProblematic(boolean problematic) {
    		if (problematic) {
    			setBorder(BorderFactory.createLineBorder(Color.red));
    		} else {
    			setBorder(BorderFactory.createCompoundBorder(
    					BorderFactory.createEmptyBorder(2, 2, 2, 2), 
    					BorderFactory.createLoweredBevelBorder()));
    		}
    	}
        
		public void changeAction(ScenarioAction newAction) {
			a = newAction;
		}
    }
    
    private abstract class SourceComponent extends JComponent {
    	private static final long serialVersionUID = 1L;
    	protected ItsSource s;
    	
    	/**
    	 * Height is capped at 96 and the width bound is large, so box layouts stretch each source
    	 * across the row but not down.
    	 */
    	public SourceComponent() {
    		super();
    		setMaximumSize(new java.awt.Dimension(10000, 96));
		}
    	public void setProblematic(boolean problematic) {
    		if (problematic) {
    			setBorder(BorderFactory.createLineBorder(Color.red));
    		} else {
    			setBorder(BorderFactory.createCompoundBorder(
    					BorderFactory.createEmptyBorder(2, 2, 2, 2), 
    					BorderFactory.createLoweredBevelBorder()));
    		}
    	}
    	public ItsSource getSource() {
    		return s;
    	}
    	public abstract ScenarioCondition getCondition();
		public abstract void setValues(ScenarioCondition c);
		public abstract boolean conflicts(SourceComponent other);
    }
    
    private JLabel startOfWorkzoneLabel;
    private MsgItsDataSources.ItsSource startOfWorkzoneUnit;
    
    private JLabel endOfWorkzoneLabel;
    private MsgItsDataSources.ItsSource endOfWorkzoneUnit;
    
    private MultiSourceList nonRuleExtraActiveWorkzoneSensorUnits;
    
    private JTextField endOfWorkzoneReportLabel;
    
    private JTextField summaryCsvHeaderOverride;
    private JTextField detailCsvHeaderOverride;
    
    /**
     * Builds a ScenarioMsg from the editor state and passes it to handler. Any failed check shows
     * a message and returns early, so the window stays open and handler is not called.
     */
    private void returnRule() {
    	if (!validateRules(true))	return;
    	
    	ScenarioMsg scenario = new ScenarioMsg();
    	// The "Select" entry is the empty choice, so no jobsite title is sent while it is
    	// selected.
    	String jobsiteTitle = jobsitesDropdown != null ? jobsitesDropdown.getSelectedItem().toString() : null;
    	if (jobsiteTitle!=null && !jobsiteTitle.equals("Select"))
    		scenario.jobsiteTitle = jobsiteTitle;
    	// Only "Min Takes Precedence" maps to 1; null or any other text maps to 0.
    	if (currentPrecedence !=null && currentPrecedence.equals("Min Takes Precedence"))
        	scenario.currentPrecedence=1;
    	else
    		scenario.currentPrecedence=0;
    	
    	scenario.title = titleInput.getText().trim();
    	scenario.workzoneSpeedLimit = Integer.parseInt(workzoneSpeedSpinner.getValue().toString());
    	scenario.useWorkzoneActiveControl = this.useActiveWorkzoneControl.isSelected();
    	if (this.workzoneActiveControlUnit!=null) {
    		scenario.workzoneActiveControlUnitID = this.workzoneActiveControlUnit.target;
    	}
    	if (this.permanentSensorUnit!=null) {
    		// Only one permanent sensor is stored, and loading reads back only index 0.
    		scenario.permanentSensorIDs = new String[] {this.permanentSensorUnit.sensorID};
    	}
    	
    	if (this.startOfWorkzoneUnit!=null) {
        	scenario.startOfWorkzoneUnitID = this.startOfWorkzoneUnit.sensorID;
        }

        if (this.endOfWorkzoneUnit!=null) {
            scenario.endOfWorkzoneUnitID = this.endOfWorkzoneUnit.sensorID;
        }
        
        scenario.endOfWorkzoneReportLabel = this.endOfWorkzoneReportLabel.getText();
        
        scenario.summaryCsvHeaderOverride = this.summaryCsvHeaderOverride.getText();
        scenario.detailCsvHeaderOverride = this.detailCsvHeaderOverride.getText();
        
        ArrayList<ItsSource> extra_sensors = this.nonRuleExtraActiveWorkzoneSensorUnits.getSources();
        // additionalActiveWorkzoneReportSensors stays unset when there are no extra sensors, not
        // an empty array.
        if (extra_sensors!=null && extra_sensors.size()>0) {
            int count = extra_sensors.size();
            
            String[] ids = new String[count];
            
            for(int i=0; i<count; ++i) {
                ids[i] = extra_sensors.get(i).sensorID;
            }
            
            scenario.additionalActiveWorkzoneReportSensors = ids;
        }
        
        if(reportSensorClasses.size() > 0) {
            ArrayList<ReportSensorClass> sensor_classes = new ArrayList<ReportSensorClass>();
            
            for(ReportSensorClassUI c : reportSensorClasses) {
                sensor_classes.add(c.toSensorClass());
            }
            
            scenario.reportSensorClasses = sensor_classes.toArray(new ReportSensorClass[sensor_classes.size()]);
        }
    	
    	// all error rules are packed together into one extra rule at the end
    	int ruleSetSize = rules.size();
    	// The last slot is reserved for the packed error rule. For example, 3 rules plus any error
    	// rules give an array of 4: the loop fills 0 to 2 and slot 3 gets the error rule.
    	int errorRuleMargin = 0;
    	if(errorRules != null && errorRules.size() > 0) {
    		ruleSetSize = rules.size() + 1;
			errorRuleMargin = 1;
    	}
    	scenario.rules = new ScenarioRule[ruleSetSize];
		for(int i=0; i<scenario.rules.length - errorRuleMargin; i++){
			ScenarioRule rule = rules.get(i).getScenarioRule();
			// A rule needs both conditions and actions, or neither.
			if (rule.sources.length > 0 && rule.actions.length <= 0) {
				scenarioPage.showError("Please select at least one action for each rule.");
				return;
			} else if (rule.actions.length>0 && rule.sources.length <= 0) {
				scenarioPage.showError("Please select at least one condition for each rule.");
				return;
			}

			// check empty strings in fields for message and email actions.
			for (ScenarioAction sa : rule.actions)
			{
				// Type 1 is checked as a message action and needs a message. Type 0 is checked as
				// an email action and needs both subject and message.
				if (sa.type == 1)
				{
					if (sa.message == null || sa.message.isEmpty())
					{
						scenarioPage.showError("Please select a message to be activated for each message action.");
						return;
					}
				}
				else if (sa.type == 0)
				{
					if (sa.message == null || sa.message.isEmpty() || sa.subject == null || sa.subject.isEmpty())
					{
						scenarioPage.showError("Please provide a subject and message for each email action.");
						return;
					}
				}
			}

			scenario.rules[i] = rule;
		}
		if(errorRules != null && errorRules.size() > 0) {
			ScenarioRule errRule = new ScenarioRule();
			errRule.errorActions = new ScenarioError[errorRules.size()];
			int i = 0;
			ArrayList<ScenarioCondition> conditions = new ArrayList<>();
			for(Rule err : errorRules) {
				errRule.errorActions[i] = err.getErrorActions();
				i++;
				for(SourceComponent sc : err.errorSources) {
					// Error sources shared by several error rules are added once; contains relies
					// on ScenarioCondition.equals.
					if (!conditions.contains(sc.getCondition())) {
						ScenarioCondition tmp = sc.getCondition();
						// Conditions without an id get one built from the millisecond and
						// nanosecond clocks, so every source of the packed rule carries an id.
						if (tmp.id == null)
						{
							tmp.id = Long.toString(System.currentTimeMillis(), 64)
								+ Long.toString(System.nanoTime() & 0xFFFFFFFFFFFFFFFFl,
												64);
						}
						conditions.add(tmp);
					}
				}
			}
			errRule.sources = conditions.toArray(new ScenarioCondition[] {});
			scenario.rules[scenario.rules.length-1] = errRule;
		}
		// Virtual sources are sent only when the list is non-empty; NULL_ARRAY only supplies the
		// element type for toArray.
		if(virtualSourceListModel.size() > 0)
			scenario.virtualSources = Collections.list(virtualSourceListModel.elements()).toArray(ItsSource.NULL_ARRAY);
		if (unitRoles.size() > 0) {
			Role[] roles = new Role[unitRoles.size()];
			for(int i=0; i<unitRoles.size(); i++) {
				roles[i] = unitRoles.get(i).toRole();
			}
			scenario.roles = roles;
		}
		if (textSubstitutionRules.size() > 0) {
			TextReplacementRule[] trr = new TextReplacementRule[textSubstitutionRules.size()];
			for(int i=0; i<textSubstitutionRules.size(); i++) {
				trr[i] = textSubstitutionRules.get(i).toRule();
			}
			scenario.textReplacements = trr;
		}
		if (monitorLines.size() > 0) {
			MonitoringAccount[] mas = new MonitoringAccount[monitorLines.size()];
			for(int i=0; i<monitorLines.size(); i++) {
				mas[i] = monitorLines.get(i).ruleValue();
			}
			scenario.monitoringAccounts = mas;
		}
		// Unlike the other optional lists, the Waze alerts are always sent, as an empty array when
		// there are none.
		DynamicTrackingAlert[] w = new DynamicTrackingAlert[dynamicWazeAlertLines.size()];
		for (int i = 0; i < dynamicWazeAlertLines.size(); i++)
		{
			w[i] = dynamicWazeAlertLines.get(i).toMessage();
		}
		scenario.wazeDynamicTrackingAlerts = w;
		// Keeps the active flag of a loaded scenario; a new scenario keeps the ScenarioMsg
		// default.
		if (activeScenario!=null)
			scenario.active = activeScenario.active;
		
		// The window is disposed before handler runs, so handler gets a finished scenario and no
		// further edits.
		window.dispose();
		handler.accept(scenario);
    }
    
    /**
     * Drops error-rule sources that share comp's source id and type but no longer match any source
     * in a regular rule. A match needs the same sourceID, type, lane and name. The list of error
     * sources on offer is then rebuilt.
     */
    private void validateErrorSources(SourceComponent comp) {
		ArrayList<SourceComponent> toRemove = new ArrayList<SourceComponent>();
		for(Rule err : errorRules) {
			for(SourceComponent errSrc : err.errorSources) {
				if(comp.getCondition().source.sourceID == errSrc.getCondition().source.sourceID &&
						comp.getCondition().source.type == errSrc.getCondition().source.type) {
					boolean found = false;
					for(Rule r : rules) {
						for(SourceComponent src : r.sources) {
							if(src.getCondition().source.sourceID == errSrc.getCondition().source.sourceID &&
									src.getCondition().source.type == errSrc.getCondition().source.type &&
									src.getCondition().source.lane == errSrc.getCondition().source.lane &&
									src.getCondition().source.name == errSrc.getCondition().source.name) {
								found = true;
							}
						}
					}
					if(!found) {
						toRemove.add(errSrc);
					}
				}
			}
			// Removal happens after the inner loop, so errorSources is not changed while it is
			// being iterated. toRemove is cleared for each error rule.
			for(SourceComponent remove : toRemove) {
				err.errorSources.remove(remove);
				err.sourcesBox.remove(remove);
				err.sourcesBox.revalidate();
				err.sourcesBox.repaint();
			}
			toRemove.clear();
		}
		errorRulesPane.revalidate();
		errorRulesPane.repaint();
		calculateAvailableErrorSources();
	}
    
    ArrayList<ItsSource> availableErrorSources = new ArrayList<>();
    /**
     * Error rules may only use sources that appear in a regular rule; each source is listed once.
     * Any Error or Exception is logged, and the list is left as filled so far.
     */
    private void calculateAvailableErrorSources() {
    	try {
    		availableErrorSources.clear();
			for(Rule r : rules) {
				for(SourceComponent src : r.sources)
					if (!availableErrorSources.contains(src.getSource()))
						availableErrorSources.add(src.getSource());
			}
    	}
    	catch(Error | Exception e) {
    		Log.error("ScenarioEditorWindow","Error deciding which ItsSources are available as Error Sources");
    	}
	}
    
    /**
     * Returns false at the first problem. giveFeedback only controls the alert; the red
     * highlighting is applied either way. A rule with no sources or no actions fails before any
     * highlighting is reset.
     */
    private boolean validateRules(boolean giveFeedback) {
    	Rule conflict_rule = null;
		Rule conflict_rule_action = null;
    	SourceComponent conflicts_a = null;
    	SourceComponent conflicts_b = null;
    	ActionComponent act_conflicts_a = null;
    	ActionComponent act_conflicts_b = null;

    	// Loop checking for conflicting sources within each rule
    	Loop1: for(Rule r : rules) {
    		// Rule has no sources or no actions
    		if (r.sources==null || 
    			r.sources.size()<1 || 
    			r.actionComponents == null ||
        		r.actionComponents.size()<1) {
	    		if (giveFeedback)
	    			alert("Each rule must have at least one source and one action.");
	    		return false;
    		}
    		else {
    			r.setProblematic(false);
    			for (SourceComponent s : r.sources)
    			{
					s.setProblematic(false);
    				for (SourceComponent o : r.sources)
    				{
    					if (s!=o && s.getCondition().source.sourceID == o.getCondition().source.sourceID) {
    						// Two conditions on the same source are checked differently by rule
    						// kind. In a conjoined rule they are a problem when they do not
    						// conflict; otherwise they are a problem when they do conflict.
    						boolean problem = r.conditionsConjoined() ? !s.conflicts(o) : s.conflicts(o);
    						if (problem) {
    							conflict_rule = r;
    							conflicts_a = s;
    							conflicts_b = o;
    							// Only the first conflicting pair is flagged. Sources after the
    							// break keep their previous highlighting.
    							break Loop1;
    						}
    					}
    				}
    			}
    		}
    	}
    	Loop2: for(Rule r : errorRules) {
    		// Rule has no sources or no actions
    		if (r.errorSources==null || 
    			r.errorSources.size()<1 || 
    			r.errorActionComponents == null ||
        		r.errorActionComponents.size()<1) {
	    		if (giveFeedback)
	    			alert("Each rule must have at least one source and one action.");
	    		return false;
    		}
    		else {
    			r.setProblematic(false);
    			for (ActionComponent s : r.errorActionComponents)
    			{
					s.setProblematic(false);
    				for (ActionComponent o : r.errorActionComponents)
    				{
    					if (s!=o) {
    						boolean problem = s.conflicts(o);
    						if (problem) {
    							conflict_rule_action = r;
    							act_conflicts_a = s;
    							act_conflicts_b = o;
    							break Loop2;
    						}
    					}
    				}
    				// Each error action is also checked against the actions of every other error
    				// rule, not only against its own rule.
    				for (Rule or : errorRules) {
    					if (or!=r) {
    						for (ActionComponent o : or.errorActionComponents) {
    							if (s!=o) {
    								boolean problem = s.conflicts(o);
    								if (problem) {
    									conflict_rule_action = r;
    		    						act_conflicts_a = s;
    		    						act_conflicts_b = o;
    		    						break Loop2;
    		    					}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	if (conflict_rule!=null) {
    		conflict_rule.setProblematic(true);
    		conflicts_a.setProblematic(true);
    		conflicts_b.setProblematic(true);
    		if (giveFeedback) {
    			if (rules.size()==1) {
    				alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
    			}
    			else
    				alert("The rules you have entered are not consistent.");
    		}
    		return false;
    	}
    	if (conflict_rule_action!=null) {
    		conflict_rule_action.setProblematic(true);
    		act_conflicts_a.setProblematic(true);
    		act_conflicts_b.setProblematic(true);
    		if (giveFeedback) {
    			if (errorRules.size()==1) {
    				alert("The rule you have created is not consistent with itself. Did you perhaps mean to create multiple rules?");
    			}
    			else
    				alert("The error rules created may not set messages to the same Message Board.");
    		}
    		return false;
    	}
    	
    	for (TextSubstitionRule rule : textSubstitutionRules) {
    		if (!rule.validate(giveFeedback))
    			return false;
    	}
    	// Only sensor roles are validated here; target roles in unitRoles are not checked.
    	for (UnitRoleLine role : unitSensorRoles) {
    		if (!role.validate(giveFeedback))
    			return false;
    	}
    	return true;
    }
	public void sources(MsgItsDataSources srcs) {
		dataSources = srcs;
	}
	public void jobsites(MsgJobsiteList jobsites) {
        jobsiteSources = jobsites;
    }
	/**
	 * Fills the editor from a stored scenario. Rules, roles and other lines are appended to what
	 * is already shown. Only the virtual source list is cleared first.
	 */
	public void scenario(ScenarioMsg scenario) {
		System.out.println("===============");
		System.out.println(scenario);
		System.out.println("===============");
		activeScenario = scenario;
		
		titleInput.setText(scenario.title);
		workzoneSpeedSpinnerModel.setValue(scenario.workzoneSpeedLimit);

		if (scenario.roles!=null) {
			for (Role r : scenario.roles) {
				UnitRoleLine line;
				// roleType 0 is restored as a sensor role and anything else as a target role.
				if (r.roleType==0) {
					line = this.createNewSensorUnitRole();
				}
				else {
					line = this.createNewTargetUnitRole();
				}
				line.takeValues(r);
			}
		}
		
		if (scenario.virtualSources!=null) {
			// Sorts the passed array in place, case-insensitively by name.
			Arrays.sort(scenario.virtualSources, (itsSource, itsSourceOther) -> {
				return itsSource.name.compareToIgnoreCase(itsSourceOther.name);
			});
			virtualSourceListModel.clear();
			for (ItsSource s : scenario.virtualSources) {
				virtualSourceListModel.addElement(s);
			}
		}
		
		this.useActiveWorkzoneControl.setSelected(scenario.useWorkzoneActiveControl);
		
		if (scenario.workzoneActiveControlUnitID!=null) {
        	ScenarioAction[] sas = this.getActions(1);
        	// Only actions of type 1 are searched for the control unit target, and the first match
        	// wins.
        	for (ScenarioAction sa : sas) {
        		if (scenario.workzoneActiveControlUnitID.equals(sa.target)) {
        			workzoneActiveControlUnit = sa;
        			workzoneActiveSwitchLabel.setText(sa.targetName);
        			break;
        		}
        	}
        }
		
		if (scenario.permanentSensorIDs!=null && scenario.permanentSensorIDs.length>0) {
			// No break here, so if several sources share the sensor ID, the last match wins.
			for (ItsSource src : this.getAvailableSources()) {
				if (src.sensorID!=null && src.sensorID.equals(scenario.permanentSensorIDs[0])) {
					this.permanentSensorUnit = src;
					this.permanentSensorLabel.setText(src.name);
				}
			}
		}
		
		if (scenario.startOfWorkzoneUnitID!=null) {
        	for (ItsSource src : this.getAvailableSources()) {
        		if (scenario.startOfWorkzoneUnitID.equals(src.sensorID)) {
        			this.startOfWorkzoneUnit = src;
        			this.startOfWorkzoneLabel.setText(src.name);
        		}
        	}
        }

        if (scenario.endOfWorkzoneUnitID!=null) {
        	for (ItsSource src : this.getAvailableSources()) {
        		if (scenario.endOfWorkzoneUnitID.equals(src.sensorID)) {
        			this.endOfWorkzoneUnit = src;
        			this.endOfWorkzoneLabel.setText(src.name);
        		}
        	}
        }
        
        if (scenario.endOfWorkzoneReportLabel!=null) {
        	this.endOfWorkzoneReportLabel.setText(scenario.endOfWorkzoneReportLabel);
        }
        
        if (scenario.summaryCsvHeaderOverride!=null) {
        	this.summaryCsvHeaderOverride.setText(scenario.summaryCsvHeaderOverride);
        }
        
        if (scenario.detailCsvHeaderOverride!=null) {
        	this.detailCsvHeaderOverride.setText(scenario.detailCsvHeaderOverride);
        }
        
        if (scenario.additionalActiveWorkzoneReportSensors!=null) {
        	this.nonRuleExtraActiveWorkzoneSensorUnits.setSourcesFromIDs(scenario.additionalActiveWorkzoneReportSensors);
        }
        
        if (scenario.reportSensorClasses!=null) {
        	for (ReportSensorClass c : scenario.reportSensorClasses) {
        		// A class with targets is restored as a target class, otherwise as a sensor class.
        		if (c.targets!=null)
        			addReportTargetClass(c);
        		else
        			addReportSensorClass(c);
        	}
        }

        if (scenario.wazeDynamicTrackingAlerts!=null) {
        	for (DynamicTrackingAlert w : scenario.wazeDynamicTrackingAlerts) {
        		DynamicWazeAlertLine l = createNewDynamicWazeAlert();
        		l.takeValues(w);
        	}
        }

		if (scenario.rules!=null)
		{
			for(ScenarioRule rule : scenario.rules) {
				// A rule with errorActions is the packed error rule written by returnRule and is
				// split back into error rules. All others become regular rules.
				if (rule.errorActions != null) {
					errorScenario(rule);
				} else {
					Rule r = new Rule(rule);
					rules.add(r);
					rulesPane.add(r);
				}
			}
		}
        
        if (scenario.textReplacements!=null)
        {
        	for(TextReplacementRule rule : scenario.textReplacements) {
				TextSubstitionRule r = createNewTextSubstitution();
				r.takeValues(rule);
			}
        }
        
        if (scenario.monitoringAccounts!=null)
        {
        	for(MonitoringAccount rule : scenario.monitoringAccounts) {
				MonitorLine a = createNewMonitor();
				a.takeValues(rule);
			}
        }
        
        // Components were added after layout, so the panes are revalidated to show them.
        rulesPane.revalidate();
        errorRulesPane.revalidate();
        textReplacePanel.revalidate();
	}

}
